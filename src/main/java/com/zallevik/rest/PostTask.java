/*
 * Sends one JSON POST off the UI thread and gives the ResponseHandler, on the UI thread, a pair
 * holding either the parsed object or an error. doInBackground wraps the request under its class's
 * simple name with a lower-cased first letter. It then sends the result through postRest and, on
 * status 200, unwraps the reply under a key built the same way from the response class. Other
 * statuses are read from the reply's error member, and any exception becomes a fixed error with
 * code 101.
 */
package com.zallevik.rest;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.zallevik.service.Service;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.util.Auth;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Class that handles making service post calls off the main thread, and deserializing
 * the response into the appropriate object.
 */
public class PostTask<T> extends AsyncTask<String, Void, Pair<T, com.zallevik.model.rest.Error>> {
    /**
     * Header that carries the token from Auth.getToken on each request postRest builds.
     */
    private static final String AUTH_TOKEN_HEADER = "X-Token";
    private final String urlPath;
    private final ResponseHandler<T> responseHandler;
    private final Object requestObject;
    private final Class<T> responseClass;
    private final Gson gson = new Gson();


    public PostTask(String urlPath, Object requestObject, Class<T> responseClass, ResponseHandler<T> responseHandler) {
        this.urlPath = urlPath;
        this.requestObject = requestObject;
        this.responseClass = responseClass;
        this.responseHandler = responseHandler;
    }

    /**
     * Runs on the UI thread after doInBackground.
     */
    @Override
    protected void onPostExecute(Pair<T, com.zallevik.model.rest.Error> response) {
        responseHandler.handleResponse(response);
    }

    /**
     * Run on a background thread. Results of this are sent to onPostExecute,
     * and cannot manipulate the UI thread.
     */
    @Override
    protected Pair<T, com.zallevik.model.rest.Error> doInBackground(String... params) {
        try {
            JsonElement requestObjectJson = gson.toJsonTree(requestObject);
            JsonObject wrappedRequestObject = new JsonObject();
            String requestObjectClassName = requestObject.getClass().getSimpleName();
            // For example, an AddSetlistRequest is sent as
            // {"addSetlistRequest":{"setlist":{"title":...}}}. A null request object, or one whose
            // class has an empty simple name, throws here and ends in the 101 error.
            wrappedRequestObject.add(Character.toLowerCase(requestObjectClassName.charAt(0))
                                        + requestObjectClassName.substring(1), requestObjectJson);

            // postRest returns 400 with an empty body when the connection fails; the error branch
            // parses that to null, throws on get, and returns the 101 error.
            Pair<Integer, String> response = postRest(urlPath, wrappedRequestObject.toString());
            // Only exactly 200 counts as success; the boxed Integer is unboxed for this
            // comparison.
            if (response.first == 200) {
                // Returns a pair of the Class deserialized from the JSON, and an error if one occurs.
                String dataObjectClassName = responseClass.getSimpleName();
                String wrappedResponseKey = Character.toLowerCase(dataObjectClassName.charAt(0))
                                                + dataObjectClassName.substring(1);
                // Unwrap the response object.
                Map<String, Object> unwrappedResponse = gson.fromJson(response.second, Map.class);
                // For example, the response class AddSetlistEntryResponse gives the key
                // addSetlistEntryResponse. If that key is missing, get returns null, toJson gives
                // null, and the pair carries neither value.
                String unwrappedResponseObjectJson = gson.toJson(unwrappedResponse.get(wrappedResponseKey));
                Log.i("SUCCESS", dataObjectClassName);
                T returnObject = gson.fromJson(unwrappedResponseObjectJson, responseClass);

                return new Pair<>(returnObject, null);
            } else {
                // Deserialize the error object from the response.
                Map<String, Object> unwrappedResponse = gson.fromJson(response.second, Map.class);
                // A reply with no error member likewise gives a pair of two nulls.
                String errorJson = gson.toJson(unwrappedResponse.get("error"));
                com.zallevik.model.rest.Error error = gson.fromJson(errorJson, com.zallevik.model.rest.Error.class);
                return new Pair<>(null, error);
            }
        } catch (Exception e) {
            AnalyticsService.exception(e);
            // Every exception in wrapping, sending or unwrapping is reported to analytics and
            // replaced by this fixed error, so the handler still gets a pair.
            com.zallevik.model.rest.Error error = new com.zallevik.model.rest.Error("101", "WTF! Something's gone wrong.");
            return new Pair<>(null, error);
        }
    }

    /**
     * Hand the post REST call off to an HttpURLConnection.
     */
    public static Pair<Integer, String> postRest(String urlPath, String jsonBody) {
        // Returned unchanged when anything in the try throws, such as a malformed URL or an
        // unreachable host.
        Pair<Integer, String> response = new Pair<>(HttpURLConnection.HTTP_BAD_REQUEST, "");

        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Token, band, push token and region are read from Auth and Service each time a
            // request is built, so they reflect what those hold when the task runs.
            conn.setRequestProperty(AUTH_TOKEN_HEADER, Auth.getToken());
            conn.setRequestProperty("X-Current-Band", Auth.getCurrentBandUrl());
            conn.setRequestProperty("X-Device-Type", "ANDROID");
            conn.setRequestProperty("X-Device-Push-Token", Service.deviceId);
            conn.setRequestProperty("X-Device-Region", Service.region);

            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Getting the output stream connects, so every header must be set before this line;
            // setDoOutput above is what allows a body to be written.
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            os.flush();

            int resp = conn.getResponseCode();
            Log.i("REG responseCode", String.valueOf(conn.getResponseCode()));
            // For non-200 replies the body comes from the error stream. When the server sends
            // none, as on a 201 or 204, that stream is null, reading it throws, and the default
            // 400 pair is returned.
            InputStream is = (resp == 200) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            for (int bytesRead; (bytesRead = is.read(byteBuffer)) > 0; ) {
                baos.write(byteBuffer, 0, bytesRead);
            }
            baos.close();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String responseString = new String(baos.toByteArray());

            response = new Pair<>(conn.getResponseCode(), responseString);
            os.close();
        } catch (Exception e) {
            AnalyticsService.exception(e);
            e.printStackTrace();
        }

        return response;
    }
}
