/*
 * Parses JSON text into objects with Gson, building a new Gson on every call that reads dates with
 * the pattern given to the constructor, or yyyy-MM-dd-HH:mm:ss when none is given.
 */
package com.zallevik.model.convert;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

public class JsonSerializer<T> {
	private String dateFormat;
	
	public JsonSerializer() {
		dateFormat = "yyyy-MM-dd-HH:mm:ss";
	}
	
	public JsonSerializer(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public <T> T deserialize(String jsonString, Class<T> clazz) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat(dateFormat);
        Gson gson = gsonBuilder.create();

		return gson.fromJson(jsonString, clazz);
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by the parsed array, so adding to or removing
	 * from the result throws.
	 */
	public <T> List<T> stringToArray(String s, Class<T[]> clazzT) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat(dateFormat);
		Gson gson = gsonBuilder.create();
		T[] array = gson.fromJson(s, clazzT);
	    return Arrays.asList(array);
	}
}
