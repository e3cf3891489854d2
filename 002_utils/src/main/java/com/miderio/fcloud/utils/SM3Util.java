/*
 * Computes SM3 digests of UTF-8 text as lowercase hex, and checks a given sign by computing the
 * digest again and comparing the strings.
 */
package com.miderio.fcloud.utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM3摘要工具
 */
public class SM3Util {

    /**
     * UTF-8字节的SM3摘要，小写十六进制
     */
    public static String sign(String data) {
        byte[] in = data.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(in, 0, in.length);
        // SM3 gives 32 bytes, so the result is 64 hex characters.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    /**
     * 校验摘要
     */
    public static boolean verify(String src, String sign) {
        // The comparison is case-sensitive, so an uppercase hex sign fails. A null sign gives
        // false, and a null src throws.
        return sign(src).equals(sign);
    }
}
