/*
 * Holds a view's name, class and parameters. The constructor fills the parameters from the
 * registry's default string, and setParameter can override or add entries before launch.
 * Parameters keep their insertion order, which toString shows.
 */
package com.ixrorio.hsp.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HSP view to open: its registered name, the class that shows it and its parameters.
 */
public class HSPUiUri {
    private final String mName;
    private final String mClassName;
    private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

    HSPUiUri(String name, String className, String defaultParams) {
        mName = name;
        mClassName = className;
        if (defaultParams != null) {
            // Example: "a=1&=x&b&c=&u=x=y" gives a=1, c="" and u="x=y". "=x" (eq is 0) and "b" (no
            // '=') are dropped. Values are not URL-decoded.
            for (String pair : defaultParams.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    mParameters.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getParameter(String key) {
        return mParameters.get(key);
    }

    public void setParameter(String key, String value) {
        mParameters.put(key, value);
    }

    @Override
    public String toString() {
        return mName + " " + mClassName + " " + mParameters;
    }
}
