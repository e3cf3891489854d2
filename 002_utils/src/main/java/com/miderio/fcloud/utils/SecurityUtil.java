/*
 * Secures JSON messages exchanged with a remote HTTP service and manages the access token that
 * service issues. init stores the URL, appID, shared secret and SM2 keys in static fields, then
 * fetches a first token. toTLBuss takes an outgoing request through common fields, a per-message
 * random key, an SM2 envelope and signature over that key, an SM3 digest and SM4 encryption of
 * reqData, then POSTs it and undoes the same steps on the reply. decrypt and encrypt apply the
 * same scheme to inbound requests and outbound responses. The token and its fetch time are shared
 * statics, refreshed under the synchronized compareTokenTime; every other method relies on init
 * having run first.
 */
package com.miderio.fcloud.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * @package: com.miderio.fcloud.utils
 * @description: 安全工具类
 */
public class SecurityUtil {

    private static final Log log = LogFactory.getLog(SecurityUtil.class);

    private static String tlHttpUrl = "";
    private static String appID = "";
    private static String appSecretKey = "";
    private static String sm2PrivateKey = "";
    private static String sm2PublicKey = "";
    private static String tlPublicKey = "";
    /**
     * Current token, or null before the first successful fetch; toTLBuss copies it into each
     * request, and it is part of the SM4 key.
     */
    private static volatile String appAccessToken = null;
    /**
     * Milliseconds when the token was stored; 0 marks it for refresh, which both the elapsed-time
     * check and the store guard in getTLToken rely on.
     */
    private static volatile Long getTokenTime = 0L;
    /*token有效时间：59分钟*/
    private static final Long INTERVALTIME = 59*60*1000L;
    private static boolean isStarted = false;
    /*日志中不输出token、数字信封密钥及报文原文*/
    private static final SimplePropertyPreFilter LOG_FILTER = new SimplePropertyPreFilter();

    static {
        // Serializing with LOG_FILTER drops these four properties, so tokens, envelope keys and
        // message bodies stay out of the log lines that use it.
        LOG_FILTER.getExcludes().addAll(Arrays.asList("appAccessToken", "sm2EncryptData", "reqData", "rspData"));
    }

    private SecurityUtil(){
    }

    /**
     * 初始化
     * @param tlHttpUrl
     * @param appID
     * @param appSecretKey
     * @param sm2PrivateKey
     * @param sm2PublicKey
     * @param tlPublicKey
     * @return
     */
    public static boolean init(String tlHttpUrl, String appID, String appSecretKey, String sm2PrivateKey, String sm2PublicKey, String tlPublicKey) {
        SecurityUtil.tlHttpUrl = tlHttpUrl;
        SecurityUtil.appID = appID;
        SecurityUtil.appSecretKey = appSecretKey;
        SecurityUtil.sm2PrivateKey = sm2PrivateKey;
        SecurityUtil.sm2PublicKey = sm2PublicKey;
        SecurityUtil.tlPublicKey = tlPublicKey;
        // On first init the token is null and getTokenTime is 0, so compareTokenTime sees an
        // expired token and fetches one; a failed fetch returns false. A later init with a token
        // already held skips the fetch.
        if(appAccessToken == null && !compareTokenTime()) {
            log.error("SecurityUtil初始化失败");
            return false;
        }
        return true;
    }

    public static String getAppAccessToken() {
        return appAccessToken;
    }

    /**
     * 传输给TL的处理报文的方法
     * @param reqMsg
     * @param serviceId
     * @return
     */
    public static JSONObject toTLBuss(JSONObject reqMsg, String serviceId){
        try {
            // A request without reqData is rejected before any token or crypto work.
            if(!reqMsg.containsKey("reqData")){
                log.error("reqData业务参数不能空");
                return null;
            }

            /*判断token时间*/
            if(System.currentTimeMillis() - SecurityUtil.getTokenTime > INTERVALTIME &&
                    !compareTokenTime()) {
                // Reached only when the token is older than INTERVALTIME and the refresh failed;
                // the elapsed check outside the lock skips synchronization on most calls, and
                // compareTokenTime checks again inside it.
                log.error("更新token接口异常");
                return null;
            }

            //toTL添加公共参数
            reqMsg.put("appID", SecurityUtil.appID);
            // seqNO feeds both the SM3 input and the SM4 key, so it must be set before them; the
            // SM4 key is seqNO + appAccessToken + appSecretKey + randomKey joined as one string.
            reqMsg.put("seqNO", new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date()));
            reqMsg.put("signMethod", "SM3");
            reqMsg.put("encryptMethod", "SM4");
            reqMsg.put("appAccessToken", SecurityUtil.appAccessToken);
            log.info("调用服务：" +serviceId);
            log.info("原请求报文：" + JSON.toJSONString(reqMsg, LOG_FILTER));

            // Each message gets a fresh random key, sent SM2-encrypted to the peer and signed with
            // our private key. The SM3 digest is taken over the plaintext reqData before the SM4
            // step replaces reqData with ciphertext, so those two steps cannot swap.
            String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
            /*数字信封 -- SM2密钥加密*/
            reqMsg.put("sm2EncryptData",SM2Util.encryptByPublicKey(randomKey, SecurityUtil.tlPublicKey));
            /*密钥叠加 -- SM2签名*/
            reqMsg.put("sm2Sign", SM2Util.signByPrivateKey(randomKey, SecurityUtil.sm2PrivateKey,SecurityUtil.appID));

            /*报文一致性校验 -- SM3摘要*/
            reqMsg.put("sign", SM3Util.sign(reqMsg.getString("reqData")+reqMsg.getString("seqNO")+ SecurityUtil.appSecretKey+randomKey));
            /*SM4加密*/
            reqMsg.put("reqData", SM4Util.encrypt(reqMsg.getString("reqData"), reqMsg.getString("seqNO")+reqMsg.getString("appAccessToken")+ SecurityUtil.appSecretKey + randomKey));
            // The filter hides the envelope, token and ciphertext, but sm2Sign and sign still
            // appear in this log.
            log.info("TL请求报文：" + JSON.toJSONString(reqMsg, LOG_FILTER));

            /*发送post请求*/
            String rspMsg = doPost(reqMsg.toJSONString(), SecurityUtil.tlHttpUrl+serviceId);
            log.info("TL响应报文：" + rspMsg);
            // Only a reply that carries rspData goes through decryption; any other reply is
            // treated as a service error.
            JSONObject rspJsonObj = JSON.parseObject(rspMsg);
            if(rspJsonObj.containsKey("rspData")) {

                /*数字信封密钥解密*/
                String sm2Key = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"),SecurityUtil.sm2PrivateKey);
                // The decrypted key replaces the envelope in the returned object. It must match
                // the peer's signature over the same key, checked with the peer's public key and
                // our appID as the ID.
                rspJsonObj.put("sm2EncryptData", sm2Key);
                /*密钥叠加 -- 验证签名*/
                if(!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), SecurityUtil.tlPublicKey,
                        SecurityUtil.appID, sm2Key)) {
                    log.info("身份认证-SM2验签失败");
                    return null;
                }
                /*SM4解密*/
                String rspData = SM4Util.decrypt(rspJsonObj.getString("rspData"),rspJsonObj.getString("seqNO")+reqMsg.getString("appAccessToken")+
                        SecurityUtil.appSecretKey + sm2Key);

                /*检验 报文摘要 签名是否一致*/
                if(!SM3Util.verify(rspData+rspJsonObj.getString("seqNO")+ SecurityUtil.appSecretKey+sm2Key, rspJsonObj.getString("sign"))){
                    // The digest covers the decrypted plaintext + reply seqNO + secret + key, so a
                    // wrong key or any tampered part fails here and returns null.
                    log.info("报文一致性校验失败");
                    return null;
                }

                /*解密的报文赋给原rspData*/
                rspJsonObj.put("rspData", JSONObject.parse(rspData));
                // rspData now holds parsed JSON instead of the encrypted string.
                log.info("解密后报文："+JSON.toJSONString(rspJsonObj, LOG_FILTER));
                return rspJsonObj;
            }else{
                // Resetting getTokenTime to 0 makes the next toTLBuss elapsed check exceed
                // INTERVALTIME, and it also lets getTLToken overwrite the stored token.
                if(rspJsonObj.containsKey("errorCode")
                        && ("000008".equals(rspJsonObj.getString("errorCode"))
                            || "000007".equals(rspJsonObj.getString("errorCode")))){
                    /*token相关的错误，重置获取时间，下次调用时会重新获取token*/
                    getTokenTime = 0L;
                }
                log.info("交易异常");
                // The error reply is returned as received, without decryption.
                return rspJsonObj;
            }
        }catch (Exception e){
            // Any exception, including one from malformed replies or crypto failures, ends as a
            // null return, so callers must handle null.
            e.printStackTrace();
            log.error("调用业务接口异常");
        }
        return null;
    }

    /**
     * Fetches a token from the approveDev service. The request carries random, the MD5 of seqNO,
     * and its SM3 digest covers random + seqNO + secret + randomKey. The token comes back inside
     * the reply's SM2 envelope; it returns the token or null on any failure.
     */
    public static String getTLToken(){
        try {
            JSONObject reqMsg = new JSONObject();

            //toTL添加公共参数
            String seqNO = new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date());
            reqMsg.put("appID",appID);
            reqMsg.put("seqNO",seqNO);
            reqMsg.put("random",MD5Util.md5_(seqNO));
            log.info("调用服务：approveDev");

            String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
            /*数字信封 -- SM2密钥加密*/
            reqMsg.put("sm2EncryptData",SM2Util.encryptByPublicKey(randomKey, tlPublicKey));
            /*密钥叠加 -- SM2签名*/
            reqMsg.put("sm2Sign", SM2Util.signByPrivateKey(randomKey,sm2PrivateKey,appID));
            /*报文一致性校验*/
            reqMsg.put("sign", SM3Util.sign(reqMsg.getString("random")+reqMsg.getString("seqNO")+ appSecretKey + randomKey));
            log.info("TL请求报文：" + reqMsg.toJSONString());

            /*发送post请求更新token*/
            String rspMsg = SecurityUtil.doPost(reqMsg.toJSONString(), SecurityUtil.tlHttpUrl+"approveDev");
            log.info("TL响应报文：" + rspMsg);
            JSONObject rspJsonObj = JSON.parseObject(rspMsg);
            String token = "";
            // A reply without errorCode throws here, and the catch turns that into null.
            if(rspJsonObj.getString("errorCode").equals("000000")){

                /*数字信封密钥解密*/
                token = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"),sm2PrivateKey);
                /*密钥叠加 -- 验证签名*/
                if(!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), tlPublicKey,
                        appID, token)) {
                    log.info("身份认证-SM2验签失败");
                    return null;
                }
                /*检验报文一致性签名*/
                if(!SM3Util.verify(rspJsonObj.getString("random")+rspJsonObj.getString("seqNO")+token +appSecretKey,
                        rspJsonObj.getString("sign"))){
                    log.info("验签失败，报文一致性校验失败");
                    return null;
                }
                log.info("获得Token成功");
                /**只有token为空或获取时间已重置时才更新，防止定时器更新token和用户更新token冲突*/
                if(SecurityUtil.appAccessToken == null || SecurityUtil.getTokenTime == 0L) {
                    SecurityUtil.appAccessToken = token;
                    SecurityUtil.getTokenTime = System.currentTimeMillis();
                }
                rspJsonObj.put("appAccessToken",token);

                //返回token给用户
                return token;
            }
            log.info("交易异常");
        }catch (Exception e){
            e.printStackTrace();
            log.error("调用获取token接口异常");
        }
        return null;
    }

    /**
     * 解密 -- 接收报文并进行解密验签
     * @param reqJsonObj
     * @return
     */
    public static JSONObject decrypt(JSONObject reqJsonObj){
        // Handles an inbound request from the peer, reversing the toTLBuss steps; it returns the
        // request with reqData as parsed JSON, or null on any check failure or exception.
        try {
            log.info("待解密报文："+JSON.toJSONString(reqJsonObj, LOG_FILTER));

            /*1-报文appID错误*/
            if(!reqJsonObj.getString("appID").equals(appID)){
                log.error("报文有误，appID参数不一致");
                return null;
            }

            if(reqJsonObj.containsKey("reqData")) {
                /*2-数字信封密钥解密 -- SM2 解密数字信封*/
                String sm2Key = SM2Util.decryptByPrivateKey(reqJsonObj.getString("sm2EncryptData"),sm2PrivateKey);
                // The SM4 key below is built from the sender's own seqNO and appAccessToken
                // fields, not from the token this class holds.
                reqJsonObj.put("sm2EncryptData", sm2Key);
                /*2-密钥叠加 -- SM2 验证签名*/
                if(!SM2Util.verifyByPublicKey(reqJsonObj.getString("sm2Sign"), tlPublicKey,
                        appID, sm2Key)) {
                    log.info("身份认证-SM2验签失败");
                    return null;
                }

                /*3-SM4解密 -- SM4解密报文*/
                String reqData = SM4Util.decrypt(reqJsonObj.getString("reqData"),reqJsonObj.getString("seqNO")
                        +reqJsonObj.getString("appAccessToken")+ appSecretKey + sm2Key);

                /*4-报文一致性校验 -- SM3 校验摘要*/
                if(!SM3Util.verify(reqData+reqJsonObj.getString("seqNO")+ appSecretKey+sm2Key, reqJsonObj.getString("sign"))){
                    log.info("报文一致性校验失败");
                    return null;
                }

                /*5-解密的报文赋给原reqData*/
                reqJsonObj.put("reqData", JSONObject.parse(reqData));
                // sm2EncryptData now holds the plain key, which the log filter keeps out of this
                // line.
                log.info("解密后报文："+JSON.toJSONString(reqJsonObj, LOG_FILTER));
                return reqJsonObj;
            }else {
                log.info("报文缺少reqData,交易异常");
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            log.error("调用解密方法异常");
        }
        return null;
    }

    /**
     * 加密 -- 发送的数据加密并签名处理
     * @param rspJsonObj
     * @return
     */
    public static JSONObject encrypt(JSONObject rspJsonObj){
        // Prepares an outbound response: it needs rspData with a head object, copies head's
        // errorCode and errorMsg to the top level, then adds the envelope, signature, digest and
        // encryption.
        try {

            /*1-缺少相关参数不进行加密工作*/
            if(rspJsonObj.containsKey("rspData") && rspJsonObj.getJSONObject("rspData").containsKey("head")){
                String errorCode = rspJsonObj.getJSONObject("rspData").getJSONObject("head").getString("errorCode");
                if(errorCode == null){
                    log.error("errorCode参数不能空");
                    return null;
                }
                rspJsonObj.put("appID",appID);
                rspJsonObj.put("seqNO",new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date()));
                rspJsonObj.put("signMethod","SM3");
                rspJsonObj.put("encryptMethod","SM4");
                // With the token empty, the SM4 key is seqNO + "" + secret + randomKey. That
                // matches what a receiver computes from seqNO + appAccessToken + secret + key when
                // appAccessToken is empty.
                rspJsonObj.put("appAccessToken","");
                rspJsonObj.put("errorCode",errorCode);
                rspJsonObj.put("errorMsg",rspJsonObj.getJSONObject("rspData").getJSONObject("head").getString("errorMsg"));

                log.info("待加密报文："+JSON.toJSONString(rspJsonObj, LOG_FILTER));

                // The SM3 digest is taken over rspData serialized as JSON, head included, before
                // the SM4 step replaces rspData with ciphertext.
                String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
                /*2-数字信封 -- SM2密钥加密*/
                rspJsonObj.put("sm2EncryptData",SM2Util.encryptByPublicKey(randomKey, tlPublicKey));

                /*3-密钥叠加 -- SM2签名*/
                rspJsonObj.put("sm2Sign", SM2Util.signByPrivateKey(randomKey,sm2PrivateKey,appID));

                /*4-报文一致性校验 -- SM3摘要*/
                rspJsonObj.put("sign", SM3Util.sign(rspJsonObj.getString("rspData")+rspJsonObj.getString("seqNO")+
                        appSecretKey+randomKey));

                /*5-报文数据加密 -- SM4加密*/
                rspJsonObj.put("rspData",SM4Util.encrypt(rspJsonObj.getString("rspData"), rspJsonObj.getString("seqNO")
                        +""+ appSecretKey + randomKey));

                log.info("加密后报文："+rspJsonObj.toJSONString());
                return rspJsonObj;
            }else{
                log.error("rspData参数及head参数不能空");
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            log.error("调用加密方法异常");
        }
        return null;
    }

    /**
     * 发送post请求
     * @param msg
     * @param url
     * @return
     * @throws IOException
     */
    private static String doPost(String msg, String url) throws IOException {
        // Each call builds a new client and closes it through try-with-resources; the body is the
        // raw UTF-8 JSON, even though the header declares a form-encoded type.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(url);
            ByteArrayEntity bae = new ByteArrayEntity(msg.getBytes("UTF-8"));
            httpPost.setEntity(bae);
            httpPost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                byte[] bytes = EntityUtils.toByteArray(entity);
                return new String(bytes, "UTF-8");
            }
            // A response without an entity yields null instead of a string.
            return null;
        }
    }

    /*定时器方法，每59分钟更新一次token，已不使用，改由compareTokenTime()判断后更新*/
    @Deprecated
    private static void getTokenSchedule() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 更新token
                appAccessToken = getTLToken();
            }
        };
        ScheduledExecutorService service = Executors
                .newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(runnable, 0, 59, TimeUnit.MINUTES);
    }

    /*
    * 判断token时间是否在有效期内，在有效期外自动获取新的token
    * 同步锁保证并发获取token时互相等待
    * */
    private static synchronized boolean compareTokenTime() {
        // Being synchronized makes concurrent callers wait; after one thread refreshes, the others
        // see the new getTokenTime and return true without fetching. Example: with a token stored
        // at time T, a call at T + 3,540,001 ms exceeds INTERVALTIME (59 × 60 × 1000 = 3,540,000)
        // and refreshes.
        if(System.currentTimeMillis() - SecurityUtil.getTokenTime > INTERVALTIME){
            // Zero lets getTLToken store the new token, and after a failed fetch it makes the next
            // call retry.
            SecurityUtil.getTokenTime = 0L;
            //更新token
            if(getTLToken()== null) {
                return false;
            }
        }
        return true;
    }
}
