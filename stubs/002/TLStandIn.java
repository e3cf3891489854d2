// Stand-in of the TL open platform for part 002 (SM2 envelope and signature, SM4 body, SM3 sign): not TL itself, for the tests and the example.
package com.miderio.fcloud.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

/**
 * TL平台替身（002：SM2数字信封及签名、SM4报文、SM3签名），见TLStandInBase。
 */
public class TLStandIn extends TLStandInBase {

    public static void main(String[] args) throws Exception {
        Properties conf = settings();
        new TLStandIn(conf, Integer.parseInt(conf.getProperty("port")));
        System.out.println("TL stand-in (part 002) listening on 127.0.0.1:" + conf.getProperty("port"));
    }

    TLStandIn(Properties conf, int port) throws IOException {
        super(conf, port);
    }

    @Override
    JSONObject approveDev(JSONObject req) throws Exception {
        String key = openEnvelope(req);
        String random = req.getString("random");
        String seqNO = req.getString("seqNO");
        check(SM3Util.verify(random + seqNO + secret + key, req.getString("sign")), "sign不一致");
        String token = issueToken();
        JSONObject rsp = answer("000000", "成功");
        rsp.put("seqNO", seqNO);
        rsp.put("random", random);
        envelope(rsp, token);
        rsp.put("sign", SM3Util.sign(random + seqNO + token + secret));
        return rsp;
    }

    @Override
    JSONObject seal(String field, String data, String token) throws Exception {
        JSONObject msg = message();
        String seqNO = msg.getString("seqNO");
        String key = MD5Util.md5_(UUID.randomUUID().toString());
        envelope(msg, key);
        msg.put("sign", SM3Util.sign(data + seqNO + secret + key));
        msg.put(field, SM4Util.encrypt(data, seqNO + token + secret + key));
        return msg;
    }

    @Override
    String open(JSONObject msg, String field, String token) throws Exception {
        String key = openEnvelope(msg);
        String seqNO = msg.getString("seqNO");
        String data = SM4Util.decrypt(msg.getString(field), seqNO + token + secret + key);
        check(SM3Util.verify(data + seqNO + secret + key, msg.getString("sign")), "sign不一致");
        return data;
    }

    /** SM2数字信封：用商户公钥加密，用TL私钥签名 */
    private void envelope(JSONObject msg, String key) throws Exception {
        msg.put("sm2EncryptData", SM2Util.encryptByPublicKey(key, appPublicKey));
        msg.put("sm2Sign", SM2Util.signByPrivateKey(key, tlPrivateKey, appID));
    }

    /** 校验appID，用TL私钥打开数字信封，用商户公钥验签 */
    private String openEnvelope(JSONObject msg) throws Exception {
        check(appID.equals(msg.getString("appID")), "appID不存在");
        String key = SM2Util.decryptByPrivateKey(msg.getString("sm2EncryptData"), tlPrivateKey);
        check(SM2Util.verifyByPublicKey(msg.getString("sm2Sign"), appPublicKey, appID, key), "sm2Sign验签失败");
        return key;
    }
}
