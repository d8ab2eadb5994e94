/*
 * Room calls the annotated convert methods for JSON columns. They delegate to the public helpers,
 * which other code can also call directly. parseObject builds on parseElement, so both treat null
 * the same way.
 */
package com.weltezo.android.message.db;

import androidx.room.TypeConverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON columns and parcel fields: a JsonElement travels as its JSON text and is parsed back on
 * read. null stays null both ways.
 */
public class DatabaseTypeConverters {

    @TypeConverter
    public static String convert(JsonElement element) {
        return toJson(element);
    }

    @TypeConverter
    public static JsonElement convert(String json) {
        return parseElement(json);
    }

    @TypeConverter
    public static JsonObject convertExtended(String json) {
        return parseObject(json);
    }

    /**
     * A JsonNull is stored as SQL NULL rather than the text null, so reading it back gives null,
     * not JsonNull.
     */
    public static String toJson(JsonElement element) {
        if (element == null || element instanceof JsonNull) {
            return null;
        }
        return element.toString();
    }

    public static JsonElement parseElement(String json) {
        if (json == null) {
            return null;
        }
        // Malformed text is not caught here; JsonParser throws a JsonSyntaxException to the
        // caller.
        return JsonParser.parseString(json);
    }

    public static JsonObject parseObject(String json) {
        JsonElement element = parseElement(json);
        // Arrays and primitives give null instead of the exception getAsJsonObject would throw.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
