// Stand-in for the two outside hosts the app calls, served by one JDK HTTP server on 127.0.0.1:
//  - the cloud functions (CloudFunctionClient): POST /get_image_key, /get_time_limit,
//    /claim_anon_rewards, /get_android_key. Each request's SHA256withRSA signature is checked
//    (401 INVALID_SIGNATURE when it fails);
//  - the PC-unlock backend (PcUnlockManager): POST /api/create-order, GET /api/query-order.
// start() points the app at it through the settings lab.cloud.url and lab.backend.url.
// /get_image_key hands out the free-tier asset key (stubs/host/asset-keys.properties, "free"),
// RSA-encrypted to the request's publicKey. As a billing and licence stand-in it answers unpaid:
// no time limit, 0 claimed minutes, orders stay NOTPAY, /get_android_key always refuses (it holds
// no key-server signing key). Only a test's own call (markPaid, grantTimeLimit) makes it answer paid.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class LabServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final String freeKey;
    /** out_trade_no -> trade_state */
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    /** accountId -> end of the paid time (epoch ms) */
    private final Map<String, Long> timeLimits = new ConcurrentHashMap<>();

    private LabServer(String freeKey) throws IOException {
        this.freeKey = freeKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String path : new String[]{"/get_image_key", "/get_time_limit", "/claim_anon_rewards", "/get_android_key"}) {
            http.createContext(path, ex -> cloudFunction(ex, path));
        }
        http.createContext("/api/create-order", this::createOrder);
        http.createContext("/api/query-order", this::queryOrder);
    }

    /** Starts on an ephemeral port and points the app's cloud and backend bases at it. */
    public static LabServer start() throws IOException {
        Properties keys = new Properties();
        try (InputStream in = new FileInputStream(new File("stubs/host/asset-keys.properties"))) {
            keys.load(in);
        }
        LabServer server = new LabServer(keys.getProperty("free"));
        server.http.start();
        System.setProperty("lab.cloud.url", server.baseUrl());
        System.setProperty("lab.backend.url", server.baseUrl());
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("lab.cloud.url");
        System.clearProperty("lab.backend.url");
    }

    /** Test hook: the order is paid. */
    public void markPaid(String orderNo) {
        orders.replace(orderNo, "SUCCESS");
    }

    /** Test hook: the account has paid time until expireAtMs. */
    public void grantTimeLimit(String accountId, long expireAtMs) {
        timeLimits.put(accountId, expireAtMs);
    }

    // ── cloud functions ──

    private void cloudFunction(HttpExchange ex, String path) throws IOException {
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!signatureValid(req)) {
            reply(ex, 401, Map.of("code", "INVALID_SIGNATURE", "message", "signature verification failed"));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        switch (path) {
            case "/get_image_key":
                data.put("encryptedKey", encryptTo(req.get("publicKey").getAsString(), freeKey));
                break;
            case "/get_time_limit": {
                Long until = timeLimits.get(req.get("accountId").getAsString());
                if (until == null) {
                    reply(ex, 200, Map.of("code", "NO_ENTITLEMENT", "message", "no paid time for this account"));
                    return;
                }
                data.put("encryptedTimeLimit", encryptTo(req.get("publicKey").getAsString(), String.valueOf(until)));
                data.put("allowedCategoryCount", 13);
                break;
            }
            case "/claim_anon_rewards":
                data.put("claimedMinutes", 0);
                break;
            default: { // /get_android_key
                String state = orders.get(req.get("out_trade_no").getAsString());
                reply(ex, 200, Map.of("code", "SUCCESS".equals(state) ? "KEY_UNAVAILABLE" : "ORDER_NOT_PAID",
                        "message", "no key is issued here"));
                return;
            }
        }
        reply(ex, 200, Map.of("code", "SUCCESS", "data", data));
    }

    /** SHA256withRSA over the sorted "k=v&..." of every field but signature, with signPublicKey. */
    private static boolean signatureValid(JsonObject req) {
        try {
            TreeMap<String, String> fields = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : req.entrySet()) {
                if (!e.getKey().equals("signature") && !e.getValue().isJsonNull()) fields.put(e.getKey(), e.getValue().getAsString());
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey(req.get("signPublicKey").getAsString()));
            sig.update(sb.toString().getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(req.get("signature").getAsString()));
        } catch (Exception e) {
            return false;
        }
    }

    private static PublicKey publicKey(String base64Der) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Der)));
    }

    /** Base64 of RSA/ECB/PKCS1 encryption of text to the given public key. */
    private static String encryptTo(String base64Der, String text) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(base64Der));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ── PC-unlock backend ──

    private void createOrder(HttpExchange ex) throws IOException {
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement orderNo = req.get("out_trade_no");
        if (orderNo == null || req.get("accountId") == null || !"pc_unlock_365".equals(req.has("product_id") ? req.get("product_id").getAsString() : null)) {
            reply(ex, 400, Map.of("code", "FAIL", "message", "缺少订单参数"));
            return;
        }
        if (orders.putIfAbsent(orderNo.getAsString(), "NOTPAY") != null) {
            reply(ex, 200, Map.of("code", "FAIL", "message", "订单号重复"));
            return;
        }
        reply(ex, 200, Map.of("code", "SUCCESS", "data", Map.of("code_url", "weixin://wxpay/bizpayurl?pr=" + orderNo.getAsString())));
    }

    private void queryOrder(HttpExchange ex) throws IOException {
        String orderNo = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("out_trade_no")) {
                orderNo = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        String state = orderNo == null ? null : orders.get(orderNo);
        if (state == null) {
            reply(ex, 200, Map.of("code", "ORDER_NOT_EXIST", "message", "订单不存在"));
            return;
        }
        reply(ex, 200, Map.of("code", "SUCCESS", "data", Map.of("trade_state", state)));
    }

    private static void reply(HttpExchange ex, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
