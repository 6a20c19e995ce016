/*
 * Thin wrapper over the JDK's standard Base64 encoder and decoder, shared by the key and
 * ciphertext code.
 */
package com.fennolor.bi.util;

/**
 * Base64编解码(标准字母表, 带填充)
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * 非法的Base64内容抛出IllegalArgumentException
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
