/*
 * Hashes an ID string, followed by a byte array built from an int key, with MD5 and returns the
 * 32-character lowercase hex digest.
 */
package com.lv.imanara.core.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 による ID の変換.
 */
public final class CreateMd5 {

    private CreateMd5() {
    }

    /**
     * Imanara ID に鍵配列 (各値を 1 バイトとして) を続けたバイト列の MD5 を、小文字の 16 進で返す.
     */
    public static String createImanaraIdCipher(String imanaraId, int[] key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null ID into the text "null", so a null ID still hashes.
            md.update(String.valueOf(imanaraId).getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[key.length];
            for (int i = 0; i < key.length; i++) {
                // The cast keeps only the low 8 bits of each int, so the values 300 and 44 give
                // the same byte.
                keyBytes[i] = (byte) key[i];
            }
            md.update(keyBytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking gives a value from 0 to 255, so each digest byte prints as exactly two
                // hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
