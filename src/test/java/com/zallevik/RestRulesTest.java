/*
 * Exercises the request layer directly, below any screen. post() sends a Band through PostTask to
 * the band creation endpoint and waits for its callback, whose Pair holds either the decoded
 * answer or an Error. A local HttpServer then answers with statuses other than 200 to show how
 * Service reports the status and the body.
 */
package com.zallevik;

import android.util.Pair;

import com.zallevik.model.File;
import com.zallevik.model.rest.Band;
import com.zallevik.model.rest.Error;
import com.zallevik.rest.PostTask;
import com.zallevik.service.Service;
import com.zallevik.util.Auth;
import com.zallevik.util.Json;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Rules the jobs rest on: PostTask's wrapping and unwrapping, Json's include-root pair, any 2xx
 * status read as a success.
 */
public class RestRulesTest extends AppTest {

    private Pair<Band, Error> post(Band band) {
        // A one-slot array lets the callback hand its Pair out of the lambda, and the wait ends
        // once it is set.
        Object[] answer = new Object[1];
        new PostTask<>("https://www.app-service.example/api/band/new", band, Band.class,
                response -> answer[0] = response).execute();
        waitUntil(() -> answer[0] != null);
        @SuppressWarnings("unchecked")
        Pair<Band, Error> response = (Pair<Band, Error>) answer[0];
        return response;
    }

    @Test
    public void postTaskWrapsRequestAndUnwrapsAnswerOrError() {
        logIn("The Band", "Nick");
        Pair<Band, Error> created = post(new Band("Side Project"));
        List<String> bands = Store.bandsOf(server.member(email));
        assertNull(created.second);
        // logIn made the first band, so the new one is at index 1.
        assertEquals(bands.get(1), created.first.getUrl());
        assertEquals("Side Project", server.band(bands.get(1)).get("name"));

        // Clearing the token makes the same request go out without it, and the server refuses it.
        Auth.saveToken(context, null);
        Pair<Band, Error> refused = post(new Band("Nope"));
        assertNull(refused.first);
        assertEquals("Please log in.", refused.second.getMessage());
    }

    @Test
    public void jsonIncludeRootPair() throws Exception {
        String json = "{\"file\":{\"name\":\"a.mp3\",\"url\":\"https://media.example/a.mp3\",\"datetime\":\"2024-03-15-12:30:00\"}}";
        File file = Json.fromJsonIncludeRoot(json, File.class);
        assertEquals("a.mp3", file.getName());
        // Exact string equality means the field order and the datetime format survive the round
        // trip.
        assertEquals(json, Json.toJsonIncludeRoot(file));

        Error error = Json.fromJsonIncludeRoot("{\"error\":{\"code\":\"409\",\"message\":\"Taken.\"}}", Error.class);
        assertEquals("Taken.", error.getMessage());
    }

    @Test
    public void serviceReadsAny2xxAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(201, 2);
                exchange.getResponseBody().write("{}".getBytes());
            } else {
                // A length of -1 sends no body, so get and delete see an empty string.
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        local.start();
        try {
            String url = "http://127.0.0.1:" + local.getAddress().getPort() + "/api/thing";
            assertEquals(Pair.create(204, ""), Service.get(url));
            assertEquals(Pair.create(201, "{}"), Service.postRest(url, "{}"));
            assertEquals(Pair.create(204, ""), Service.delete(url));
        } finally {
            local.stop(0);
        }
    }
}
