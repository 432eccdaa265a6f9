/*
 * Returns the default locale's country code, or an empty string when that locale sets none.
 */
package com.ixrorio.hsp.util;

import java.util.Locale;

public class LocaleUtil {
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
