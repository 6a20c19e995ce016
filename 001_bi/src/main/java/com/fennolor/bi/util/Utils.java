/*
 * Helpers that fit raw request values into pipe-separated log lines: int parsing that maps bad
 * input to 0, escaping of the "|" separator, splitting that keeps empty fields, and lowercase hex
 * MD5.
 */
package com.fennolor.bi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用工具: 数字转换, 日志字段处理, md5
 */
public class Utils {

    /**
     * Lookup table that maps a nibble value 0-15 to its lowercase hex digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 字符串转int, 空或非数字返回0
     */
    public static int intValue(String str) {
        if (StringUtils.isBlank(str)) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; a value beyond the int
            // range also falls to the catch and gives 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 字符串转int, 空或非数字返回0
     */
    public static int parseInt(String str) {
        return intValue(str);
    }

    /**
     * 日志字段中的分隔符"|"替换为"@"并去掉首尾空白, 空值原样返回
     */
    public static String replaceStr(String str) {
        // replaceAll takes a regex, so the pipe is escaped. Trimming comes after the replacement,
        // so " a|b " becomes "a@b".
        return StringUtils.isEmpty(str) ? str : str.replaceAll("\\|", "@").trim();
    }

    /**
     * 按分隔符切分, 保留空字段, 例如 "a||b" 为 [a, "", b]; 不含分隔符(或null)返回空列表
     */
    public static List<String> splitString(String str, char separator) {
        List<String> list = new ArrayList<>();
        // A non-empty string without the separator also gives an empty list rather than a one-item
        // list, so "abc" and null give the same result.
        if (str == null || str.indexOf(separator) < 0) {
            return list;
        }
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == separator) {
                list.add(str.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is added even when it is empty: "a|" gives [a, ""].
        list.add(str.substring(start));
        return list;
    }

    /**
     * UTF-8字节的MD5, 小写十六进制; null 按空字符串计算
     */
    public static String md5(String str) {
        if (str == null) {
            str = "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask drops the sign bits that the shift carries in from a negative byte:
                // 0xAB (-85) gives 'a' and then 'b'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            // Every Java platform must offer MD5, so the checked exception is wrapped instead of
            // declared.
            throw new RuntimeException(e);
        }
    }
}
