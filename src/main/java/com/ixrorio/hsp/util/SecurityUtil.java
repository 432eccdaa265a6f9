package com.ixrorio.hsp.util;

import java.security.MessageDigest;

public class SecurityUtil {
    /** The MD5 of the text's UTF-8 bytes, as 32 lowercase hex characters. */
    public static String makeMD5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
