/*
 * Static string helpers for emptiness and integer checks, defaulting, hex MD5 digests, replacing
 * characters outside the Basic Multilingual Plane, and building a quoted SQL in-list.
 */
package com.fennolor.bi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 是否整数(可带负号)
     */
    public static boolean isNumber(String str) {
        // The whole string must match, so "", "-" and "+1" fail. There is no range check, so
        // digits beyond the int range still pass.
        return str != null && str.matches("-?\\d+");
    }

    /**
     * 为空时用默认值
     */
    public static String formatString(String str, String defaultValue) {
        return isEmpty(str) ? defaultValue : str;
    }

    /**
     * UTF-8字节的MD5，小写十六进制；null按空字符串计算
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0x0f after the shift drops the sign extension of negative bytes, so
                // byte 0xAB gives 'a' then 'b'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 客户端由uuid生成deviceid的方式：uuid的MD5，大写十六进制
     */
    public static String clientMd5(String uuid) {
        return md5(uuid).toUpperCase();
    }

    /**
     * 去掉(或替换为replacement)四字节字符(emoji等)，mysql utf8列存不下；null原样返回
     */
    public static String filterEmoji(String str, String replacement) {
        if (str == null) {
            return null;
        }
        String rep = replacement == null ? "" : replacement;
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            // Supplementary code points take two chars, and advancing by charCount skips both. A
            // lone surrogate is not supplementary and is copied unchanged.
            if (Character.isSupplementaryCodePoint(cp)) {
                sb.append(rep);
            } else {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * in条件：('a','b')，空集合得('')
     */
    public static String getSqlStringInCondition(Set<String> values) {
        StringBuilder sb = new StringBuilder("(");
        if (values == null || values.isEmpty()) {
            sb.append("''");
        } else {
            boolean first = true;
            for (String v : values) {
                if (!first) {
                    sb.append(",");
                }
                // Single quotes are doubled, so {"a", "b'c"} gives ('a','b''c'). A null element
                // becomes '', and the order follows the set's iteration.
                sb.append("'").append(v == null ? "" : v.replace("'", "''")).append("'");
                first = false;
            }
        }
        return sb.append(")").toString();
    }
}
