// Stand-in of the TL open platform, the part both parts share (HTTP, tokens, notifications): not TL itself, for the tests and the examples.
package com.miderio.fcloud.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * TL平台替身：在127.0.0.1上签发token（approveDev），校验并应答业务请求，配置了notifyUrl时向商户推送通知。
 * 各部分的子类按其算法实现approveDev、seal、open；配置见子类同目录下的tl.properties。
 */
abstract class TLStandInBase {

    final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    final HttpServer server;
    final String appID;
    final String secret;
    final String appPublicKey;
    final String tlPrivateKey;
    private final String notifyUrl;

    static Properties settings() throws IOException {
        Properties conf = new Properties();
        conf.load(TLStandInBase.class.getResourceAsStream("/tl.properties"));
        return conf;
    }

    TLStandInBase(Properties conf, int port) throws IOException {
        appID = conf.getProperty("appID");
        secret = conf.getProperty("appSecretKey");
        appPublicKey = conf.getProperty("appPublicKey");
        tlPrivateKey = conf.getProperty("tlPrivateKey");
        notifyUrl = conf.getProperty("notifyUrl", "");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** 校验approveDev请求，签发token */
    abstract JSONObject approveDev(JSONObject req) throws Exception;

    /** 以新seqNO和随机密钥加密data放入field，附数字信封和签名 */
    abstract JSONObject seal(String field, String data, String token) throws Exception;

    /** 打开数字信封，解密field并校验签名，返回原文 */
    abstract String open(JSONObject msg, String field, String token) throws Exception;

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject rsp;
        try {
            JSONObject req = JSON.parseObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            rsp = exchange.getRequestURI().getPath().endsWith("/approveDev") ? approveDev(req) : business(req);
        } catch (Exception e) {
            rsp = answer("000001", "报文校验失败：" + e.getMessage());
        }
        byte[] out = rsp.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject business(JSONObject req) throws Exception {
        String token = req.getString("appAccessToken");
        if (!tokens.contains(token)) {
            return answer("000008", "appAccessToken无效");
        }
        String data = open(req, "reqData", token);
        if (!notifyUrl.isEmpty()) {
            notifyMerchant(data, token);
        }
        JSONObject rspData = new JSONObject();
        rspData.put("head", answer("000000", "成功"));
        rspData.put("body", JSON.parse(data));
        JSONObject rsp = seal("rspData", rspData.toJSONString(), token);
        rsp.putAll(answer("000000", "成功"));
        return rsp;
    }

    /** 向商户推送通知，打开并打印商户的应答 */
    private void notifyMerchant(String data, String token) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(notifyUrl);
            post.setEntity(new StringEntity(notice(data, token).toJSONString(), StandardCharsets.UTF_8));
            String reply = EntityUtils.toString(client.execute(post).getEntity(), StandardCharsets.UTF_8);
            System.out.println("TL stand-in: merchant's reply opened: " + openReply(JSON.parseObject(reply)));
        } catch (Exception e) {
            System.out.println("TL stand-in: notification failed: " + e);
        }
    }

    /** 签发一个新的随机token并记住它 */
    String issueToken() throws Exception {
        String token = MD5Util.md5_(UUID.randomUUID().toString());
        tokens.add(token);
        return token;
    }

    /** TL通知报文，SecurityUtil.decrypt打开 */
    JSONObject notice(String data, String token) throws Exception {
        JSONObject notice = seal("reqData", data, token);
        notice.put("appAccessToken", token);
        return notice;
    }

    /** 打开SecurityUtil.encrypt加密的商户应答，返回rspData原文 */
    String openReply(JSONObject reply) throws Exception {
        return open(reply, "rspData", reply.getString("appAccessToken"));
    }

    JSONObject message() {
        JSONObject msg = new JSONObject();
        msg.put("appID", appID);
        msg.put("seqNO", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        return msg;
    }

    static JSONObject answer(String errorCode, String errorMsg) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        return answer;
    }

    static void check(boolean ok, String errorMsg) {
        if (!ok) {
            throw new IllegalArgumentException(errorMsg);
        }
    }
}
