/*
 * Carries values between the plug-in and Unity as one JSON array. setMessage parses text that
 * arrives from Unity and resets a read cursor. The get methods then consume entries left to right,
 * so callers must read in the exact order the sender wrote. Replies are built with the add methods
 * and sent through UnityPlayer.UnitySendMessage to the "HSPUnityPlugin" object, prefixed with a
 * handle and a result code. Objects that Unity must name later travel as ObjectManager handles.
 */
package com.milevo.hsp.unity;

import com.ixrorio.hsp.HSPResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Values passed between Unity and the plug-in, in order, encoded as a JSON array. Each get...Value
 * reads the next value. A reply's first value is its callback name.
 */
public class UnityMessage {
    private static final String UNITY_OBJECT = "HSPUnityPlugin";

    private JSONArray mValues = new JSONArray();
    /**
     * Index of the next entry to read. Only setMessage resets it.
     */
    private int mReadIndex = 0;

    public UnityMessage() {
    }

    /** A message whose first value is that string. */
    public UnityMessage(String firstValue) {
        mValues.put(firstValue);
    }

    public void setMessage(String message) {
        try {
            // Null or empty text gives an empty message, so every read from it finds nothing.
            mValues = (message == null || message.length() == 0) ? new JSONArray() : new JSONArray(message);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a message: " + message, e);
        }
        mReadIndex = 0;
    }

    public String getMessage() {
        return mValues.toString();
    }

    private Object next() {
        // opt returns null past the end instead of throwing, so reading too far gives null, and
        // each getter handles that in its own way.
        return mValues.opt(mReadIndex++);
    }

    public String getStringValue() {
        Object value = next();
        // A value that is not a string comes back as its text, so 5 gives "5".
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public int getIntValue() {
        Object value = next();
        // A number is truncated, so 3.9 gives 3. A missing value becomes the text "null", and
        // parseInt then throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    public long getLongValue() {
        Object value = next();
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public boolean getBoolValue() {
        Object value = next();
        // Anything other than a Boolean or the text "true" in any case gives false, a missing
        // value included.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public Map<String, String> getMap() {
        // The entry must be a JSON object. A missing entry gives NullPointerException and any
        // other type gives ClassCastException. Every value is flattened to a string by optString.
        JSONObject object = (JSONObject) next();
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }

    public List<String> getStringList() {
        // Same rules as getMap: the entry must be a JSON array, and each element is read as a
        // string.
        JSONArray array = (JSONArray) next();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public void addIntValue(int value) {
        mValues.put(value);
    }

    public void addStringValue(String value) {
        // Null is stored as JSON null, so the slot still holds a value and later reads stay in
        // order.
        mValues.put(value == null ? JSONObject.NULL : value);
    }

    public void addBoolValue(Boolean value) {
        mValues.put(value == null ? JSONObject.NULL : value);
    }

    /** The count, then a handle for each object. */
    public void addObjectList(List<?> objects) {
        // Example: two objects give [2, h1, h2]. Each call takes new handles, so the same object
        // sent twice gets two handles.
        mValues.put(objects.size());
        for (Object object : objects) {
            mValues.put(ObjectManager.addObject(object));
        }
    }

    public void sendMessage(int handle, HSPResult result) {
        send("OnMessage", handle, result);
    }

    public void sendInstantMessage(int handle, HSPResult result) {
        send("OnInstantMessage", handle, result);
    }

    /** Sends [handle, result code (0 for none), values...] to Unity. */
    private void send(String method, int handle, HSPResult result) {
        JSONArray out = new JSONArray();
        out.put(handle);
        // Example: handle 7, no result and values ["a", 1] send [7,0,"a",1]. A code of 0 stands
        // for no result.
        out.put(result == null ? 0 : result.getCode());
        for (int i = 0; i < mValues.length(); i++) {
            out.put(mValues.opt(i));
        }
        // The message's own values are left unchanged, so it can be sent again.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, out.toString());
    }
}
