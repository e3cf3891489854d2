package com.miderio.fcloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SecurityUtil (001) against the TL stand-in on a free loopback port. */
public class SecurityUtilTest {

    private static Properties conf;
    private static TLStandIn tl;

    @BeforeClass
    public static void startStandIn() throws Exception {
        conf = TLStandIn.settings();
        // With an empty notifyUrl, TLStandIn skips pushing a notification during each business
        // call, so no merchant server is needed here.
        conf.setProperty("notifyUrl", "");
        // Port 0 lets the system choose a free port; initToken reads the real port back from the
        // server address.
        tl = new TLStandIn(conf, 0);
    }

    @AfterClass
    public static void stopStandIn() {
        tl.server.stop(0);
    }

    private static void initToken(String appSecretKey) {
        // The base URL ends with a slash. appSecretKey is a parameter so that a test can
        // initialise with a secret that TLStandIn refuses.
        SecurityUtil.initToken("http://127.0.0.1:" + tl.server.getAddress().getPort() + "/", conf.getProperty("appID"),
                appSecretKey, conf.getProperty("appPrivateKey"), conf.getProperty("tlPublicKey"));
    }

    @Test
    public void initTokenKeepsTheTokenFor50MinutesThenRenewsIt() throws Exception {
        initToken(conf.getProperty("appSecretKey"));
        String token = SecurityUtil.getAppAccessToken();
        assertTrue(tl.tokens.contains(token));
        // A second initToken inside the window keeps the token already held instead of fetching
        // another.
        initToken(conf.getProperty("appSecretKey"));
        assertEquals(token, SecurityUtil.getAppAccessToken());

        // The test depends on SecurityUtil keeping the fetch time in a private static string field
        // named tokenDayTime, in the form ConfigDateUtils.formatDate writes. Setting it 51 minutes
        // back makes the token older than 50 minutes, so the next initToken must renew it.
        Field tokenDayTime = SecurityUtil.class.getDeclaredField("tokenDayTime");
        tokenDayTime.setAccessible(true);
        tokenDayTime.set(null, ConfigDateUtils.formatDate(new Date(System.currentTimeMillis() - 51 * 60 * 1000)));
        initToken(conf.getProperty("appSecretKey"));
        assertNotEquals(token, SecurityUtil.getAppAccessToken());
        assertTrue(tl.tokens.contains(SecurityUtil.getAppAccessToken()));
    }

    @Test
    public void getTLTokenGetsAFreshTokenAndNullWhenRefused() {
        initToken(conf.getProperty("appSecretKey"));
        String token = SecurityUtil.getTLToken();
        assertTrue(tl.tokens.contains(token));
        // getTLToken returns a token that TLStandIn issued, different from the one
        // getAppAccessToken still returns.
        assertNotEquals(token, SecurityUtil.getAppAccessToken());

        // TLStandIn checks the request sign against its own appSecretKey and answers error code
        // 000001 on a mismatch. The test expects that to come back as null.
        initToken("another secret");
        try {
            assertNull(SecurityUtil.getTLToken());
        } finally {
            // Restoring the right secret in finally means a failed assertion cannot leave the
            // other tests with a refused configuration.
            initToken(conf.getProperty("appSecretKey"));
        }
    }

    @Test
    public void toTLBussReturnsTheOpenedAnswerUnloggedAndNullWithoutReqData() {
        initToken(conf.getProperty("appSecretKey"));
        JSONObject reqMsg = new JSONObject();
        reqMsg.put("reqData", JSON.parseObject("{\"orderNo\":\"1001\"}"));
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(logged, new SimpleFormatter());
        // Only records sent to the java.util.logging logger named after SecurityUtil are captured.
        Logger.getLogger(SecurityUtil.class.getName()).addHandler(handler);
        JSONObject rsp = SecurityUtil.toTLBuss(reqMsg, "queryOrder");
        Logger.getLogger(SecurityUtil.class.getName()).removeHandler(handler);
        // StreamHandler buffers its output. Without flush, the captured text could be empty, and
        // the assertion that nothing leaked would pass without checking anything.
        handler.flush();
        assertEquals("000000", rsp.getJSONObject("rspData").getJSONObject("head").getString("errorCode"));
        // TLStandIn echoes the opened reqData back as rspData.body. Getting orderNo 1001 back
        // shows the request was sealed and the answer opened with matching keys.
        assertEquals("1001", rsp.getJSONObject("rspData").getJSONObject("body").getString("orderNo"));
        assertFalse(logged.toString().contains(SecurityUtil.getAppAccessToken()) || logged.toString().contains("orderNo"));

        assertNull(SecurityUtil.toTLBuss(new JSONObject(), "queryOrder"));
    }

    @Test
    public void decryptOpensANoticeAndRefusesAnotherAppIDABrokenSignOrNoReqData() throws Exception {
        initToken(conf.getProperty("appSecretKey"));
        JSONObject notice = tl.notice("{\"orderNo\":\"1002\"}", SecurityUtil.getAppAccessToken());
        // clone copies the top-level map, so each altered copy leaves notice intact.
        JSONObject otherApp = (JSONObject) notice.clone();
        otherApp.put("appID", "another app");
        JSONObject brokenSign = (JSONObject) notice.clone();
        brokenSign.put("sign", "0");
        JSONObject noReqData = (JSONObject) notice.clone();
        noReqData.remove("reqData");

        assertEquals("1002", SecurityUtil.decrypt(notice).getJSONObject("reqData").getString("orderNo"));
        assertNull(SecurityUtil.decrypt(otherApp));
        assertNull(SecurityUtil.decrypt(brokenSign));
        assertNull(SecurityUtil.decrypt(noReqData));
    }

    @Test
    public void encryptSealsAReplyTLOpensAndNullWithoutHeadOrErrorCode() throws Exception {
        initToken(conf.getProperty("appSecretKey"));
        JSONObject reply = JSON.parseObject("{\"rspData\":{\"head\":{\"errorCode\":\"000000\",\"errorMsg\":\"received\"}}}");
        // TLStandIn.openReply opens the reply with the reply's own appAccessToken, so the output
        // of encrypt must carry that field.
        assertEquals("received", JSON.parseObject(tl.openReply(SecurityUtil.encrypt(reply))).getJSONObject("head").getString("errorMsg"));

        // A reply with no head, or a head with no errorCode, gives null.
        assertNull(SecurityUtil.encrypt(JSON.parseObject("{\"rspData\":{}}")));
        assertNull(SecurityUtil.encrypt(JSON.parseObject("{\"rspData\":{\"head\":{\"errorMsg\":\"received\"}}}")));
    }
}
