/*
 * Sends authenticated calls to the app's REST API and plain HTTP requests to any URL. Subclasses
 * call the protected generic get and post. These go through a Retrofit proxy, parse the JSON reply
 * into the requested class and turn failures into RestException. The static helpers use
 * HttpURLConnection directly and return the status code paired with the body text, falling back to
 * (400, "") when anything throws. The static deviceId and region, with the token and band from
 * Auth, are read on every call, so they should be set before requests that need those headers.
 */
package com.zallevik.service;

import android.util.Pair;

import com.zallevik.rest.retrofit.RetrofitRestService;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.RestException;
import com.zallevik.util.Auth;
import com.zallevik.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class Service {

	/**
	 * Process-wide value sent as the X-Device-Push-Token header by the Retrofit calls and by get,
	 * postRest and delete; it stays null until assigned.
	 */
	public static String deviceId;
	/**
	 * Process-wide value sent as X-Device-Region by the same calls that send deviceId.
	 */
	public static String region;

	/**
	 * Each Service instance builds its own proxy. No converter is added, so only the raw
	 * RequestBody and ResponseBody types of the interface work. The base URL ends in a slash,
	 * which Retrofit requires so that relative paths are appended to it.
	 */
	protected RetrofitRestService retrofitRestService = new Retrofit.Builder()
			.baseUrl("https://www.ensemble.example/api/")
			.build()
			.create(RetrofitRestService.class);

	/**
	 * Blocks the calling thread in execute() until the response arrives. A non-2xx reply has its
	 * error body parsed as an Error (root element included) and thrown inside a RestException; a
	 * 2xx body is parsed into returnClass.
	 */
	protected <T> T get(String path, Map<String, String> queryParameters, Class<T> returnClass) throws RestException {
		try {
			// A null map is replaced by an empty one, since Retrofit does not accept a null
			// @QueryMap.
			Response<ResponseBody> response = retrofitRestService.get(path, queryParameters == null ? new HashMap<>() : queryParameters, Auth.getToken(), Auth.getCurrentBandUrl(), "ANDROID", deviceId, region).execute();
			if (!response.isSuccessful()) {
				throw new RestException(Json.fromJsonIncludeRoot(response.errorBody().string(), com.zallevik.model.rest.Error.class));
			}
			return Json.fromJson(response.body().string(), returnClass);
		} catch (JSONException | IOException je) {
			AnalyticsService.exception(je);
			throw new RestException("Sorry. Something went wrong.");
		}
	}

	protected <T> T post(String path, Map<String, String> queryParameters, Object requestObject, Class<T> returnClass) throws RestException {
		try {
			// The request object is serialized to JSON text first, then wrapped as an
			// application/json body for Retrofit.
			String requestBody = Json.toJson(requestObject);
			RequestBody rawBody = RequestBody.create(MediaType.parse("application/json"), requestBody);
			// Sends the same headers as get plus the JSON body; the response is handled exactly as
			// in get.
			Response<ResponseBody> response = retrofitRestService.post(path, queryParameters == null ? new HashMap<>() : queryParameters, Auth.getToken(), Auth.getCurrentBandUrl(), "ANDROID", deviceId, region, rawBody).execute();
			if (!response.isSuccessful()) {
				throw new RestException(Json.fromJsonIncludeRoot(response.errorBody().string(), com.zallevik.model.rest.Error.class));
			}
			return Json.fromJson(response.body().string(), returnClass);
		} catch (JSONException | IOException je) {
			AnalyticsService.exception(je);
			throw new RestException("Sorry. Something went wrong.");
		}
	}

	/**
	 * Takes a full URL instead of a path and also sends the token as a "bm" cookie. Any exception
	 * is logged and leaves the preset (400, ""), so a failure looks like a 400 with an empty body.
	 */
	public static Pair<Integer, String> get(String url) {
		Pair<Integer, String> response = new Pair<>(400, "");
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) (new URL(url).openConnection());
			String tokenCookie = "bm=" + Auth.getToken();
			con.setRequestProperty("Cookie", tokenCookie);
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("X-Token", Auth.getToken());
			con.setRequestProperty("X-Current-Band", Auth.getCurrentBandUrl());
			con.setRequestProperty("X-Device-Type", "ANDROID");
			con.setRequestProperty("X-Device-Push-Token", deviceId);
			con.setRequestProperty("X-Device-Region", region);
			con.connect();

			String json = "";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// getResponseCode completes the request and waits for the status line before a stream
			// is chosen.
			int code = con.getResponseCode();
			// A 2xx status reads the normal stream; every other code reads the error stream.
			InputStream is = code / 100 == 2 ? con.getInputStream() : con.getErrorStream();

			// If the server sends no error body, getErrorStream gives null and the read below
			// throws, so the caller gets the preset (400, "") instead of the real code.
			byte[] buf = new byte[1024];
			// Reads at most 1024 bytes at a time until read returns -1 at end of stream; a
			// 3000-byte body needs at least three reads.
			for (int i; (i = is.read(buf)) > 0; ) {
				baos.write(buf, 0, i);
			}
			baos.close();
			// The bytes are decoded with the platform default charset.
			json = new String(baos.toByteArray());
			response = new Pair<>(code, json);
		} catch (Exception e) {
			AnalyticsService.exception(e);
			e.printStackTrace();
		} finally {
			// Runs on success and failure; con is still null only when building the URL or opening
			// the connection threw.
			if (con != null) {
				con.disconnect();
			}
		}
		return response;
	}

	/**
	 * Sends jsonRequest as a UTF-8 POST body with the same auth headers as get but without the
	 * cookie. On any exception the preset (400, "") is returned.
	 */
	public static Pair<Integer, String> postRest(String url, String jsonRequest) {
		Pair<Integer, String> response = new Pair<>(400, "");
		try {
			HttpURLConnection con = (HttpURLConnection) (new URL(url).openConnection());
			con.setRequestMethod("POST");

			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("X-Token", Auth.getToken());
			con.setRequestProperty("X-Current-Band", Auth.getCurrentBandUrl());
			con.setRequestProperty("X-Device-Type", "ANDROID");
			con.setRequestProperty("X-Device-Push-Token", deviceId);
			con.setRequestProperty("X-Device-Region", region);

			// allow to send data with body
			con.setDoOutput(true);
			// allow to receive data with body
			con.setDoInput(true);
			// Opening the output stream connects, so every request property has to be set before
			// this line.
			DataOutputStream os = new DataOutputStream(con.getOutputStream());
			os.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
			os.flush();

			String json = "";
			// The status is read only after the body is flushed, because getResponseCode finishes
			// sending the request.
			int responseCode = con.getResponseCode();
			InputStream is = responseCode / 100 == 2 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int i; (i = is.read(buf)) > 0; ) {
				baos.write(buf, 0, i);
			}
			baos.close();
			json = new String(baos.toByteArray());
			response = new Pair<>(responseCode, json);
			os.close();
		} catch (Exception e) {
			AnalyticsService.exception(e);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends a DELETE with the auth headers and returns (status, body); exceptions are printed but,
	 * unlike the other helpers, not reported to analytics.
	 */
	public static Pair<Integer, String> delete(String url) {
		Pair<Integer, String> response = new Pair<>(400, "");
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) ((new URL(url).openConnection()));
			httpcon.setRequestMethod("DELETE");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestProperty("X-Token", Auth.getToken());
			httpcon.setRequestProperty("X-Current-Band", Auth.getCurrentBandUrl());
			httpcon.setRequestProperty("X-Device-Type", "ANDROID");
			httpcon.setRequestProperty("X-Device-Push-Token", deviceId);
			httpcon.setRequestProperty("X-Device-Region", region);
			httpcon.connect();

			String json = "";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int responseCode = httpcon.getResponseCode();
			InputStream is = responseCode / 100 == 2 ? httpcon.getInputStream() : httpcon.getErrorStream();
			byte[] buf = new byte[1024];
			for (int i; (i = is.read(buf)) > 0; ) {
				baos.write(buf, 0, i);
			}
			baos.close();
			json = new String(baos.toByteArray());
			response = new Pair<>(responseCode, json);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}
		return response;
	}

	/**
	 * Posts data as a URL-encoded key=value body with no auth headers and no explicit
	 * Content-Type; setDoOutput(true) alone makes HttpURLConnection use POST.
	 */
	public static Pair<Integer, String> post(String stringUrl, Map<String, String> data) {
		Pair<Integer, String> response = new Pair<>(400, "");
		try {
			String body = "";
			// Pairs are joined in map iteration order, URL-encoded, with a trailing "&". For
			// example, {a=1, b=2} gives "a=1&b=2&".
			for (String key : data.keySet()) {
				body += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(data.get(key), "UTF-8") + "&";
			}
			URL url = new URL(stringUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// URLEncoder output is all ASCII, so the writer's default charset does not change the
			// bytes sent.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(body);
			wr.flush();

			String json = "";
			int responseCode = conn.getResponseCode();
			InputStream is = responseCode / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int i; (i = is.read(buf)) > 0; ) {
				baos.write(buf, 0, i);
			}
			baos.close();
			json = new String(baos.toByteArray());
			response = new Pair<>(responseCode, json);
			wr.close();
		} catch (Exception e) {
			AnalyticsService.exception(e);
			e.printStackTrace();
		}
		return response;
	}


	/**
	 * PUTs the contents of inputStream with the given Content-Type and two fixed x-amz headers,
	 * and without auth headers. The caller's stream is closed here once it has been fully copied.
	 */
	public static Pair<Integer, String> uploadFromStream(String stringUrl, InputStream inputStream, String fileType) {
		Pair<Integer, String> response = new Pair<>(400, "");
		try {
			URL url = new URL(stringUrl);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setDoInput(true);
			connect.setDoOutput(true);
			connect.setUseCaches(false);
			connect.setRequestMethod("PUT");
			connect.setRequestProperty("Connection", "Keep-Alive");
			connect.setRequestProperty("Content-Type", fileType);
			connect.setRequestProperty("x-amz-acl", "bucket-owner-full-control");
			connect.setRequestProperty("x-amz-meta-uuid", "14365123651274");
			// The 5000 ms limit covers only opening the connection; no read timeout is set for the
			// upload or the response.
			connect.setConnectTimeout(5000);
			connect.connect();
			DataOutputStream wr = new DataOutputStream(connect.getOutputStream());
			byte[] buffer = new byte[1024];
			for (int i; (i = inputStream.read(buffer)) > 0; ) {
				wr.write(buffer, 0, i);
			}
			inputStream.close();
			wr.flush();
			int responseCode = connect.getResponseCode();
			// Recording the status before reading the body means a failure while reading returns
			// (code, null) rather than (400, ""); for example, a 200 whose body read throws yields
			// (200, null).
			response = new Pair<>(responseCode, null);
			InputStream is = responseCode / 100 == 2 ? connect.getInputStream() : connect.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int i; (i = is.read(buf)) > 0; ) {
				baos.write(buf, 0, i);
			}
			baos.close();
			String string = new String(baos.toByteArray());
			response = new Pair<>(responseCode, string);
			wr.close();
		} catch (Exception e) {
			AnalyticsService.exception(e);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Same PUT as uploadFromStream, but from an in-memory array and always labelled image/jpeg.
	 */
	public static Pair<Integer, String> uploadByteArray(String stringUrl, byte[] bytes) {
		Pair<Integer, String> response = new Pair<>(400, "");
		try {
			URL url = new URL(stringUrl);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setDoInput(true);
			connect.setDoOutput(true);
			connect.setUseCaches(false);
			connect.setRequestMethod("PUT");
			connect.setRequestProperty("Connection", "Keep-Alive");
			connect.setRequestProperty("Content-Type", "image/jpeg");
			connect.setRequestProperty("x-amz-acl", "bucket-owner-full-control");
			connect.setRequestProperty("x-amz-meta-uuid", "14365123651274");
			connect.setConnectTimeout(5000);
			connect.connect();
			DataOutputStream wr = new DataOutputStream(connect.getOutputStream());
			// The whole array is written in one call; an empty array sends an empty body.
			wr.write(bytes);
			wr.flush();
			int responseCode = connect.getResponseCode();
			// As in uploadFromStream, a failure while reading the body leaves this (code, null)
			// result.
			response = new Pair<>(responseCode, null);
			InputStream is = responseCode / 100 == 2 ? connect.getInputStream() : connect.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int i; (i = is.read(buf)) > 0; ) {
				baos.write(buf, 0, i);
			}
			baos.close();
			String string = new String(baos.toByteArray());
			response = new Pair<>(responseCode, string);
			wr.close();
		} catch (Exception e) {
			AnalyticsService.exception(e);
			e.printStackTrace();
		}
		return response;
	}

}
