package com.ixrorio.hsp.util;

import java.security.MessageDigest;

public class SecurityUtil {
    /** The MD5 of the text's UTF-8 bytes, as 32 lowercase hex characters. */
    public static String makeMD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // UTF-8 and MD5 are always present on the Java platform, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as lowercase hex, two characters each. */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value: (byte) -1 gives "ff", so every byte is
            // two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
