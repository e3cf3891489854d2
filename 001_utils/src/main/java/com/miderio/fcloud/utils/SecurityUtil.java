/*
 * Wraps calls to the TL HTTP service in a signed, encrypted envelope and unwraps the replies.
 * initToken stores the endpoint and key material in static fields. On its first call it fetches an
 * access token through getTLToken, and on later calls it fetches again once the stored token time
 * is over 50 minutes old. toTLBuss, decrypt and encrypt all read those fields, so initToken must
 * run before them. Each outgoing message gets a fresh random key, sent RSA-encrypted with the
 * private key, and that key, with seqNO and the app secret, feeds both the MD5 sign and the AES
 * key for the payload. Incoming messages reverse this with the TL public key and recheck the sign;
 * any failure is logged and yields null.
 */
package com.miderio.fcloud.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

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
 * TL加解密工具：
 * 【1】调用业务接口前，先调用initToken()初始化算法参数
 * 【2】调用toTLBuss()方法对业务请求报文进行加密
 * 【3】调用decrypt()方法对TL异步通知进行解密
 * 【4】调用encrypt()方法对交易响应报文进行加密
 **/
public class SecurityUtil {

    private static final Log log = LogFactory.getLog(SecurityUtil.class);

    //首次初始化标记
    private static volatile boolean INIT_TOKEN_FLAG = false;
    /**
     * Refresh threshold in minutes. initToken compares it with a derived minute count, where any
     * gap of a whole day or a whole hour is mapped to 100 so that it exceeds 50.
     */
    private static final long TL_REFRESH_TOKEN_TIME = 50;//超过50分钟刷新一次
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000; //每天毫秒数
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000; //每小时毫秒数
    private static final long MILLIS_PER_MINUTE = 60 * 1000; //每分钟毫秒数
    /**
     * Time of the last token fetch as a yyyyMMddHHmmss string. It stays null until the first
     * initToken sets it, and each later initToken parses it back to a Date.
     */
    private static volatile String tokenDayTime = null;
    //公共变量参数
    private static String TLHttpUrl = "";
    /**
     * These fields are set only by initToken and stay empty strings until it runs.
     */
    private static String appID = "";
    private static String appSecretKey = "";
    private static String RSAPrivateKey = "";
    private static String TLPublicKey = "";
    /**
     * Shared across threads. It is set by the first successful getTLToken or by initToken, and
     * toTLBuss reads it for each request.
     */
    private static volatile String appAccessToken = null;
    //日志中不输出token、数字信封密钥及报文原文
    private static final SimplePropertyPreFilter LOG_FILTER = new SimplePropertyPreFilter();

    static {
        // Keeps the token, the RSA-wrapped random key and the request and response payloads out of
        // any toJSONString call that is passed this filter.
        LOG_FILTER.getExcludes().addAll(Arrays.asList("appAccessToken", "rsaEncryptData", "reqData", "rspData"));
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private SecurityUtil() {
    }

    /**
     * 初始化方法
     */
    public static void initToken(String TLHttpUrl, String appID, String appSecretKey, String RSAPrivateKey, String TLPublicKey) {
        // The key material is overwritten on every call, even when no token fetch follows.
        SecurityUtil.TLHttpUrl = TLHttpUrl;
        SecurityUtil.appID = appID;
        SecurityUtil.appSecretKey = appSecretKey;
        SecurityUtil.RSAPrivateKey = RSAPrivateKey;
        SecurityUtil.TLPublicKey = TLPublicKey;
        Date nowDate = new Date();
        String nowDayTimeStr = null;
        try {
            // Sending the current time through the yyyyMMddHHmmss format drops milliseconds, so
            // both compared times have whole-second precision.
            nowDayTimeStr = ConfigDateUtils.formatDate(nowDate);
            // Double-checked locking: the volatile flag lets later calls skip the lock, and the
            // recheck inside stops two first callers from both fetching. The flag is set even if
            // getTLToken returns null; toTLBuss then fetches on demand, because appAccessToken is
            // still null.
            if (!INIT_TOKEN_FLAG) {
                synchronized (SecurityUtil.class) {
                    if (!INIT_TOKEN_FLAG) {
                        log.info("首次初始化！开始...");
                        tokenDayTime = nowDayTimeStr;//记录token生成时间
                        //调用获取token接口
                        appAccessToken = getTLToken();
                        INIT_TOKEN_FLAG = true;
                    }
                }
            } else {
                //每次调用前获取系统当前时间yyyyMMddHHmmss转成date时间格式
                Date sedNowTimeSendDate = ConfigDateUtils.parse(nowDayTimeStr);
                Date tokenDayTimeDate = ConfigDateUtils.parse(tokenDayTime);
                // Whole days between now and the token time. Integer division truncates, so a gap
                // of 23h59m gives 0.
                long compareTokenDayCount = (sedNowTimeSendDate.getTime() - tokenDayTimeDate.getTime()) / MILLIS_PER_DAY;
                long compareTokenFlagCount = 0;
                if (compareTokenDayCount > 0) {
                    compareTokenFlagCount = 100;
                } else {
                    // Hours left after whole days are removed. A gap of 1h10m gives 1 and forces a
                    // refresh, while 0h51m gives 0 and falls through to the minute count.
                    long compareTokenHourCount = (sedNowTimeSendDate.getTime() - tokenDayTimeDate.getTime()) % MILLIS_PER_DAY / MILLIS_PER_HOUR;
                    if (compareTokenHourCount >= 1) {
                        compareTokenFlagCount = 100;
                    } else if (compareTokenHourCount == 0) {
                        // Minutes in the sub-hour remainder. A 51m30s gap gives 51, which exceeds
                        // 50 and refreshes; 50m59s gives 50 and does not. A negative gap, such as
                        // after the clock moves back, gives zero or less and no refresh.
                        long compareTokenMinuteCount = (sedNowTimeSendDate.getTime() - tokenDayTimeDate.getTime()) % MILLIS_PER_DAY % MILLIS_PER_HOUR / MILLIS_PER_MINUTE;
                        compareTokenFlagCount = compareTokenMinuteCount;
                    }
                }
                if (compareTokenFlagCount > TL_REFRESH_TOKEN_TIME) {
                    synchronized (SecurityUtil.class) {
                        // Recomputed inside the lock against the current tokenDayTime. When
                        // several threads pass the first test, only the first refreshes; the
                        // others see its updated time, get a small gap and skip.
                        Date tokenDayTimeDates = ConfigDateUtils.parse(tokenDayTime);
                        long compareTokenDayCounts = (sedNowTimeSendDate.getTime() - tokenDayTimeDates.getTime()) / MILLIS_PER_DAY;
                        long compareTokenFlagCounts = 0;
                        if (compareTokenDayCounts > 0) {
                            compareTokenFlagCounts = 100;
                        } else {
                            long compareTokenHourCounts = (sedNowTimeSendDate.getTime() - tokenDayTimeDates.getTime()) % MILLIS_PER_DAY / MILLIS_PER_HOUR;
                            if (compareTokenHourCounts >= 1) {
                                compareTokenFlagCounts = 100;
                            } else if (compareTokenHourCounts == 0) {
                                long compareTokenMinuteCounts = (sedNowTimeSendDate.getTime() - tokenDayTimeDates.getTime()) % MILLIS_PER_DAY % MILLIS_PER_HOUR / MILLIS_PER_MINUTE;
                                compareTokenFlagCounts = compareTokenMinuteCounts;
                            }
                        }
                        if (compareTokenFlagCounts > TL_REFRESH_TOKEN_TIME) {
                            log.info("重新初始化！开始...");
                            //调用获取token接口
                            appAccessToken = getTLToken();
                            // Unlike first init, the time is recorded after the fetch, and it is
                            // recorded whether or not the fetch returned a token.
                            tokenDayTime = nowDayTimeStr;//记录token生成时间
                        }
                    }
                }
            }
        } catch (ParseException e) {
            // A ParseException only stops the token bookkeeping; the key fields assigned above are
            // already stored.
            log.info("token初始化方法调用失败" + e);
            e.printStackTrace();
        }
    }

    //获取初始化公共参数方法
    public static String getTLHttpUrl() {
        return TLHttpUrl;
    }

    public static String getAppID() {
        return appID;
    }

    public static String getAppSecretKey() {
        return appSecretKey;
    }

    public static String getRSAPrivateKey() {
        return RSAPrivateKey;
    }

    public static String getTLPublicKey() {
        return TLPublicKey;
    }

    /**
     * Returns null until a token has been fetched.
     */
    public static String getAppAccessToken() {
        return appAccessToken;
    }

    /**
     * 调用业务接口
     *
     * @param reqMsg    请求报文
     * @param serviceId 服务名
     */
    public static JSONObject toTLBuss(JSONObject reqMsg, String serviceId) {
        try {
            //初始化报文头
            if (!reqMsg.containsKey("reqData")) {
                log.error("reqData业务参数不能空");
                return null;
            }
            //appAccessToken有值，表示已预先加载token，无值表示未获取token
            if (appAccessToken == null) {
                // getTLToken writes the token into appAccessToken only when that field is null,
                // which holds in this branch.
                if (getTLToken() == null) {
                    log.error("获取token接口异常");
                    return null;
                }
            }
            reqMsg.put("appID", appID);
            // seqNO is taken from the clock for each request. It is sent in clear and also goes
            // into both the sign and the AES key.
            reqMsg.put("seqNO", new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date()));
            reqMsg.put("signMethod", "MD5");
            reqMsg.put("encryptMethod", "AES");
            reqMsg.put("appAccessToken", appAccessToken);
            //请求TL
            log.info("调用服务：" + serviceId);
            log.info("原请求报文：" + JSON.toJSONString(reqMsg, LOG_FILTER));
            // A fresh random key for each request: the MD5 of a random UUID, sent only in
            // RSA-encrypted form under rsaEncryptData.
            String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
            reqMsg.put("rsaEncryptData", RSAUtil.encryptByPrivateKey(randomKey, RSAPrivateKey));
            // The sign covers the plaintext reqData. The order matters, because the next line
            // replaces reqData with ciphertext.
            reqMsg.put("sign", MD5Util.md5_(reqMsg.getString("reqData") + reqMsg.getString("seqNO") + appSecretKey + randomKey));
            // The AES key material is seqNO + token + app secret + random key; the token appears
            // here but not in the sign.
            reqMsg.put("reqData", AESUtil.encrypt(reqMsg.getString("reqData"), reqMsg.getString("seqNO") + reqMsg.getString("appAccessToken") + appSecretKey + randomKey));

            log.info("TL请求报文：" + JSON.toJSONString(reqMsg, LOG_FILTER));
            // The service id is appended directly to the base URL, so TLHttpUrl must already end
            // with whatever separator the path needs.
            String rspMsg = doPost(reqMsg.toJSONString(), TLHttpUrl + serviceId);
            log.info("TL响应报文：" + rspMsg);
            //解密响应信息
            JSONObject rspJsonObj = JSON.parseObject(rspMsg);
            if (rspJsonObj.containsKey("rspData")) {
                // The reply's random key is opened with the TL public key and written back in
                // clear. It is then combined with the reply's own seqNO and the request's token to
                // rebuild the AES key.
                String rsaKey = RSAUtil.decryptByPublicKey(rspJsonObj.getString("rsaEncryptData"), TLPublicKey);
                rspJsonObj.put("rsaEncryptData", rsaKey);
                String rspData = AESUtil.decrypt(rspJsonObj.getString("rspData"), rspJsonObj.getString("seqNO") + reqMsg.getString("appAccessToken") + appSecretKey + rsaKey);
                // The MD5 is recomputed over the decrypted text. On a mismatch the whole reply is
                // dropped and null is returned.
                if (MD5Util.md5_(rspData + rspJsonObj.getString("seqNO") + appSecretKey + rsaKey).equals(rspJsonObj.getString("sign"))) {
                    rspJsonObj.put("rspData", JSONObject.parse(rspData));
                    log.info("解密后报文：" + JSON.toJSONString(rspJsonObj, LOG_FILTER));
                } else {
                    log.info("报文一致性校验失败");
                    return null;
                }
                return rspJsonObj;
            } else {
                // Without rspData, the reply is returned undecrypted, so callers get the server's
                // plain error fields instead of null.
                log.info("交易异常");
            }
            return rspJsonObj;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("调用业务接口异常");
        }
        return null;
    }

    /**
     * 获取token
     */
    public static String getTLToken() {
        try {
            //初始化报文头
            JSONObject reqMsg = new JSONObject();//新建报文头
            // seqNO also seeds the random field, and that value is signed in place of a business
            // payload.
            String seqNO = new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date());
            reqMsg.put("appID", appID);
            reqMsg.put("seqNO", seqNO);
            reqMsg.put("random", MD5Util.md5_(seqNO));
            //请求TL
            log.info("调用服务：approveDev");
            String randomKey = MD5Util.md5_(UUID.randomUUID().toString());//随机串密钥
            reqMsg.put("rsaEncryptData", RSAUtil.encryptByPrivateKey(randomKey, RSAPrivateKey));//AES加密秘钥
            reqMsg.put("sign", MD5Util.md5_(reqMsg.getString("random") + reqMsg.getString("seqNO") + appSecretKey + randomKey));
            log.info("TL请求报文：" + reqMsg.toJSONString());
            // approveDev is the token endpoint. Unlike in toTLBuss, the request carries no
            // encrypted payload and no token.
            String rspMsg = doPost(reqMsg.toJSONString(), TLHttpUrl + "approveDev");
            log.info("TL响应报文：" + rspMsg);
            //解密响应信息
            JSONObject rspJsonObj = JSON.parseObject(rspMsg);
            String token = "";
            // 000000 marks success. A missing errorCode makes this equals call throw, which ends
            // in the catch.
            if (rspJsonObj.getString("errorCode").equals("000000")) {
                // On success, the token itself comes back RSA-encrypted under rsaEncryptData.
                token = RSAUtil.decryptByPublicKey(rspJsonObj.getString("rsaEncryptData"), TLPublicKey);
                // The reply sign puts the token before the app secret, an order unlike the request
                // sign.
                if (MD5Util.md5_(rspJsonObj.getString("random") + rspJsonObj.getString("seqNO") + token + appSecretKey).equals(rspJsonObj.getString("sign"))) {
                    log.info("获得Token");
                    //token成员变量为空时保存token值
                    if (appAccessToken == null) {
                        appAccessToken = token;
                    }
                    rspJsonObj.put("appAccessToken", token);
                } else {
                    log.info("报文一致性校验失败");
                    return null;
                }
            } else {
                log.info("交易异常");
                return null;
            }
            return token;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("调用获取token接口异常");
        }
        return null;
    }

    /**
     * TL异步通知及交易通知解密
     *
     * @param reqJsonObj 待解密报文
     */
    public static JSONObject decrypt(JSONObject reqJsonObj) {
        try {
            log.info("待解密报文：" + JSON.toJSONString(reqJsonObj, LOG_FILTER));
            //校验appID
            if (!reqJsonObj.getString("appID").equals(appID)) {
                log.error("报文有误，appID参数不一致");
                return null;
            } else {
                if (reqJsonObj.containsKey("reqData")) {
                    // Same scheme as the reply path in toTLBuss, except that the token comes from
                    // the incoming message, not the stored field.
                    String rsaKey = RSAUtil.decryptByPublicKey(reqJsonObj.getString("rsaEncryptData"), TLPublicKey);
                    reqJsonObj.put("rsaEncryptData", rsaKey);
                    String reqData = AESUtil.decrypt(reqJsonObj.getString("reqData"), reqJsonObj.getString("seqNO") + reqJsonObj.getString("appAccessToken") + appSecretKey + rsaKey);
                    if (MD5Util.md5_(reqData + reqJsonObj.getString("seqNO") + appSecretKey + rsaKey).equals(reqJsonObj.getString("sign"))) {
                        // reqData is replaced by the parsed JSON, so callers read it as an object,
                        // not a string.
                        reqJsonObj.put("reqData", JSONObject.parse(reqData));
                        log.info("解密后报文：" + JSON.toJSONString(reqJsonObj, LOG_FILTER));
                        return reqJsonObj;
                    } else {
                        log.info("报文一致性校验失败");
                        return null;
                    }
                } else {
                    log.info("报文缺少reqData,交易异常");
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("调用解密方法异常");
        }
        return null;
    }

    /**
     * TL异步通知及交易通知加密
     *
     * @param rspJsonObj 待加密报文
     */
    public static JSONObject encrypt(JSONObject rspJsonObj) {
        try {
            //初始化反馈报文头
            if (!(rspJsonObj.containsKey("rspData") && rspJsonObj.getJSONObject("rspData").containsKey("head"))) {
                log.error("rspData参数及head参数不能空");
                return null;
            } else {

                String errorCode = rspJsonObj.getJSONObject("rspData").getJSONObject("head").getString("errorCode");
                // errorCode and errorMsg are copied to the top level, which stays in clear after
                // rspData is encrypted.
                if (errorCode == null) {
                    log.error("errorCode参数不能空");
                    return null;
                } else {
                    rspJsonObj.put("appID", appID);
                    rspJsonObj.put("seqNO", new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date()));
                    rspJsonObj.put("signMethod", "MD5");
                    rspJsonObj.put("encryptMethod", "AES");
                    rspJsonObj.put("appAccessToken", "");//填空即可
                    rspJsonObj.put("errorCode", errorCode);//应答码
                    rspJsonObj.put("errorMsg", rspJsonObj.getJSONObject("rspData").getJSONObject("head").getString("errorMsg"));//应答信息
                    log.info("待加密报文：" + JSON.toJSONString(rspJsonObj, LOG_FILTER));
                    String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
                    rspJsonObj.put("rsaEncryptData", RSAUtil.encryptByPrivateKey(randomKey, RSAPrivateKey));
                    // rspData is turned into its string form for the sign, and the next line
                    // encrypts that same string form.
                    rspJsonObj.put("sign", MD5Util.md5_(rspJsonObj.getString("rspData") + rspJsonObj.getString("seqNO") + appSecretKey + randomKey));
                    // Here the AES key is seqNO + app secret + random key with no token, which
                    // matches the empty appAccessToken sent.
                    rspJsonObj.put("rspData", AESUtil.encrypt(rspJsonObj.getString("rspData"), rspJsonObj.getString("seqNO") + appSecretKey + randomKey));
                    log.info("加密后报文：" + rspJsonObj.toJSONString());
                    return rspJsonObj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("调用加密方法异常");
        }
        return null;
    }

    /**
     * 请求TL服务的具体方法
     *
     * @param msg 请求报文
     * @param url 请求url
     * @return String TL返回的应答报文
     * @throws IOException
     */
    private static String doPost(String msg, String url) throws IOException {
        // A new client is built for each call and closed by try-with-resources whether the body
        // returns or throws. IOExceptions reach the callers' catch blocks.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(url);

            //设置消息体
            ByteArrayEntity bae = new ByteArrayEntity(msg.getBytes("UTF-8"));
            httpPost.setEntity(bae);
            //设置消息头
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            //发起请求
            HttpResponse response = httpClient.execute(httpPost);

            // A response without an entity returns null, which makes the caller's later parsing
            // steps throw into its catch.
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                //按指定编码转换结果实体为String类型
                byte[] bytes = EntityUtils.toByteArray(entity);
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(bytes, "UTF-8");
            }
            return null;
        }
    }
}
