/*
 * Turns the device details held in a BICaidDTO into a JSON object, encrypts it with RSA in
 * fixed-size chunks and returns the result as Base64 text; the second method reverses this, from
 * Base64 back to the UTF-8 JSON string. The two methods share no state, and each creates its own
 * Cipher per call. They fit together only through block sizes: encryption cuts the plaintext into
 * pieces of at most 117 bytes, and decryption cuts the decoded bytes into 128-byte pieces.
 */
package com.fennolor.bi.util;

import com.google.gson.Gson;
import com.fennolor.bi.model.BICaidDTO;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.HashMap;

import javax.crypto.Cipher;

public class CaidUtil {

    public static String rsaEncrypt(BICaidDTO bi, PublicKey publicKey) throws Exception {

        HashMap<String, String> cpParams = new HashMap<>();
        // cp 参数
        cpParams.put("bootTimeInSec", bi.getParam1());
        cpParams.put("countryCode", bi.getParam2());
        cpParams.put("language", bi.getParam3());
        cpParams.put("deviceName", bi.getParam4());
        cpParams.put("systemVersion", bi.getParam5());
        cpParams.put("machine", bi.getParam6());
        cpParams.put("carrierInfo", bi.getParam7());
        cpParams.put("memory", bi.getParam8());
        cpParams.put("disk", bi.getParam9());
        cpParams.put("sysFileTime", bi.getParam10());
        cpParams.put("model", bi.getParam11());
        cpParams.put("timeZone", bi.getParam12());

        // The two optional keys are added only when their getter returns non-null, while the
        // twelve keys above are put even when their value is null.
        if (bi.getParam13() != null) {
            cpParams.put("mntId", bi.getParam13());
        }

        if (bi.getParam14() != null) {
            cpParams.put("deviceInitTime", bi.getParam14());
        }

        HashMap<String, String> deviceInfo = new HashMap(cpParams);
        String json = new Gson().toJson(deviceInfo);

        //RSA加密
        Cipher encryptCipher = Cipher.getInstance("RSA");
        encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Chunking counts UTF-8 bytes, not characters, so multi-byte text uses up the block limit
        // faster.
        byte[] inputBytes = json.getBytes("UTF-8");
        int inputLen = inputBytes.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // 对数据分段加密
        int MAX_ENCRYPT_BLOCK = 117;
        // Each chunk is its own doFinal call and its own ciphertext block. For example, 300 input
        // bytes give offsets 0, 117 and 234, with chunk lengths 117, 117 and 66, so there are
        // three blocks.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                cache = encryptCipher.doFinal(inputBytes, offSet, MAX_ENCRYPT_BLOCK);
            } else {
                cache = encryptCipher.doFinal(inputBytes, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is rebuilt from the chunk count rather than by adding the chunk length,
            // which gives the same result because only the final chunk can be short.
            offSet = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] encryptedBytes = out.toByteArray();
        out.close();
        // The concatenated blocks are encoded as one string, so the reader must split them again
        // by the fixed ciphertext block size.
        String encryptedString = Base64.encode(encryptedBytes);

        return encryptedString;
    }

    /**
     * The cipher is initialised in DECRYPT_MODE with a public key, so it can only read data that
     * was encrypted with the matching private key.
     */
    public static String rsaDecrpt(String encryptedString, PublicKey publicKey) throws Exception {
        byte[] dataBase64Decoded = Base64.decode(encryptedString);

        Cipher decryptedCipher = Cipher.getInstance("RSA");
        decryptedCipher.init(Cipher.DECRYPT_MODE, publicKey);

        int inputLen = dataBase64Decoded.length;
        int offSet = 0;
        byte[] cache;
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 对数据分段解密
        int MAX_DECRYPT_BLOCK = 128;
        // Decoded input is consumed in 128-byte steps; for example, 384 bytes give three doFinal
        // calls whose plaintexts are joined in order.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = decryptedCipher.doFinal(dataBase64Decoded, offSet, MAX_DECRYPT_BLOCK);
            } else {
                cache = decryptedCipher.doFinal(dataBase64Decoded, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedBytes = out.toByteArray();
        // UTF-8 here matches the encoding used for the JSON before encryption.
        String caids = new String(decryptedBytes, "UTF-8");

        return caids;
    }
}
