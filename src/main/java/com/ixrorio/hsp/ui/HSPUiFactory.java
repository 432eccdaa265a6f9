package com.ixrorio.hsp.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of HSP views: a name, the ContentViewContainer class that shows it and its
 * default parameters ("a=b&c=d").
 */
public class HSPUiFactory {
    /**
     * Name to {class name, default params}. Registering a name again replaces its entry.
     */
    private static final Map<String, String[]> mRegistry = new HashMap<String, String[]>();

    public static synchronized void registerUiUri(String uri, String className, String params) {
        mRegistry.put(uri, new String[] {className, params});
    }

    /** A new uri of the registered view, or null for an unregistered name. */
    public static synchronized HSPUiUri getUiUri(String uri) {
        String[] entry = mRegistry.get(uri);
        // A new HSPUiUri on every call, so setParameter on one never changes the registered
        // defaults.
        return entry == null ? null : new HSPUiUri(uri, entry[0], entry[1]);
    }
}
