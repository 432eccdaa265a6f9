/*
 * Treats a null string and a zero-length string alike as empty.
 */
package com.pridalio.android.analytics.common.utils;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
