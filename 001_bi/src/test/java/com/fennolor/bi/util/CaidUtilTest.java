/*
 * Tests CaidUtil's RSA in both directions with a fresh 1024-bit key pair. rsaDecrpt gets text
 * encrypted with the private key in 117-byte plaintext blocks. rsaEncrypt's output is decrypted
 * with the private key in 128-byte blocks and parsed as JSON to check which device fields it
 * carries.
 */
package com.fennolor.bi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolor.bi.model.BICaidDTO;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CAID: RSA in 117-byte blocks (1024-bit key), Base64 text, the public key read from its Base64 form as in the config. */
class CaidUtilTest {

    private static KeyPair keyPair;
    private static PublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key makes each ciphertext block 128 bytes; PKCS#1 v1.5 padding uses 11 of
        // them, so one block holds at most 117 plaintext bytes.
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        // The public key goes through Base64 and RSAEncrypt, the same way a configured key string
        // does, so that parser is tested as well.
        publicKey = RSAEncrypt.getRSAPublicKey(Base64.encode(keyPair.getPublic().getEncoded()));
    }

    @Test
    void rsaDecrptReadsBlocksSignedWithPrivateKey() throws Exception {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 30; i++) {
            sb.append("{\"caid\":\"caid-").append(i).append("\"},");
        }
        // Thirty entries make the text longer than one 117-byte block, so rsaDecrpt has to join
        // several decrypted blocks.
        String caids = sb.append("{}]").toString();
        byte[] input = caids.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA");
        // The text is encrypted with the private key, so rsaDecrpt needs only the public key to
        // read it.
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < input.length; off += 117) {
            out.write(cipher.doFinal(input, off, Math.min(117, input.length - off)));
        }

        assertEquals(caids, CaidUtil.rsaDecrpt(Base64.encode(out.toByteArray()), publicKey));
    }

    @Test
    void rsaEncryptCarriesDeviceParams() throws Exception {
        BICaidDTO dto = new BICaidDTO();
        dto.setParam1("1700000000");
        dto.setParam2("CN");
        dto.setParam11("iPhone14,2");
        dto.setParam14("1600000000.123456");
        byte[] encrypted = Base64.decode(CaidUtil.rsaEncrypt(dto, publicKey));

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block is exactly 128 bytes, so this loop relies on the ciphertext length being a
        // multiple of 128.
        for (int off = 0; off < encrypted.length; off += 128) {
            out.write(cipher.doFinal(encrypted, off, 128));
        }
        Map<?, ?> json = new Gson().fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8), Map.class);
        // The JSON keys are the descriptive names, not param1 to param14: param1 comes out as
        // bootTimeInSec, param2 as countryCode, param11 as model and param14 as deviceInitTime.
        assertEquals("1700000000", json.get("bootTimeInSec"));
        assertEquals("CN", json.get("countryCode"));
        assertEquals("iPhone14,2", json.get("model"));
        assertEquals("1600000000.123456", json.get("deviceInitTime"));
        // param13 was never set, and the JSON has no mntId key for it.
        assertEquals(false, json.containsKey("mntId"));
    }
}
