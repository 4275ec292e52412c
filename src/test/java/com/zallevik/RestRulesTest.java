package com.zallevik;

import android.util.Pair;

import com.zallevik.model.File;
import com.zallevik.model.rest.Band;
import com.zallevik.model.rest.Error;
import com.zallevik.rest.PostTask;
import com.zallevik.util.Auth;
import com.zallevik.util.Json;

import org.junit.Test;

import java.util.List;

import bandserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules the jobs rest on: PostTask's wrapping and unwrapping, Json's include-root pair. */
public class RestRulesTest extends AppTest {

    private Pair<Band, Error> post(Band band) {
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
        assertEquals(bands.get(1), created.first.getUrl());
        assertEquals("Side Project", server.band(bands.get(1)).get("name"));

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
        assertEquals(json, Json.toJsonIncludeRoot(file));

        Error error = Json.fromJsonIncludeRoot("{\"error\":{\"code\":\"409\",\"message\":\"Taken.\"}}", Error.class);
        assertEquals("Taken.", error.getMessage());
    }
}
