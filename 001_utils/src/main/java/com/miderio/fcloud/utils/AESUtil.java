/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode, using Base64 on the outside. Both
 * directions build a new Cipher through cipher(), so callers must pass the same key string to
 * encrypt and to decrypt.
 */
package com.miderio.fcloud.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES报文加解密工具：128位密钥由整个密钥串的MD5摘要派生，密文为Base64
 */
public class AESUtil {

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 digest is always 16 bytes, so a key string of any length gives an AES-128 key.
        // PKCS5 padding rounds the ciphertext up to whole 16-byte blocks: 5 bytes become 16, and
        // 16 bytes become 32.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return cipher;
    }

    public static String encrypt(String data, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String data, String key) throws Exception {
        // A different key string gives an unrelated key. doFinal then throws on bad padding or,
        // rarely, returns wrong text.
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
