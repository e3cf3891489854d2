/*
 * Hashes text to a 32-character lowercase hex MD5 string; SM4Util decodes this hex back into its
 * 16-byte key.
 */
package com.miderio.fcloud.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具
 */
public class MD5Util {

    /**
     * UTF-8字节的MD5摘要，32位小写十六进制
     */
    public static String md5_(String data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so a digest that starts with 0x00 would print as 30
        // digits; %032x pads it back to 32.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
