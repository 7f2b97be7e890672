/*
 * STUB: a stand-in for the Valnonor platform's server, NOT the real one. The real server cannot be
 * had, so this small replacement (JDK HttpServer + Gson) serves the HTTP contract that the SDK's
 * ApiClient speaks, on loopback only. It keeps per-account state in memory, seeded from seed.json,
 * and computes every reply from that state and the request. Billing stand-in: orders are recorded
 * unpaid and nothing is ever paid. Sign-in is not rebuilt: callers name the seed account.
 */
package com.valnonor.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubPlatformServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final int PAGE_SIZE = 5;

    private record Reply(String type, byte[] body) { }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Random random = new SecureRandom();
    private int orderSeq;

    private StubPlatformServer(int port) throws IOException {
        try (InputStream in = openSeed()) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("accounts")) {
                accounts.put(str(e.getAsJsonObject(), "username"), e.getAsJsonObject());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** seed.json from the classpath (stubs/ is a test resource dir). */
    private static InputStream openSeed() throws IOException {
        return StubPlatformServer.class.getResourceAsStream("seed.json");
    }

    public static StubPlatformServer start() {
        return start(0);
    }

    private static StubPlatformServer start(int port) {
        try {
            return new StubPlatformServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The code last issued to that phone (what the phone would show), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public static void main(String[] args) {
        StubPlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub platform server at " + server.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply reply;
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> q = params(ex);
                synchronized (this) {
                    reply = path.startsWith("/float/v1/")
                            ? route(ex.getRequestMethod(), path.substring("/float/v1/".length()), q) : null;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", "stub error".getBytes(UTF_8));
                return;
            }
            if (reply == null) send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(UTF_8));
            else send(ex, 200, reply.type(), reply.body());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query string and form body (application/x-www-form-urlencoded, UTF-8), body winning. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String text : new String[]{query, body}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            }
        }
        return q;
    }

    private Reply route(String method, String path, Map<String, String> q) {
        if (method.equals("GET")) {
            if (path.equals("avatar.png")) return new Reply("image/png", png("avatar"));
            if (path.matches("img/[A-Za-z0-9_-]+\\.png")) return new Reply("image/png", png(path.substring(4)));
            if (path.equals("pay/page")) return payPage(s(q, "orderid"));
            if (path.startsWith("page/")) {
                for (JsonObject acc : accounts.values()) {
                    JsonObject item = findByUrl(acc, "float/v1/" + path);
                    if (item != null) return html(str(item, "title"), str(item, "content"));
                }
            }
            return null;
        }
        if (!method.equals("POST")) return null;
        JsonObject acc = accounts.get(s(q, "username"));
        JsonElement json = acc == null ? null : api(path, acc, q);
        return json == null ? null : new Reply(JSON, GSON.toJson(json).getBytes(UTF_8));
    }

    private JsonElement api(String path, JsonObject acc, Map<String, String> q) {
        return switch (path) {
            case "sms/send" -> smsSend(acc, q);
            case "user/password" -> changePassword(acc, q);
            case "coupon/trumpets" -> couponTrumpets(acc, s(q, "couponid"));
            case "trumpet/rename" -> renameTrumpet(acc, s(q, "name"), s(q, "trumpetid"));
            case "charge/amounts" -> acc.get("chargeAmounts").deepCopy();
            case "charge/order" -> createOrder(acc, q);
            case "coupon/exchange" -> exchangeCoupon(acc, s(q, "couponid"), s(q, "trumpetid"));
            case "coupon/list" -> couponList(acc);
            case "voucher/list" -> abc("获取成功", page(rows(objs(acc, "vouchers"), "usable", s(q, "type"),
                    "coupon", "game_name", "end_time"), s(q, "page"), PAGE_SIZE, "current_page", "last_page", "data"));
            case "coupon/mine" -> myCoupons(acc, s(q, "page"));
            case "deal/list" -> page(rows(objs(acc, "deals"), null, null, "id", "gamename", "pic1", "server",
                    "time", "prices", "title", "devicetype"), s(q, "page"), PAGE_SIZE, "now_page", "total_page", "lists");
            case "deal/detail" -> {
                JsonObject d = find(acc, "deals", "id", s(q, "id"));
                yield d == null ? null : pick(d, "id", "gamename", "pic1", "server", "time", "prices", "title", "devicetype");
            }
            case "main/info" -> mainInfo(acc);
            case "strategy/list" -> {
                int size = num(s(q, "pagesize"), PAGE_SIZE);
                yield page(rows(objs(acc, "strategies"), null, null, "title", "tag", "url", "pic", "time"),
                        s(q, "page"), size > 0 ? size : PAGE_SIZE, "current", "pageCount", "list");
            }
            case "user/identify" -> identify(acc, s(q, "data"));
            case "order/list" -> abc("获取成功", page(rows(objs(acc, "orders"), null, null,
                    "orderId", "money", "payName", "dateline"), s(q, "page"), PAGE_SIZE, "current_page", "last_page", "data"));
            case "server/list" -> page(rows(objs(acc, "servers"), "type", s(q, "type"), "day", "hour", "server"),
                    s(q, "page"), PAGE_SIZE, "current_page", "last_page", "data");
            case "message/read" -> {
                JsonObject m = find(acc, "messages", "id", s(q, "id"));
                if (m == null) yield ab("0", "消息不存在");
                m.addProperty("isRead", true);
                yield ab("1", "已读");
            }
            case "message/list" -> page(rows(objs(acc, "messages"), null, null,
                    "id", "title", "content", "dateline", "url", "isRead"), s(q, "page"), PAGE_SIZE, "current_page", "last_page", "data");
            case "trumpet/list" -> abc("获取成功", GSON.toJsonTree(rows(objs(acc, "trumpets"), null, null, "accountId", "name")));
            case "trumpet/add" -> addTrumpet(acc, s(q, "data"));
            case "gift/list" -> giftList(acc, s(q, "page"));
            case "gift/receive" -> receiveGift(acc, s(q, "id"));
            default -> null;
        };
    }

    // ---- the calls ----

    private JsonObject smsSend(JsonObject acc, Map<String, String> q) {
        String phone = s(q, "phone");
        if (phone.isEmpty() || !phone.equals(str(acc, "phone"))) return ab("0", "手机号与绑定手机不一致");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("[stub sms] " + phone + ": " + code);
        return ab("1", "验证码已发送");
    }

    private JsonObject changePassword(JsonObject acc, Map<String, String> q) {
        String code = s(q, "code"), phone = s(q, "phone"), password = s(q, "password");
        if (code.isEmpty() || !phone.equals(str(acc, "phone")) || !code.equals(smsCodes.get(phone))) {
            return ab("0", "验证码错误");
        }
        if (password.isEmpty()) return ab("0", "请填写新密码");
        acc.addProperty("password", password);
        smsCodes.remove(phone);
        return ab("1", "修改成功");
    }

    private boolean holds(JsonObject acc, String couponId, String trumpetId) {
        for (JsonObject h : objs(acc, "heldCoupons")) {
            if (str(h, "couponId").equals(couponId) && (trumpetId == null || str(h, "trumpetId").equals(trumpetId))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject couponTrumpets(JsonObject acc, String couponId) {
        if (find(acc, "coupons", "id", couponId) == null) return ab("0", "优惠券不存在");
        JsonArray c = new JsonArray();
        for (JsonObject t : objs(acc, "trumpets")) {
            JsonObject row = new JsonObject();
            row.add("id", t.get("accountId"));
            row.add("name", t.get("name"));
            row.addProperty("isReceived", holds(acc, couponId, str(t, "accountId")) ? 1 : 0);
            c.add(row);
        }
        return abc("获取成功", c);
    }

    private JsonObject exchangeCoupon(JsonObject acc, String couponId, String trumpetId) {
        JsonObject coupon = find(acc, "coupons", "id", couponId);
        if (coupon == null) return ab("0", "优惠券不存在");
        if (find(acc, "trumpets", "accountId", trumpetId) == null) return ab("0", "小号不存在");
        if (holds(acc, couponId, trumpetId)) return ab("0", "该小号已领取过此优惠券");
        JsonObject h = new JsonObject();
        h.add("couponId", coupon.get("id"));
        h.addProperty("trumpetId", Integer.parseInt(trumpetId));
        acc.getAsJsonArray("heldCoupons").add(h);
        return ab("1", "兑换成功");
    }

    private JsonObject couponList(JsonObject acc) {
        JsonArray c = new JsonArray();
        for (JsonObject coupon : objs(acc, "coupons")) {
            JsonObject row = pick(coupon, "id", "amount", "useCondition", "gameName", "end");
            row.addProperty("isReceived", holds(acc, str(coupon, "id"), null) ? 1 : 0);
            c.add(row);
        }
        return abc("获取成功", c);
    }

    /** What the account's sub-accounts hold, newest first, named by the holding sub-account. */
    private JsonObject myCoupons(JsonObject acc, String page) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject h : objs(acc, "heldCoupons")) {
            JsonObject coupon = find(acc, "coupons", "id", str(h, "couponId"));
            JsonObject trumpet = find(acc, "trumpets", "accountId", str(h, "trumpetId"));
            if (coupon == null || trumpet == null) continue;
            JsonObject row = new JsonObject();
            row.add("account_name", trumpet.get("name"));
            for (String k : new String[]{"amount", "useCondition", "gameName", "end"}) row.add(k, coupon.get(k));
            rows.add(row);
        }
        Collections.reverse(rows);
        return abc("获取成功", page(rows, page, PAGE_SIZE, "current_page", "last_page", "data"));
    }

    private JsonObject renameTrumpet(JsonObject acc, String name, String trumpetId) {
        JsonObject t = find(acc, "trumpets", "accountId", trumpetId);
        if (t == null) return ab("0", "小号不存在");
        if (name.isEmpty()) return ab("0", "小号昵称不能为空");
        JsonObject same = find(acc, "trumpets", "name", name);
        if (same != null && same != t) return ab("0", "小号昵称已存在");
        t.addProperty("name", name);
        return ab("1", "修改成功");
    }

    private JsonObject addTrumpet(JsonObject acc, String data) {
        String code = "0", msg;
        JsonObject d = parse(data);
        String name = d == null ? null : str(d, "x");
        if (name == null) {
            msg = "参数错误";
        } else if (name.isEmpty()) {
            msg = "小号昵称不能为空";
        } else if (find(acc, "trumpets", "name", name) != null) {
            msg = "小号昵称已存在";
        } else {
            int max = 1000;
            for (JsonObject t : objs(acc, "trumpets")) max = Math.max(max, t.get("accountId").getAsInt());
            JsonObject t = new JsonObject();
            t.addProperty("accountId", max + 1);
            t.addProperty("name", name);
            acc.getAsJsonArray("trumpets").add(t);
            code = "1";
            msg = "添加成功";
        }
        JsonObject datas = new JsonObject();
        datas.addProperty("code", code);
        datas.addProperty("msg", msg);
        JsonObject reply = new JsonObject();
        reply.add("datas", datas);
        return reply;
    }

    private JsonObject createOrder(JsonObject acc, Map<String, String> q) {
        String payType = s(q, "paytype");
        String payName = payType.equals("alipay_bank") ? "支付宝" : payType.equals("wxpay_h5_bank") ? "微信" : null;
        if (payName == null) return ab("0", "不支持的支付方式");
        int amount = num(s(q, "amount"), 0);
        if (amount <= 0) return ab("0", "请输入正确的金额");
        LocalDateTime now = LocalDateTime.now();
        String orderId = String.format("VN%s%03d", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), ++orderSeq % 1000);
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("money", amount + ".00");
        order.addProperty("payName", payName);
        order.addProperty("dateline", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        order.addProperty("couponId", s(q, "couponid"));
        JsonArray orders = new JsonArray();                      // newest first
        orders.add(order);
        orders.addAll(acc.getAsJsonArray("orders"));
        acc.add("orders", orders);
        String payUrl = baseUrl() + "/float/v1/pay/page?orderid=" + orderId;
        JsonObject c = new JsonObject();
        c.addProperty("orderid", orderId);
        if (payName.equals("支付宝")) {
            c.addProperty("alipaydata", payUrl);
        } else {
            JsonObject payData = new JsonObject();
            payData.addProperty("mweb_url", payUrl);
            c.add("paydata", payData);
        }
        return abc("下单成功", c);
    }

    private Reply payPage(String orderId) {
        for (JsonObject acc : accounts.values()) {
            JsonObject o = find(acc, "orders", "orderId", orderId);
            if (o != null) {
                return html("订单 " + orderId, "金额 ￥" + str(o, "money") + "（" + str(o, "payName")
                        + "），状态：未支付（计费替身：订单不会被支付）");
            }
        }
        return null;
    }

    private JsonObject mainInfo(JsonObject acc) {
        int unread = 0;
        JsonObject newest = null;
        for (JsonObject m : objs(acc, "messages")) {
            if (!m.get("isRead").getAsBoolean()) unread++;
            if (newest == null || str(m, "dateline").compareTo(str(newest, "dateline")) > 0) newest = m;
        }
        JsonObject uinfo = pick(acc, "money", "couponBalance", "welfareBalance", "id_card");
        uinfo.addProperty("avatar", baseUrl() + "/float/v1/avatar.png");
        uinfo.addProperty("systemMsgNum", unread);
        uinfo.addProperty("newMsg", newest == null ? "" : str(newest, "title"));
        uinfo.addProperty("mobile", str(acc, "phone").isEmpty() ? "0" : "1");
        JsonObject c = new JsonObject();
        c.add("uinfo", uinfo);
        c.add("ginfo", pick(acc, "fanli"));
        c.add("post", pick(acc.getAsJsonObject("post"), "url"));
        return abc("获取成功", c);
    }

    private JsonObject identify(JsonObject acc, String data) {
        JsonObject d = parse(data);
        String name = d == null ? "" : str(d, "r"), id = d == null ? "" : str(d, "id");
        JsonObject reply = new JsonObject();
        if (name.isEmpty() || id.length() != 18) {
            reply.addProperty("code", 0);
            reply.addProperty("data", "身份证号码格式错误");
        } else {
            acc.addProperty("id_card", "1");
            acc.addProperty("realName", name);
            acc.addProperty("idNumber", id);
            reply.addProperty("code", 1);
            reply.addProperty("data", "认证成功");
        }
        return reply;
    }

    private JsonObject giftList(JsonObject acc, String page) {
        JsonObject codes = acc.getAsJsonObject("giftCodes");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject g : objs(acc, "gifts")) {
            JsonObject row = pick(g, "id", "name", "content", "useNum", "surplus_num", "type");
            row.addProperty("code", codes.has(str(g, "id")) ? str(codes, str(g, "id")) : "");
            row.addProperty("percent", g.get("surplus_num").getAsInt() * 100 / Math.max(1, g.get("total").getAsInt()));
            rows.add(row);
        }
        return page(rows, page, PAGE_SIZE, "current_page", "last_page", "data");
    }

    private JsonObject receiveGift(JsonObject acc, String id) {
        JsonObject g = find(acc, "gifts", "id", id);
        JsonObject codes = acc.getAsJsonObject("giftCodes");
        if (g == null) return ab("0", "礼包不存在");
        if (codes.has(id)) return ab("0", "已领取过该礼包");
        int left = g.get("surplus_num").getAsInt();
        if (left <= 0) return ab("0", "礼包已抢完");
        StringBuilder code = new StringBuilder("VNGIFT");
        for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        codes.addProperty(id, code.toString());
        g.addProperty("surplus_num", left - 1);
        g.addProperty("useNum", g.get("useNum").getAsInt() + 1);
        JsonObject reply = ab("1", "领取成功");
        reply.addProperty("c", code.toString());
        return reply;
    }

    // ---- helpers ----

    private static String s(Map<String, String> q, String key) {
        return q.getOrDefault(key, "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject parse(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject ab(String a, String b) {
        JsonObject o = new JsonObject();
        o.addProperty("a", a);
        o.addProperty("b", b);
        return o;
    }

    private static JsonObject abc(String b, JsonElement c) {
        JsonObject o = ab("1", b);
        o.add("c", c);
        return o;
    }

    private static List<JsonObject> objs(JsonObject acc, String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : acc.getAsJsonArray(list)) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonObject acc, String list, String key, String value) {
        for (JsonObject o : objs(acc, list)) if (str(o, key).equals(value)) return o;
        return null;
    }

    private static JsonObject findByUrl(JsonElement e, String url) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                JsonObject found = findByUrl(x, url);
                if (found != null) return found;
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("url") && str(o, "url").equals(url)) return o;
            for (Map.Entry<String, JsonElement> m : o.entrySet()) {
                JsonObject found = findByUrl(m.getValue(), url);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Copies the keys; page and image addresses kept relative in the seed become absolute. */
    private JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            JsonElement v = src.get(k);
            if (v != null && (k.equals("url") || k.startsWith("pic")) && !v.getAsString().startsWith("http")) {
                o.addProperty(k, baseUrl() + "/" + v.getAsString());
            } else {
                o.add(k, v == null ? null : v.deepCopy());
            }
        }
        return o;
    }

    /** The list's items (those whose filterKey equals filterValue, if given) as reply rows. */
    private List<JsonObject> rows(List<JsonObject> items, String filterKey, String filterValue, String... keys) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) if (filterKey == null || str(o, filterKey).equals(filterValue)) out.add(pick(o, keys));
        return out;
    }

    private static JsonObject page(List<JsonObject> rows, String pageText, int size, String cur, String last, String data) {
        int page = Math.max(1, num(pageText, 1));
        JsonArray items = new JsonArray();
        for (long i = (long) (page - 1) * size; i < Math.min(rows.size(), (long) page * size); i++) items.add(rows.get((int) i));
        JsonObject o = new JsonObject();
        o.addProperty(cur, page);
        o.addProperty(last, Math.max(1, (rows.size() + size - 1) / size));
        o.add(data, items);
        return o;
    }

    private static Reply html(String title, String text) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3><p>" + esc(text) + "</p><p><small>stub platform server</small></p></body></html>";
        return new Reply(HTML, page.getBytes(UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A small PNG (a light disc on a colour taken from the name), made once per name. */
    private byte[] png(String name) {
        return images.computeIfAbsent(name, n -> {
            int size = 64, bg = 0xFF000000 | (n.hashCode() & 0x7F7F7F) | 0x303030;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    int dx = x - size / 2, dy = y - size / 2;
                    img.setRGB(x, y, dx * dx + dy * dy < 22 * 22 ? 0xFFF5F5F5 : bg);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
