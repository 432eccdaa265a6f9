/*
 * Encrypts and decrypts strings with AES-128-CBC. Each encrypt draws a fresh random 16-byte IV, so
 * equal inputs give different outputs, and decrypt splits the same IV-then-cipher-text layout. The
 * key is the 16-byte MD5 digest of the seed's UTF-8 bytes, so both sides need the same seed.
 */
package com.ixrorio.hsp.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) with a key made from a seed; the text is hex of the IV followed by
 * the cipher text.
 */
public class AES128 {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String seed, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        // Layout example: a 5-byte text pads to one 16-byte block, so out is 16 + 16 = 32 bytes
        // and the hex is 64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return SecurityUtil.toHex(out);
    }

    public static String decrypt(String seed, String text) throws Exception {
        byte[] in = fromHex(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV and the rest is cipher text. Input shorter than 16 bytes
        // fails here.
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }

    private static SecretKeySpec key(String seed) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8")), "AES");
    }

    private static byte[] fromHex(String hex) {
        // Two hex digits make each byte, and parseInt accepts either letter case.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
