/*
 * Converts JSON object text into nested Java collections by recursion. toMap walks an object's
 * keys and hands each value to toJava, which turns nested objects into maps, arrays into lists,
 * Integer into Long and JSON null into null. Any other value, such as a string, boolean, Double or
 * Long, passes through unchanged.
 */
package com.ixrorio.hsp.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON to plain Java: objects become maps, arrays lists, whole numbers Long. Text that is not a
 * JSON object throws IllegalArgumentException.
 */
public class SimpleJsonParser {
    public static Map<String, Object> json2Map(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("no JSON", e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap does not keep the JSON key order.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        if (value instanceof Integer) {
            // Widened so callers see every whole number as Long, whichever width the parser chose.
            return Long.valueOf((Integer) value);
        }
        // A JSON null becomes a key that is present with a null value, because HashMap allows null
        // values.
        return value == JSONObject.NULL ? null : value;
    }
}
