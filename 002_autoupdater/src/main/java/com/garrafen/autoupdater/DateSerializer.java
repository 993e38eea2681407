/*
 * Converts java.util.Date for Gson: dates are written as epoch milliseconds and read from either a
 * "yyyy-MM-dd HH:mm:ss" string or a number of milliseconds.
 */
package com.garrafen.autoupdater;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type type, JsonSerializationContext jsc) {
        return src == null ? null : new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) {
        // Strings are parsed in the default time zone; any other element falls through to
        // getAsLong below.
        if(json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String str = json.getAsString();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date strDate = fmt.parse(str);
                if(strDate != null) {
                    return strDate;
                }
            } catch (ParseException ex) {
                // A string that doesn't match the pattern gives null, so only that field ends up
                // empty rather than the whole parse failing.
                return null;
            }
        }

        return json == null ? null : new Date(json.getAsLong());
    }
    
}
