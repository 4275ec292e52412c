/*
 * Declares the two calls the app makes to its API through Retrofit: a POST with a raw body and a
 * GET. Both go to a caller-given path relative to the base URL and carry query parameters and the
 * same five custom headers. Service builds the implementation and reads the raw response body
 * itself.
 */
package com.zallevik.rest.retrofit;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface RetrofitRestService {

	/**
	 * With encoded = true the path is inserted without escaping, so a value like "a/b" stays a
	 * nested path.
	 */
	@POST("{path}")
	Call<ResponseBody> post(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> queryParameters,
	                        @Header("X-Token") String token, @Header("X-Current-Band") String currentBandUrl, @Header("X-Device-Type") String deviceType,
	                        @Header("X-Device-Push-Token") String pushToken, @Header("X-Device-Region") String region, @Body RequestBody requestBody);

	@GET("{path}")
	Call<ResponseBody> get(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> queryParameters,
	                       @Header("X-Token") String token, @Header("X-Current-Band") String currentBandUrl, @Header("X-Device-Type") String deviceType,
	                       @Header("X-Device-Push-Token") String pushToken, @Header("X-Device-Region") String region);

}
