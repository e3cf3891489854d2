// Stand-in of the TL open platform for part 001 (RSA envelope, AES body, MD5 sign): not TL itself, for the tests and the example.
package com.miderio.fcloud.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

/**
 * TL平台替身（001：RSA数字信封、AES报文、MD5签名），见TLStandInBase。
 */
public class TLStandIn extends TLStandInBase {

    public static void main(String[] args) throws Exception {
        Properties conf = settings();
        new TLStandIn(conf, Integer.parseInt(conf.getProperty("port")));
        System.out.println("TL stand-in (part 001) listening on 127.0.0.1:" + conf.getProperty("port"));
    }

    TLStandIn(Properties conf, int port) throws IOException {
        super(conf, port);
    }

    @Override
    JSONObject approveDev(JSONObject req) throws Exception {
        String key = openEnvelope(req);
        String random = req.getString("random");
        String seqNO = req.getString("seqNO");
        check(MD5Util.md5_(random + seqNO + secret + key).equals(req.getString("sign")), "sign不一致");
        String token = issueToken();
        JSONObject rsp = answer("000000", "成功");
        rsp.put("seqNO", seqNO);
        rsp.put("random", random);
        rsp.put("rsaEncryptData", RSAUtil.encryptByPrivateKey(token, tlPrivateKey));
        rsp.put("sign", MD5Util.md5_(random + seqNO + token + secret));
        return rsp;
    }

    @Override
    JSONObject seal(String field, String data, String token) throws Exception {
        JSONObject msg = message();
        String seqNO = msg.getString("seqNO");
        String key = MD5Util.md5_(UUID.randomUUID().toString());
        msg.put("rsaEncryptData", RSAUtil.encryptByPrivateKey(key, tlPrivateKey));
        msg.put("sign", MD5Util.md5_(data + seqNO + secret + key));
        msg.put(field, AESUtil.encrypt(data, seqNO + token + secret + key));
        return msg;
    }

    @Override
    String open(JSONObject msg, String field, String token) throws Exception {
        String key = openEnvelope(msg);
        String seqNO = msg.getString("seqNO");
        String data = AESUtil.decrypt(msg.getString(field), seqNO + token + secret + key);
        check(MD5Util.md5_(data + seqNO + secret + key).equals(msg.getString("sign")), "sign不一致");
        return data;
    }

    /** 校验appID，用商户公钥打开数字信封 */
    private String openEnvelope(JSONObject msg) throws Exception {
        check(appID.equals(msg.getString("appID")), "appID不存在");
        return RSAUtil.decryptByPublicKey(msg.getString("rsaEncryptData"), appPublicKey);
    }
}
