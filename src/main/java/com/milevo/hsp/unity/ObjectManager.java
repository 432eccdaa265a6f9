package com.milevo.hsp.unity;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects handed to Unity by handle, so that a later call can name them.
 */
public class ObjectManager {
    private static final Map<Integer, Object> mObjects = new HashMap<Integer, Object>();
    /**
     * Handles start at 1 and are never reused, so 0 never names an object.
     */
    private static int mNextHandle = 1;

    public static synchronized int addObject(Object object) {
        int handle = mNextHandle++;
        // Entries are only ever added, so a handle stays valid for the life of the process.
        mObjects.put(handle, object);
        return handle;
    }

    /** The object of that handle, or null. */
    public static synchronized Object getObject(int handle) {
        return mObjects.get(handle);
    }
}
