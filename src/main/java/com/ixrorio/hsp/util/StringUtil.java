/*
 * String helpers for building request URLs. isEmpty treats null and "" alike. Values are
 * URL-encoded as UTF-8 form data, so a space becomes "+".
 */
package com.ixrorio.hsp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getUrlEncodedString(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "key=value&..." with the values URL-encoded. */
    public static String makeParamString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=')
                    .append(getUrlEncodedString(entry.getValue() == null ? "" : entry.getValue()));
        }
        return sb.toString();
    }

    public static String makeRequestURLString(String url, Map<String, String> params) {
        // Null or empty params return the url unchanged, with no '?' added.
        if (params == null || params.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + makeParamString(params);
    }
}
