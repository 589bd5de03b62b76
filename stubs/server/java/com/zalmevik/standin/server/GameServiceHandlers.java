package com.zalmevik.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmevik.higame.sdk.utils.Const;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game platform's real-name, coupon, play-time, report and pay-status services:
 * in-memory state, each answer computed from the request. Replies {"code":..,"msg":..,"data":..};
 * codes: 0 ok, 1001 bad parameter (name, ID number, price), 1002 no token, 1003 not certified,
 * 2003 still verifying (the first verify carrying a guoPanAppId; the retry is decided). The pay
 * status query checks the gateway sign (403 when wrong) and answers 404 for an unknown order.
 */
public final class GameServiceHandlers {
    private record Coupon(String no, String name, String batchId, double minPrice, int fee) {}
    private record PlayTime(String account, long time, int duration) {}
    private record Order(int status, String desc) {}

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /** account (PlatformServer.account) -> {realName, idNum} */
    private static final Map<String, String[]> REAL_NAMES = new ConcurrentHashMap<>();
    private static final Set<String> VERIFYING = ConcurrentHashMap.newKeySet();
    private static final List<Coupon> COUPONS = new CopyOnWriteArrayList<>();
    private static final List<PlayTime> PLAY_TIMES = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> LOGINOUTS = new CopyOnWriteArrayList<>();
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();

    public static void register(HttpServer server) {
        server.createContext("/realname/", GameServiceHandlers::realName);
        server.createContext("/coupon/", GameServiceHandlers::coupon);
        server.createContext("/behavior/", GameServiceHandlers::behavior);
        server.createContext("/payorder/", GameServiceHandlers::payOrder);
    }

    /** Test hook: a coupon usable for prices of at least minPrice; fee in the price's unit (yuan). */
    public static void addCoupon(String couponNo, String couponName, String batchId, double minPrice, int fee) {
        COUPONS.add(new Coupon(couponNo, couponName, batchId, minPrice, fee));
    }

    /** Test hook: records play of duration at time (ms) for the account of token. */
    public static void addPlayTime(String token, long time, int duration) {
        PLAY_TIMES.add(new PlayTime(PlatformServer.account(token), time, duration));
    }

    /** Test hook: creates or updates an order's pay status (KeyConstant.PAY_RESULT_ORDER_STATUS_*). */
    public static void setOrderStatus(String outTradeNo, int status, String desc) {
        ORDERS.put(outTradeNo, new Order(status, desc));
    }

    /** Test hook: the logout reports received, each as its request parameters. */
    public static List<Map<String, String>> loginoutReports() {
        return new ArrayList<>(LOGINOUTS);
    }

    public static void reset() {
        REAL_NAMES.clear();
        VERIFYING.clear();
        COUPONS.clear();
        PLAY_TIMES.clear();
        LOGINOUTS.clear();
        ORDERS.clear();
    }

    private static void realName(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String token = p.get("token");
        String account = token == null ? null : PlatformServer.account(token);
        String path = ex.getRequestURI().getPath();
        if (token == null) {
            reply(ex, 1002, "token无效", null);
        } else if (path.equals("/realname/verify")) {
            String name = p.getOrDefault("realName", "").trim();
            String id = p.getOrDefault("idNum", "");
            if (p.containsKey("guoPanAppId") && VERIFYING.add(account + "|" + id)) {
                reply(ex, 2003, "实名认证中", null);
                return;
            }
            VERIFYING.remove(account + "|" + id);
            if (name.isEmpty() || age(id) < 0) {
                reply(ex, 1001, "姓名或身份证号码错误", null);
                return;
            }
            REAL_NAMES.put(account, new String[] {name, id});
            reply(ex, 0, "认证成功", record(account));
        } else if (path.equals("/realname/info")) {
            String data = record(account);
            reply(ex, data == null ? 1003 : 0, data == null ? "未实名认证" : "ok", data);
        } else {
            send(ex, 404, "");
        }
    }

    private static void coupon(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!ex.getRequestURI().getPath().equals("/coupon/available")) {
            send(ex, 404, "");
            return;
        }
        if (p.get("token") == null) {
            reply(ex, 1002, "token无效", null);
            return;
        }
        double price;
        try {
            price = Double.parseDouble(p.get("price"));
        } catch (RuntimeException e) {
            reply(ex, 1001, "价格错误", null);
            return;
        }
        Coupon best = null;
        for (Coupon c : COUPONS) {
            if (c.minPrice() <= price && (best == null || c.fee() > best.fee())) {
                best = c;
            }
        }
        reply(ex, 0, "ok", best == null ? null : "{\"couponNo\":" + q(best.no()) + ",\"couponName\":"
                + q(best.name()) + ",\"batchId\":" + q(best.batchId()) + ",\"couponFee\":" + best.fee() + "}");
    }

    private static void behavior(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String token = p.get("token");
        String path = ex.getRequestURI().getPath();
        if (token == null) {
            reply(ex, 1002, "token无效", null);
        } else if (path.equals("/behavior/playtime")) {
            long begin, end;
            try {
                begin = Long.parseLong(p.get("beginTime"));
                end = Long.parseLong(p.get("endTime"));
            } catch (RuntimeException e) {
                reply(ex, 1001, "时间错误", null);
                return;
            }
            String account = PlatformServer.account(token);
            int sum = 0;
            for (PlayTime t : PLAY_TIMES) {
                if (t.account().equals(account) && t.time() >= begin && t.time() <= end) {
                    sum += t.duration();
                }
            }
            reply(ex, 0, "ok", "{\"playTime\":" + sum + "}");
        } else if (path.equals("/behavior/loginout")) {
            LOGINOUTS.add(p);
            reply(ex, 0, "ok", record(PlatformServer.account(token)));
        } else {
            send(ex, 404, "");
        }
    }

    private static void payOrder(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!ex.getRequestURI().getPath().equals("/payorder/query/queryPayStatus")) {
            send(ex, 404, "");
            return;
        }
        TreeMap<String, String> signed = new TreeMap<>(p);
        String sign = signed.remove("sign");
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (sign == null || !sign.equalsIgnoreCase(md5(plain + Const.APPSECRET))) {
            send(ex, 403, "");
            return;
        }
        Order order = p.get("outTradeNo") == null ? null : ORDERS.get(p.get("outTradeNo"));
        if (order == null) {
            send(ex, 404, "");
            return;
        }
        send(ex, 200, "{\"response\":{\"resultCode\":0,\"orderStatus\":" + order.status()
                + ",\"tradeStatusDesc\":" + q(order.desc()) + "}}");
    }

    /** The masked record of the account as JSON, or null when it is not certified. */
    private static String record(String account) {
        String[] r = REAL_NAMES.get(account);
        if (r == null) {
            return null;
        }
        String name = r[0].charAt(0) + "*".repeat(r[0].length() - 1);
        String id = r[1].substring(0, 4) + "*".repeat(10) + r[1].substring(14);
        return "{\"realName\":" + q(name) + ",\"idNum\":" + q(id) + ",\"age\":" + age(r[1]) + "}";
    }

    /** Age in years from an 18-character ID number's birth date, or -1 when the number is not valid. */
    private static int age(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (Character.toUpperCase(id.charAt(17)) != "10X98765432".charAt(sum % 11)) {
            return -1;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(LocalDate.now()) ? -1 : Period.between(birth, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Query and form-body parameters; empty values are left out. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = PlatformServer.readParams(ex);
        p.values().removeIf(String::isEmpty);
        return p;
    }

    private static void reply(HttpExchange ex, int code, String msg, String data) throws IOException {
        send(ex, 200, "{\"code\":" + code + ",\"msg\":" + q(msg) + (data == null ? "" : ",\"data\":" + data) + "}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
