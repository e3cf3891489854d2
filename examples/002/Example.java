/*
 * Runs a merchant against the TL server set in tl.properties. It serves notifyUrl, where each
 * pushed notice is opened with SecurityUtil.decrypt and answered with an encrypted success reply.
 * It then calls init and prints whether a token was obtained, and makes two queryOrder calls. The
 * notify server starts first, because TLStandIn posts a notice inside each business call and waits
 * for the merchant's reply before it answers.
 */
package com.miderio.fcloud.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miderio.fcloud.utils.SecurityUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Scanner;

/**
 * 商户端示例（002：SM2/SM3/SM4）：接收并应答TL通知，初始化，调用两次业务接口。
 * 配置与TL替身共用stubs/002/tl.properties。
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        conf.load(Example.class.getResourceAsStream("/tl.properties"));

        //通知地址：解密TL通知，加密应答
        URL notifyUrl = new URL(conf.getProperty("notifyUrl"));
        // notifyUrl must carry an explicit port: without one, URL.getPort gives -1, and
        // InetSocketAddress rejects it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", notifyUrl.getPort()), 0);
        server.createContext(notifyUrl.getPath(), exchange -> {
            // The \A delimiter matches only at the start of input, so next() reads the whole body
            // as one token; an empty body throws.
            JSONObject notice = SecurityUtil.decrypt(JSON.parseObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()));
            System.out.println("notification opened: " + notice.get("reqData"));
            JSONObject reply = JSON.parseObject("{\"rspData\":{\"head\":{\"errorCode\":\"000000\",\"errorMsg\":\"received\"}}}");
            // The bytes are produced before sendResponseHeaders because the header needs their
            // exact length.
            byte[] out = SecurityUtil.encrypt(reply).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();

        // init needs both merchant keys and the TL public key here; its boolean result is printed
        // rather than checked, so the loop runs even if it was false.
        System.out.println("init: " + SecurityUtil.init("http://127.0.0.1:" + conf.getProperty("port") + "/", conf.getProperty("appID"),
                conf.getProperty("appSecretKey"), conf.getProperty("appPrivateKey"), conf.getProperty("appPublicKey"), conf.getProperty("tlPublicKey")));
        for (String data : new String[]{"{\"orderNo\":\"2001\",\"amount\":100}", "{\"orderNo\":\"2002\",\"amount\":250}"}) {
            JSONObject reqMsg = new JSONObject();
            reqMsg.put("reqData", JSON.parse(data));
            System.out.println("answer: " + SecurityUtil.toTLBuss(reqMsg, "queryOrder").get("rspData"));
        }
        // Closes the notify server at once after both answers have been printed.
        server.stop(0);
    }
}
