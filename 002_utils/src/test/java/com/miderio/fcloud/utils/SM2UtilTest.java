/*
 * Checks SM2Util end to end with a newly generated key pair. An envelope encrypted with the public
 * key opens with the private key, and a signature verifies only for the same text and appID.
 */
package com.miderio.fcloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class SM2UtilTest {

    @Test
    public void envelopeOpensAndSignatureBindsTextAndAppID() throws Exception {
        Map<String, Object> keys = SM2Util.generateKeys();
        String publicKey = (String) keys.get("sm2PublicKey");
        String privateKey = (String) keys.get("sm2PrivateKey");
        // The test text mixes Chinese and ASCII characters, so the round trip must keep multi-byte
        // characters intact.
        assertEquals("随机密钥key", SM2Util.decryptByPrivateKey(SM2Util.encryptByPublicKey("随机密钥key", publicKey), privateKey));

        String sign = SM2Util.signByPrivateKey("token", privateKey, "app1");
        // verifyByPublicKey takes the signature, the key and the appID, with the text last;
        // signByPrivateKey takes the text first.
        assertTrue(SM2Util.verifyByPublicKey(sign, publicKey, "app1", "token"));
        assertFalse(SM2Util.verifyByPublicKey(sign, publicKey, "app1", "token2"));
        assertFalse(SM2Util.verifyByPublicKey(sign, publicKey, "app2", "token"));
    }
}
