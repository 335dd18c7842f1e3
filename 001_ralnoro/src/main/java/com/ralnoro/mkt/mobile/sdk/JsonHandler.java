/*
 * Wraps one Gson instance, built once in the constructor, that every fromJson and toJson call
 * delegates to. As a result, every Date is written and read as a UTC string in the SDK's JSON date
 * format rather than Gson's default date form.
 */
package com.ralnoro.mkt.mobile.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles JSON serialization and deserialization
 */
public class JsonHandler {

    private GsonBuilder builder = null;
    private Gson gson = null;

    public JsonHandler() {
        builder = new GsonBuilder();

        //register Date type serializer/deserializer
        builder.registerTypeAdapter(Date.class, new GmtDateTypeAdapter());
        // The adapter must be registered before create(); changes made to builder afterwards would
        // not reach gson.
        gson = builder.create();
    }

    /**
     * The result type is inferred at the call site and not checked against clazz. A mismatch
     * therefore surfaces as a ClassCastException where the result is used.
     */
    public <T> T fromJson(String jsonString, Type clazz) {
        return gson.fromJson(jsonString, clazz);
    }

    public <T> T fromJson(Reader reader, Type clazz) {
        return gson.fromJson(reader, clazz);
    }

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public void toJson(Object obj, Writer writer) {
        gson.toJson(obj, writer);
    }

    /**
     * Handles serialization/deserialization of Date to and from JSON
     */
    private static class GmtDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        private final DateFormat dateFormat;

        private GmtDateTypeAdapter() {
            // Locale.US keeps the digits ASCII whatever the device locale is. UTC matches the
            // literal Z in the pattern: the epoch instant formats as 1970-01-01T00:00:00.000Z.
            dateFormat = new SimpleDateFormat(MobileEventConstants.JSON_DATE_FORMAT, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            // SimpleDateFormat keeps mutable state and is not thread-safe, so every use of the
            // shared instance is serialized.
            synchronized (dateFormat) {
                String dateFormatAsString = dateFormat.format(date);
                return new JsonPrimitive(dateFormatAsString);
            }
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(jsonElement.getAsString());
                }
            } catch (ParseException e) {
                // A parse failure surfaces as Gson's JsonSyntaxException, carrying the text that
                // failed to parse.
                throw new JsonSyntaxException(jsonElement.getAsString(), e);
            }
        }
    }
}
