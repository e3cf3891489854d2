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
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SecurityUtil (002) against the TL stand-in on a free loopback port. */
public class SecurityUtilTest {

    private static Properties conf;
    private static TLStandIn tl;

    @BeforeClass
    public static void startStandIn() throws Exception {
        conf = TLStandIn.settings();
        // With an empty notifyUrl, TLStandIn skips pushing a notification during each business
        // call, so no merchant server is needed here.
        conf.setProperty("notifyUrl", "");
        // Port 0 lets the system choose a free port; init reads the real port back from the server
        // address.
        tl = new TLStandIn(conf, 0);
    }

    @AfterClass
    public static void stopStandIn() {
        tl.server.stop(0);
    }

    private static boolean init(String appSecretKey) {
        // This init also takes appPublicKey, and it returns whether a token was obtained.
        return SecurityUtil.init("http://127.0.0.1:" + tl.server.getAddress().getPort() + "/", conf.getProperty("appID"), appSecretKey,
                conf.getProperty("appPrivateKey"), conf.getProperty("appPublicKey"), conf.getProperty("tlPublicKey"));
    }

    /**
     * The tests depend on SecurityUtil having private static fields named appAccessToken and
     * getTokenTime. Renaming them breaks these tests at run time, not at compile time.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = SecurityUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static JSONObject toTLBuss(String orderNo) {
        JSONObject reqMsg = new JSONObject();
        reqMsg.put("reqData", JSON.parseObject("{\"orderNo\":\"" + orderNo + "\"}"));
        // TLStandIn treats any path not ending in /approveDev as a business call, so queryOrder
        // needs no handler of its own.
        return SecurityUtil.toTLBuss(reqMsg, "queryOrder");
    }

    @Test
    public void initGetsATokenAndFalseWhenRefused() throws Exception {
        // A null token and a fetch time of 0 (the epoch) leave init nothing to reuse, so it has to
        // ask TLStandIn.
        setStatic("appAccessToken", null);
        setStatic("getTokenTime", 0L);
        // TLStandIn answers 000001 when the sign does not match its appSecretKey, and init reports
        // that as false.
        assertFalse(init("another secret"));
        assertTrue(init(conf.getProperty("appSecretKey")));
        assertTrue(tl.tokens.contains(SecurityUtil.getAppAccessToken()));
    }

    @Test
    public void getTLTokenGetsAFreshTokenAndKeepsTheHeldOne() {
        init(conf.getProperty("appSecretKey"));
        String token = SecurityUtil.getTLToken();
        assertTrue(tl.tokens.contains(token));
        assertNotEquals(token, SecurityUtil.getAppAccessToken());
    }

    @Test
    public void toTLBussReturnsTheOpenedAnswerUnloggedAndNullWithoutReqDataOrForABrokenSign() throws Exception {
        init(conf.getProperty("appSecretKey"));
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(logged, new SimpleFormatter());
        Logger.getLogger(SecurityUtil.class.getName()).addHandler(handler);
        JSONObject rsp = toTLBuss("2001");
        Logger.getLogger(SecurityUtil.class.getName()).removeHandler(handler);
        // StreamHandler buffers its output; without this flush, the captured text could be empty
        // and the assertion below would check nothing.
        handler.flush();
        assertEquals("000000", rsp.getJSONObject("rspData").getJSONObject("head").getString("errorCode"));
        // TLStandIn echoes the opened reqData back as rspData.body, so orderNo 2001 coming back
        // shows both directions used matching keys.
        assertEquals("2001", rsp.getJSONObject("rspData").getJSONObject("body").getString("orderNo"));
        assertFalse(logged.toString().contains(SecurityUtil.getAppAccessToken()) || logged.toString().contains("orderNo"));

        assertNull(SecurityUtil.toTLBuss(new JSONObject(), "queryOrder"));

        // This is a properly sealed rspData with only its sign replaced by 0. It checks that
        // toTLBuss refuses an answer whose sign does not match.
        JSONObject forged = tl.seal("rspData", "{}", SecurityUtil.getAppAccessToken());
        forged.put("sign", "0");
        byte[] out = forged.toJSONString().getBytes(StandardCharsets.UTF_8);
        // HttpServer sends a request to the longest matching context path, so /forgedAnswer takes
        // precedence over TLStandIn's root context.
        tl.server.createContext("/forgedAnswer", exchange -> {
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        JSONObject reqMsg = new JSONObject();
        // reqData is present but empty, so the null here comes from the answer, not from the
        // missing-reqData case above.
        reqMsg.put("reqData", new JSONObject());
        assertNull(SecurityUtil.toTLBuss(reqMsg, "forgedAnswer"));
    }

    @Test
    public void toTLBussRenewsTheTokenAfter000008OrAfter59Minutes() throws Exception {
        init(conf.getProperty("appSecretKey"));
        String token = SecurityUtil.getAppAccessToken();
        // Clearing tokens makes TLStandIn answer 000008 (appAccessToken invalid) for the token
        // SecurityUtil holds.
        tl.tokens.clear();
        assertEquals("000008", toTLBuss("2002").getString("errorCode"));
        // The next call succeeds with a new token, which shows that a 000008 answer makes
        // SecurityUtil renew its token.
        assertEquals("2003", toTLBuss("2003").getJSONObject("rspData").getJSONObject("body").getString("orderNo"));
        assertNotEquals(token, SecurityUtil.getAppAccessToken());

        token = SecurityUtil.getAppAccessToken();
        // 60 minutes back (3,600,000 ms) is past the 59-minute limit in the test name, so this
        // call must renew the token before it posts.
        setStatic("getTokenTime", System.currentTimeMillis() - 60 * 60 * 1000L);
        assertEquals("2004", toTLBuss("2004").getJSONObject("rspData").getJSONObject("body").getString("orderNo"));
        assertNotEquals(token, SecurityUtil.getAppAccessToken());
    }

    @Test
    public void decryptOpensANoticeAndRefusesAnotherAppIDABrokenSignOrNoReqData() throws Exception {
        init(conf.getProperty("appSecretKey"));
        JSONObject notice = tl.notice("{\"orderNo\":\"2005\"}", SecurityUtil.getAppAccessToken());
        JSONObject otherApp = (JSONObject) notice.clone();
        otherApp.put("appID", "another app");
        JSONObject brokenSign = (JSONObject) notice.clone();
        brokenSign.put("sign", "0");
        JSONObject otherSm2Sign = (JSONObject) notice.clone();
        // Each sealed message gets its own random key, and sm2Sign signs that key. A signature
        // taken from another notice therefore fails verification here.
        otherSm2Sign.put("sm2Sign", tl.notice("{}", SecurityUtil.getAppAccessToken()).getString("sm2Sign"));
        JSONObject noReqData = (JSONObject) notice.clone();
        noReqData.remove("reqData");

        assertEquals("2005", SecurityUtil.decrypt(notice).getJSONObject("reqData").getString("orderNo"));
        assertNull(SecurityUtil.decrypt(otherApp));
        assertNull(SecurityUtil.decrypt(brokenSign));
        assertNull(SecurityUtil.decrypt(otherSm2Sign));
        assertNull(SecurityUtil.decrypt(noReqData));
    }

    @Test
    public void encryptSealsAReplyTLOpensAndNullWithoutHeadOrErrorCode() throws Exception {
        init(conf.getProperty("appSecretKey"));
        JSONObject reply = JSON.parseObject("{\"rspData\":{\"head\":{\"errorCode\":\"000000\",\"errorMsg\":\"received\"}}}");
        // openReply opens the reply with the reply's own appAccessToken, so the output of encrypt
        // must carry that field along with the sealed rspData.
        assertEquals("received", JSON.parseObject(tl.openReply(SecurityUtil.encrypt(reply))).getJSONObject("head").getString("errorMsg"));

        // A reply with no head, or a head with no errorCode, gives null.
        assertNull(SecurityUtil.encrypt(JSON.parseObject("{\"rspData\":{}}")));
        assertNull(SecurityUtil.encrypt(JSON.parseObject("{\"rspData\":{\"head\":{\"errorMsg\":\"received\"}}}")));
    }
}
