/*
 * Handles RSA with PKCS#1 padding for short strings. encryptByPrivateKey encrypts with a private
 * key, and decryptByPublicKey reverses it with the matching public key. Each method parses its
 * Base64 key again on every call, and neither keeps any state.
 */
package com.miderio.fcloud.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA数字信封工具：私钥为Base64 PKCS#8，公钥为Base64 X.509，密文为Base64
 */
public class RSAUtil {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 私钥加密
     */
    public static String encryptByPrivateKey(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        // doFinal works on one block and does not split the input. The UTF-8 bytes must therefore
        // fit in the modulus minus 11 bytes, for example 245 bytes for a 2048-bit key; longer
        // input throws.
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 公钥解密
     */
    public static String decryptByPublicKey(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        // A public key that does not match the private key used for encryption fails the padding
        // check and throws.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
