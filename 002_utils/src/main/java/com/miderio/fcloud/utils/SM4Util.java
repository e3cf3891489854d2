/*
 * Encrypts and decrypts UTF-8 text with SM4 in ECB mode through the BouncyCastle provider, using
 * Base64 on the outside. The key comes from MD5Util.md5_ of the key string, the same 16 bytes
 * AESUtil would derive.
 */
package com.miderio.fcloud.utils;

import org.apache.xerces.impl.dv.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM4报文加解密工具：128位密钥由整个密钥串的MD5摘要派生，密文为Base64
 */
public class SM4Util {

    static {
        // getInstance below finds SM4 by this provider's name, so the provider must be registered
        // first. Registering it again is ignored by Security.addProvider.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BouncyCastleProvider.PROVIDER_NAME);
        // md5_ gives 32 hex characters, and Hex.decode turns them back into the 16 raw digest
        // bytes, the 128-bit key that SM4 needs.
        cipher.init(mode, new SecretKeySpec(Hex.decode(MD5Util.md5_(key)), "SM4"));
        return cipher;
    }

    public static String encrypt(String data, String key) throws Exception {
        return Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String data, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data)), StandardCharsets.UTF_8);
    }
}
