package com.zalmevik.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Stand-in for the game platform server: pay types, merchant white list, orders, trade uploads,
 * forum addresses, system parameters, exit recommendations and the web pay page, kept in memory;
 * records follow the account behind a token (see account). Each request's "sign" is checked with
 * the platform's private key and each reply is signed with it (see HiCloudKey). Tests set its
 * state through the public methods below.
 */
public class PlatformServer {
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDKiEF131D8MHGnYmNOunPbJMmBvX6O/436M4nO55iprvD3FNoAbkUDlSc41KZv+5QBwlDErzzKTtNawv4iRoalr2GesFa7NaP7XAqd+UrHfn8nX39CwVROhwcuA3moCrmidgLRGnVDfWszMQ15pf5WdGtLOcNSqXopq2g5FORYPf9SP0wHXSfRGTtCY81HF1tstg6thBFCFwbi2krNAMgt4QVejR3WkqycimCNxehZrjUfNngFK6qAOpxcouJOnInp0iBaAtnHGr5SEAoJT0whLSKtI4YofkkVwrOwYajcnM3vRkr4l5W9nYEWhHVCpt9cvN5EW0luaCvrrfT7bx0qRxFFSILWkpEKPtvJ+vuv8ZTulmFjABacquR9xCE3Ky6RVBtVsqKf1iehSQiKvClC0priIHJ5MI6G6UwPBsETDep1iJ8oKnB5Z6eI8FwLub7Jkmxfa8spFyELknHV6LTMhNKs8ggQeDTIUl3ZZhT+QJ9SRgquHMmPJ3E4r3NwqEoHqxbMfFEiQHilnR0UHIyCP4PgFa/PuxlkQmRQLH8XP8doM6068eEXH+Wd8lXEjZ0arIHfLX3v8a7aOopOP4XRgY0/dqtXpVYp+CrjgPJSk1l0PWJNach94nfaQz94o0scZk+qfpfNLrYofNbKpYi+nL+b6kAP2H/fePL4VUI5Upal47p/FCkuBpNGjRS7EyuItZAFZAc9ItJrU1ItiCQYn0gp6cH82RGJmBX61KC2ORVV0m1LV6LgUYksq298kR+CrBF18If6GRfIugt/kUCQ6vVqOtd/FyeE4Q3Q+qVOjnkHwbHU6+8Hda92H2tt3A0r7El17jusHBp2doMVoz70X8Amo3HiyLnihnwoFyIOtEOYybzYoc/zzvbN8jZUR9vSXC8yE958yM/NsWfQz3T6LjHKLM8lCgg9Y4WzKrn5nL0TWzPgYsG9jtLsCCRTfzxYo+mmgWA7B4fxSE6JFxcUvU36QmjJN6f1TQeCqtLHl0yUN4e3J9ZGIr9eTrq5pkyBK32Olk4FjLU70jN8DUmv/rERbOOTYRYktYD7NMBaOZI0bVOBEo/uFVkFDyoscJp7B9DbtSHqg9iyA7SIv+re622yf80zUFvl9Q7nL48C2cdO4xdj5Z8I5Yebs231rHYbNokTJqm8cSIU4fem0g2wZpZFLYTMbX8ADzHhAH9Nr2VhONJyxMjDGTU+mH8lUeSDm9AzeNPYuGRkZ+GcGwWPOnIyrc8P2HyNf4mY4frZvcd5cMnXm4pkdw9npa9WZm89qkQ3sg6VeulR0oSwicqRMH9kIcALD08PfGB9U05DsNC7psInS2zn9pdlgH41RQaWNM+V5Hnv5VTDWB5aQ6j1S6eXd8Q67bYEWlqfktffF/gCIs4927LzLXLCcXO1+j7i+1JfdMQZZSpl8Nro5Q7FXo/aMhm+6XsGQaBmxhBPfi3arjOUV/wgzOuid/D0EagSA9FEbEqUb4vG/oONwA2CwuVuyfimlrHvOSv1KxVZLQaUOCLnoNle39+AMw7drKp6DvveNi834KRdByvmtUqI3f70YhNV9fWUQbX3";
    private static final PrivateKey KEY = privateKey();
    /** The platform's merchant id at Heepay. */
    private static final String AGENT_ID = "1664502";

    private final HttpServer server;
    private final String baseUrl;
    private final List<Map<String, Object>> payTypes = new ArrayList<>();
    private final Map<String, String> merchants = new LinkedHashMap<>();
    private final Map<String, String> forumUrls = new HashMap<>();
    private final Map<String, String> systemParams = new LinkedHashMap<>();
    private final List<Map<String, String>> exitRecommends = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final Map<String, String> couponTrades = new HashMap<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();

    interface Task {
        Map<String, Object> answer(Map<String, String> p);
    }

    private PlatformServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        addPayType(0, 1, "alipay");
        addPayType(2, 2, "wechatpay");
        addPayType(1, 3, "unipay");
        systemParams.put("bbsAddress", baseUrl + "/forum"); // the platform's forum
        handle("/pay/whitelist/get", this::whiteList);
        handle("/pay/paytype/list", this::payTypeList);
        handle("/pay/order/create", this::createOrder);
        handle("/pay/trade/upload", this::uploadTrade);
        handle("/game/forum/address", this::forumAddress);
        handle("/game/system/params", p -> ok("params", new LinkedHashMap<>(systemParams)));
        handle("/game/exit/recommend", p -> ok("appList", new ArrayList<>(exitRecommends)));
        server.createContext("/pay/webpay", this::webPay);
        GameServiceHandlers.register(server);
    }

    public static PlatformServer start() {
        try {
            PlatformServer s = new PlatformServer();
            s.server.start();
            System.setProperty("higame.server", s.baseUrl);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        if (baseUrl.equals(System.getProperty("higame.server"))) {
            System.clearProperty("higame.server");
        }
    }

    public synchronized void registerMerchant(String packageName, String md5Key) {
        merchants.put(packageName, md5Key);
    }

    public synchronized void setForumUrl(String packageName, String url) {
        forumUrls.put(packageName, url);
    }

    public synchronized void setSystemParam(String key, String value) {
        systemParams.put(key, value);
    }

    public synchronized void addExitRecommend(String appName, String iconUrl, String appUrl) {
        Map<String, String> app = new LinkedHashMap<>();
        app.put("appName", appName);
        app.put("iconUrl", iconUrl);
        app.put("appUrl", appUrl);
        exitRecommends.add(app);
    }

    /** Each created order: its request parameters plus outTradeNo, user (account, token or device) and month. */
    public synchronized List<Map<String, String>> orders() {
        return new ArrayList<>(orders);
    }

    /** Each trade upload: its request parameters plus payInfoId (and hyTokenId for web pay). */
    public synchronized List<Map<String, String>> tradeUploads() {
        return new ArrayList<>(uploads);
    }

    private void addPayType(int channel, int configId, String payType) {
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("channel", channel);
        type.put("configId", configId);
        type.put("payType", payType);
        payTypes.add(type);
    }

    private Map<String, Object> whiteList(Map<String, String> p) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> m : merchants.entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("packageName", m.getKey());
            item.put("md5Key", m.getValue());
            list.add(item);
        }
        return ok("whiteList", list);
    }

    private Map<String, Object> payTypeList(Map<String, String> p) {
        return empty(p.get("type")) ? error("000001", "参数错误：type") : ok("data", new ArrayList<>(payTypes));
    }

    private Map<String, Object> createOrder(Map<String, String> p) {
        BigDecimal fee = amount(p.get("payFee"));
        String tradeNo = p.get("cooperatorTradeNo");
        if (fee == null || fee.signum() <= 0 || empty(tradeNo) || empty(p.get("packageName"))) {
            return error("000001", "订单参数错误");
        }
        String couponNo = p.get("couponNo");
        if (!empty(couponNo) && couponTrades.containsKey(couponNo) && !tradeNo.equals(couponTrades.get(couponNo))) {
            return error("10", "优惠券已使用");
        }
        // Minors' limits (yuan): under 8 nothing; 8 to 15 50 a payment and 200 a month; 16 and 17
        // 100 and 400. Age 0 or absent is unknown and has no limit.
        BigDecimal age = amount(p.get("age"));
        String user = empty(p.get("accessToken")) ? String.valueOf(p.get("deviceId")) : account(p.get("accessToken"));
        String month = YearMonth.now().toString();
        if (age != null && age.signum() > 0 && age.intValue() < 18) {
            BigDecimal single = new BigDecimal(age.intValue() < 8 ? 0 : age.intValue() < 16 ? 50 : 100);
            if (fee.compareTo(single) > 0) {
                return error("1", "单笔充值金额超过限额");
            }
            BigDecimal monthly = fee;
            for (Map<String, String> o : orders) {
                if (user.equals(o.get("user")) && month.equals(o.get("month"))) {
                    monthly = monthly.add(amount(o.get("payFee")));
                }
            }
            if (monthly.compareTo(single.multiply(new BigDecimal(4))) > 0) {
                return error("2", "本月充值金额超过限额");
            }
        }
        String outTradeNo = "HI" + month.replace("-", "") + String.format("%06d", orders.size() + 1);
        Map<String, String> order = new LinkedHashMap<>(p);
        order.remove("sign");
        order.put("outTradeNo", outTradeNo);
        order.put("user", user);
        order.put("month", month);
        orders.add(order);
        // the pay-status query knows the order from now on: waiting for payment
        GameServiceHandlers.setOrderStatus(outTradeNo, 1, "等待支付");
        if (!empty(couponNo)) {
            couponTrades.put(couponNo, tradeNo);
        }
        Map<String, Object> r = ok("outTradeNo", outTradeNo);
        r.put("status", "0");
        r.put("innerCallBackUrl", baseUrl + "/pay/notify?outTradeNo=" + outTradeNo);
        return r;
    }

    private Map<String, Object> uploadTrade(Map<String, String> p) {
        String outTradeNo = p.get("outTradeNo");
        boolean known = false;
        for (Map<String, String> o : orders) {
            known |= o.get("outTradeNo").equals(outTradeNo);
        }
        if (!known) {
            return error("000001", "订单不存在");
        }
        String payInfoId = "PI" + (uploads.size() + 1);
        String tokenId = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> r = ok("payInfoId", payInfoId);
        Map<String, Object> heepay = new LinkedHashMap<>();
        String mode = String.valueOf(p.get("payMode"));
        if (mode.equals("1")) {
            // Alipay's mobile.securitypay.pay order string also ends with a sign and a sign_type
            // pair; the string built here has neither.
            r.put("platFormAccessUrl", "partner=\"" + AGENT_ID + "\"&seller_id=\"" + p.get("sellerId")
                    + "\"&out_trade_no=\"" + outTradeNo + "\"&subject=\"" + p.get("productname") + "\"&body=\""
                    + p.get("body") + "\"&total_fee=\"" + p.get("totalFee") + "\"&notify_url=\""
                    + p.get("thirdAppCallBack") + "\"&service=\"mobile.securitypay.pay\"&payment_type=\""
                    + p.get("paymentType") + "\"&_input_charset=\"utf-8\"");
        } else if (mode.equals("61")) {
            heepay.put("redirect_url", baseUrl + "/pay/webpay?hyTokenId=" + tokenId);
            heepay.put("hyAuthUid", p.get("deviceId"));
            heepay.put("hyAgentBillId", payInfoId);
            heepay.put("hyAgentId", AGENT_ID);
            heepay.put("hyTokenId", tokenId);
        } else if (mode.equals("62")) {
            heepay.put("agentBillId", payInfoId);
            heepay.put("agentId", AGENT_ID);
            heepay.put("tokenId", tokenId);
        } else {
            return error("000001", "不支持的支付方式");
        }
        r.put("jsonString", heepay.isEmpty() ? "" : new JSONObject(heepay).toString());
        Map<String, String> upload = new LinkedHashMap<>(p);
        upload.remove("sign");
        upload.put("payInfoId", payInfoId);
        if (mode.equals("61")) {
            upload.put("hyTokenId", tokenId);
        }
        uploads.add(upload);
        return r;
    }

    private Map<String, Object> forumAddress(Map<String, String> p) {
        String pkg = p.get("transportgameno");
        if (empty(pkg)) {
            return error("000001", "参数错误：transportgameno");
        }
        Map<String, Object> r = ok("forumurl", forumUrls.containsKey(pkg) ? forumUrls.get(pkg) : "");
        r.put("status", "0");
        return r;
    }

    /**
     * Billing stand-in: the web pay page that a payMode 61 upload hands out. It shows that order and
     * takes no payment; its one button answers FAILED to the SDK's "HiGamePay" object.
     */
    private void webPay(HttpExchange ex) throws IOException {
        String tokenId = readParams(ex).get("hyTokenId");
        Map<String, String> upload = null;
        synchronized (this) {
            for (Map<String, String> u : uploads) {
                upload = !empty(tokenId) && tokenId.equals(u.get("hyTokenId")) ? u : upload;
            }
        }
        byte[] page = upload == null ? new byte[0] : ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>网页支付</title></head><body><p>订单号：" + html(upload.get("outTradeNo"))
                + "</p><p>商品：" + html(upload.get("productname")) + "</p><p>金额：" + html(upload.get("totalFee"))
                + " 元</p><p>模拟支付页，不收款。</p><button onclick=\"HiGamePay.payResult('FAILED', '未支付')\">"
                + "返回游戏</button></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(upload == null ? 404 : 200, page.length == 0 ? -1 : page.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(page);
        }
    }

    private static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The key of a token's records: the account that the sign-in service knows behind it, so that
     * records follow the account across sign-ins; an anonymous or unknown token is its own key.
     */
    static String account(String token) {
        HiSDKInfo info = new HiSDKInfo();
        info.setToken(token);
        CustomerInfo customer = new HiCloudAccountService(info).getCustomerInfo();
        return customer == null ? token : "account:" + customer.getLoginName();
    }

    private void handle(String path, Task task) {
        server.createContext(path, ex -> {
            Map<String, String> p = readParams(ex);
            Map<String, Object> r;
            synchronized (this) {
                r = signOk(p) ? task.answer(p) : error("000002", "签名校验失败");
            }
            reply(ex, r);
        });
    }

    static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("resultCode", 0);
        r.put(key, value);
        return r;
    }

    static Map<String, Object> error(String errorCode, String errorDesc) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("resultCode", 1);
        r.put("errorCode", errorCode);
        r.put("errorDesc", errorDesc);
        return r;
    }

    /** The request's parameters: query string and url-encoded form body. */
    static Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
                int i = pair.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /**
     * Checks "sign" as HttpHandler2 made it: the other parameters sorted by name, non-empty ones as
     * name=value joined by "&", RSA-encrypted (its hex SHA-256 when longer than one RSA block).
     */
    static boolean signOk(Map<String, String> p) {
        List<String> keys = new ArrayList<>(p.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String value = p.get(keys.get(i));
            if (!empty(value)) {
                sb.append(sb.length() == 0 ? "" : "&").append(keys.get(i)).append('=').append(value);
            }
        }
        try {
            byte[] expected = sb.toString().getBytes(StandardCharsets.UTF_8);
            if (expected.length > ((RSAPrivateCrtKey) KEY).getModulus().bitLength() / 8 - 11) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(expected)) {
                    hex.append(String.format("%02x", b));
                }
                expected = hex.toString().getBytes(StandardCharsets.UTF_8);
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return MessageDigest.isEqual(expected, cipher.doFinal(Base64.getDecoder().decode(p.get("sign"))));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Sends {"sign":SHA1withRSA,"signature":SHA256withRSA,"response":r}, both over r's text. */
    static void reply(HttpExchange ex, Map<String, Object> r) throws IOException {
        String response = new JSONObject(r).toString();
        byte[] body = ("{\"sign\":\"" + sign(response, "SHA1withRSA") + "\",\"signature\":\""
                + sign(response, "SHA256withRSA") + "\",\"response\":" + response + "}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String sign(String text, String algorithm) {
        try {
            Signature s = Signature.getInstance(algorithm);
            s.initSign(KEY);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrivateKey privateKey() {
        try {
            return KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
