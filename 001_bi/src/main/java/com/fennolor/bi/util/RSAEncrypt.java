/*
 * Turns a Base64 X.509 public key string into an RSA public key. Bad Base64 throws
 * IllegalArgumentException, and bytes that do not form an RSA key throw from KeyFactory.
 */
package com.fennolor.bi.util;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA密钥工具
 */
public class RSAEncrypt {

    /**
     * 从Base64的X.509公钥(配置中的caidPubKey, 例如"MIGfMA0G..."开头)得到RSA公钥
     */
    public static RSAPublicKey getRSAPublicKey(String publicKeyStr) throws Exception {
        byte[] buffer = Base64.decode(publicKeyStr);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
    }
}
