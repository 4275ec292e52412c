/*
 * Wraps one shared Gson instance with a fixed date pattern, used for plain JSON and for a
 * root-wrapped form where the object sits under one key named after its class with the first
 * letter lowercased. For example, a PasswordReminderRequest becomes {"passwordReminderRequest":
 * {...}}, and fromJsonIncludeRoot reverses that by looking up the same derived key.
 */
package com.zallevik.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    private static final Gson gson;

    static {
        GsonBuilder builder = new GsonBuilder();
        // The pattern applies both when writing Date fields and when parsing them back.
        builder.setDateFormat("yyyy-MM-dd-HH:mm:ss");
        gson = builder.create();
    }

    public static String toJson(Object o) {
        return gson.toJson(o);
    }

    public static String toJsonIncludeRoot(Object o) {
        JsonElement json = gson.toJsonTree(o);
        JsonObject mainObject = new JsonObject();

        // Uses the runtime class, so a subclass is wrapped under its own name, not the declared
        // type's.
        String className = o.getClass().getSimpleName();
        String nameWithFirstLetterLowerCase = Character.toLowerCase(className.charAt(0)) + className.substring(1);

        mainObject.add(nameWithFirstLetterLowerCase, json);

        return mainObject.toString();
    }

    public static <T> T fromJsonIncludeRoot(String json, Class<T> t) throws JSONException {
        String className = t.getSimpleName();
        String nameWithFirstLetterLowerCase = Character.toLowerCase(className.charAt(0)) + className.substring(1);
        JSONObject rootObject = new JSONObject(json);
        // JSONObject.get throws JSONException when the derived key is absent; the nested value is
        // turned back into text so Gson can bind it to the target class.
        String objectJson = rootObject.get(nameWithFirstLetterLowerCase).toString();
        return gson.fromJson(objectJson, t);
    }

    public static <T> T fromJson(String json, Class<T> t) throws JSONException {
        return gson.fromJson(json, t);
    }
}
