/*
 * Stand-in for the MA BaaS API (app info and news, push history, shops, common and individual
 * coupons with their downloads and exchanges, benefits, points). Answers are XML of the form
 * <result stat="ok">...</result>, computed from baas.json and the request; downloads and
 * exchanges are kept in memory for the life of the server. Users are told apart by install_id;
 * one not listed in the data gets the "default" profile.
 */
package com.mv.tokai.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class BaasHandler implements HttpHandler {

    private final JsonObject mData = StubServer.readJson("baas.json").getAsJsonObject();

    /** download id -> {download id, install id, coupon key, exchange id or null} */
    private final Map<String, String[]> mDownloads = new HashMap<>();
    private final AtomicInteger mSequence = new AtomicInteger(1000);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServer.params(exchange);
        String call = exchange.getRequestURI().getPath().substring("/baas/".length());
        Xml xml = new Xml();
        String user = p.get("install_id");
        synchronized (this) {
            switch (call) {
                case "app_info":
                    List<JsonObject> news = published(mData.getAsJsonArray("news"), "release_date", p.get("last_update_date"));
                    // newest first by release date
                    Collections.sort(news, (a, b) -> StubServer.jstDate(s(b, "release_date")).compareTo(StubServer.jstDate(s(a, "release_date"))));
                    xml.el("new_match", news.size()).open("info_list");
                    for (JsonObject n : news) {
                        xml.open("info").el("info_id", s(n, "news_id")).el("title", s(n, "title")).el("text", s(n, "text"))
                                .el("link_url", s(n, "link_url")).el("release_date", StubServer.jstDate(s(n, "release_date"))).close();
                    }
                    xml.close();
                    break;
                case "push_history":
                    xml.open("push_history_list");
                    for (JsonObject push : page(published(mData.getAsJsonArray("pushes"), "send_date", p.get("last_update_date")), p)) {
                        xml.open("push_history").el("push_id", s(push, "push_id")).el("message", s(push, "message"))
                                .el("command", s(push, "command")).el("send_date", StubServer.jstDate(s(push, "send_date"))).close();
                    }
                    xml.close();
                    break;
                case "shop_detail":
                    xml.open("shop_list");
                    for (String id : split(p.get("shop_ids"))) {
                        JsonObject shop = find(mData.getAsJsonArray("shops"), "shop_id", id);
                        if (shop != null) {
                            shop(xml, shop);
                        }
                    }
                    xml.close();
                    break;
                case "get_user_individual_coupon":
                    if (user == null) {
                        send(exchange, Xml.ng("install_id がありません"));
                        return;
                    }
                    coupons(xml, user, p);
                    break;
                case "download_common_coupon":
                    if (user == null) {
                        send(exchange, Xml.ng("install_id がありません"));
                        return;
                    }
                    download(xml, user, p);
                    break;
                case "exchange_common_coupon":
                    if (user == null) {
                        send(exchange, Xml.ng("install_id がありません"));
                        return;
                    }
                    exchange(xml, user, p);
                    break;
                case "get_shop_benefit":
                    benefits(xml, p, b -> "1".equals(s(b, "benefit_type")) && s(b, "shop_id") != null
                            && (p.get("shop_id") == null || split(p.get("shop_id")).contains(s(b, "shop_id")))
                            && (p.get("benefit_id") == null || p.get("benefit_id").equals(s(b, "benefit_id"))));
                    break;
                case "get_user_individual_benefit":
                    List<String> mine = strings(profile(user).getAsJsonArray("benefits"));
                    String appId = p.get("benefit_id");
                    String individualId = p.get("individual_benefit_id");
                    boolean anyId = appId != null || individualId != null;
                    benefits(xml, p, b -> {
                        String id = s(b, "benefit_id");
                        boolean app = "1".equals(s(b, "benefit_type")) && s(b, "shop_id") == null
                                && (anyId ? id.equals(appId) : true);
                        boolean individual = "2".equals(s(b, "benefit_type")) && mine.contains(id)
                                && (anyId ? id.equals(individualId) : true);
                        return (app || individual)
                                && (p.get("category_id") == null || p.get("category_id").equals(s(b, "category_id"))
                                        || "0".equals(p.get("category_id")) && s(b, "category_id") == null)
                                && (p.get("shop_id") == null || p.get("shop_id").equals(s(b, "shop_id")))
                                && after(b, "release_day", p.get("last_update_date"));
                    });
                    break;
                case "get_point_history_total":
                    if (user == null) {
                        send(exchange, Xml.ng("install_id がありません"));
                        return;
                    }
                    points(xml, user);
                    break;
                default:
                    StubServer.send(exchange, 404, "text/plain", "no such call: " + call);
                    return;
            }
        }
        send(exchange, xml.ok());
    }

    // ---- coupons ----

    private void coupons(Xml xml, String user, Map<String, String> p) {
        List<String> mine = strings(profile(user).getAsJsonArray("coupons"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : published(mData.getAsJsonArray("coupons"), "release_date", p.get("last_update_date"))) {
            if (visible(c, mine)
                    && matches(c, p, "category_id") && matches(c, p, "common_coupon_id")
                    && matches(c, p, "coupon_type") && matches(c, p, "exchange_id")) {
                list.add(c);
            }
        }
        xml.open("common_coupon_list");
        for (JsonObject c : page(list, p)) {
            String[] download = downloadOf(user, key(c));
            xml.open("common_coupon");
            for (String field : Arrays.asList("common_coupon_id", "coupon_type", "exchange_id", "exchange_type", "max_sheet",
                    "common_coupon_title", "common_coupon_text", "notice_text", "url", "inactive_title", "inactive_text",
                    "category_id", "category_name", "category_order")) {
                xml.el(field, s(c, field));
            }
            xml.el("common_coupon_image_url", file(s(c, "image"))).el("inactive_image", file(s(c, "inactive_image")))
                    .el("barcode_image_url", file(s(c, "barcode_image")))
                    .el("release_date", StubServer.jstDate(s(c, "release_date"))).el("close_date", StubServer.jstDate(s(c, "close_date")))
                    .el("active", c.has("active") ? s(c, "active") : "1")
                    .el("download_count", downloadCount(c))
                    .el("download_id", download == null ? null : download[0])
                    .el("common_coupon_exchange_id", download == null ? null : download[3]);
            xml.close();
        }
        xml.close();
    }

    /** Types 1 and 3 are for everyone; 2 and 4 (individual) only for the users they are given to. */
    private static boolean visible(JsonObject coupon, List<String> mine) {
        String type = s(coupon, "coupon_type");
        return "1".equals(type) || "3".equals(type) || mine.contains(s(coupon, "common_coupon_id"));
    }

    private void download(Xml xml, String user, Map<String, String> p) {
        JsonObject coupon = null;
        for (JsonElement e : mData.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (s(c, "common_coupon_id").equals(p.get("common_coupon_id")) && s(c, "coupon_type").equals(p.get("coupon_type"))
                    && eq(s(c, "exchange_id"), p.get("exchange_id"))) {
                coupon = c;
            }
        }
        String result;
        String downloadId = null;
        if (coupon == null || !visible(coupon, strings(profile(user).getAsJsonArray("coupons")))) {
            result = "DCC999";
        } else if (downloadOf(user, key(coupon)) != null) {
            result = "DCC100";
            downloadId = downloadOf(user, key(coupon))[0];
        } else if (StubServer.jstDate(s(coupon, "release_date")).compareTo(now()) > 0
                || StubServer.jstDate(s(coupon, "close_date")).compareTo(now()) < 0) {
            result = "DCC102";
        } else if (coupon.get("max_sheet").getAsInt() > 0 && downloadCount(coupon) >= coupon.get("max_sheet").getAsInt()) {
            result = "DCC101";
        } else {
            result = "DCC000";
            downloadId = "D" + mSequence.incrementAndGet();
            mDownloads.put(downloadId, new String[]{downloadId, user, key(coupon), null});
        }
        xml.el("result", result).el("common_coupon_download_id", downloadId);
    }

    private void exchange(Xml xml, String user, Map<String, String> p) {
        String[] download = mDownloads.get(p.get("common_coupon_download_id"));
        JsonObject coupon = download == null ? null : couponByKey(download[2]);
        String result;
        if (download == null || !download[1].equals(user)) {
            result = "ECC100";
        } else if (download[3] != null) {
            result = "ECC101";
        } else if (StubServer.jstDate(s(coupon, "close_date")).compareTo(now()) < 0) {
            result = "ECC102";
        } else if (coupon.get("exchange_type").getAsInt() == 2 && !s(coupon, "exchange_code").equals(p.get("exchange_code"))) {
            result = "ECC100";
        } else if (coupon.get("exchange_type").getAsInt() == 0) {
            result = "ECC999";
        } else {
            result = "ECC000";
            download[3] = "E" + mSequence.incrementAndGet();
        }
        xml.el("result", result).el("common_coupon_exchange_id", download == null ? null : download[3]);
    }

    private static String key(JsonObject c) {
        return s(c, "common_coupon_id") + "|" + s(c, "coupon_type") + "|" + s(c, "exchange_id");
    }

    private JsonObject couponByKey(String key) {
        for (JsonElement e : mData.getAsJsonArray("coupons")) {
            if (key(e.getAsJsonObject()).equals(key)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String[] downloadOf(String user, String key) {
        for (String[] d : mDownloads.values()) {
            if (d[1].equals(user) && d[2].equals(key)) {
                return d;
            }
        }
        return null;
    }

    /** The data's earlier downloads plus those made on this server. */
    private int downloadCount(JsonObject coupon) {
        int count = coupon.has("download_count") ? coupon.get("download_count").getAsInt() : 0;
        for (String[] d : mDownloads.values()) {
            if (d[2].equals(key(coupon))) {
                count++;
            }
        }
        return count;
    }

    // ---- shops, benefits, points ----

    /** A shop with its count of open coupons and the open coupon that closes first (coupon_*). */
    private void shop(Xml xml, JsonObject shop) {
        int coupons = 0;
        JsonObject first = null;
        for (JsonElement c : shop.getAsJsonArray("coupons")) {
            String close = StubServer.jstDate(s(c.getAsJsonObject(), "close_date"));
            if (close.compareTo(now()) >= 0) {
                coupons++;
                if (first == null || close.compareTo(StubServer.jstDate(s(first, "close_date"))) < 0) {
                    first = c.getAsJsonObject();
                }
            }
        }
        xml.open("shop");
        for (String field : Arrays.asList("shop_id", "shop_account_id", "company_name", "shop_name", "address", "tel", "lat", "lon", "url")) {
            xml.el(field, s(shop, field));
        }
        xml.el("image_url", file(s(shop, "image"))).el("coupon_count", coupons);
        if (first != null) {
            xml.el("coupon_id", s(first, "coupon_id")).el("coupon_title", s(first, "coupon_title"))
                    .el("coupon_text", s(first, "coupon_text")).el("coupon_close_date", StubServer.jstDate(s(first, "close_date")));
        }
        xml.close();
    }

    private interface Filter {
        boolean test(JsonObject benefit);
    }

    private void benefits(Xml xml, Map<String, String> p, Filter filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("benefits")) {
            JsonObject b = e.getAsJsonObject();
            if (StubServer.jstDate(s(b, "release_day")).compareTo(now()) <= 0
                    && StubServer.jstDate(s(b, "close_day")).compareTo(now()) >= 0 && filter.test(b)) {
                list.add(b);
            }
        }
        xml.open("benefit_data_list");
        for (JsonObject b : page(list, p)) {
            JsonObject shop = s(b, "shop_id") == null ? null : find(mData.getAsJsonArray("shops"), "shop_id", s(b, "shop_id"));
            xml.open("benefit_data").el("shop_id", s(b, "shop_id"))
                    .el("shop_account_id", shop == null ? null : s(shop, "shop_account_id"))
                    .el("company_name", shop == null ? null : s(shop, "company_name"));
            for (String field : Arrays.asList("benefit_id", "benefit_title", "benefit_text", "notice_text", "url", "benefit_type",
                    "category_id", "category_name", "category_order", "flg_shop_attach", "link_type")) {
                xml.el(field, s(b, field));
            }
            xml.el("benefit_image", file(s(b, "image"))).el("release_day", StubServer.jstDate(s(b, "release_day")))
                    .el("close_day", StubServer.jstDate(s(b, "close_day"))).close();
        }
        xml.close();
    }

    /** Balance: the points not yet expired; newest expiration: the earliest coming expiry date and its points. */
    private void points(Xml xml, String user) {
        int balance = 0;
        String nextExpiry = null;
        int nextCount = 0;
        for (JsonElement e : profile(user).getAsJsonArray("points")) {
            JsonObject entry = e.getAsJsonObject();
            String expire = StubServer.jstDate(s(entry, "expire"));
            int point = entry.get("point").getAsInt();
            if (expire.compareTo(now()) < 0) {
                continue;
            }
            balance += point;
            if (nextExpiry == null || expire.compareTo(nextExpiry) < 0) {
                nextExpiry = expire;
                nextCount = point;
            } else if (expire.equals(nextExpiry)) {
                nextCount += point;
            }
        }
        xml.el("point_barance", balance);
        if (nextExpiry != null) {
            xml.open("point_newest_expiration").el("point_count", nextCount).el("point_expiration_date", nextExpiry).close();
        }
    }

    // ---- helpers ----

    private JsonObject profile(String user) {
        JsonObject users = mData.getAsJsonObject("users");
        return users.has(String.valueOf(user)) ? users.getAsJsonObject(user) : users.getAsJsonObject("default");
    }

    /** Entries already out (date not after now) and, when given, after the last update date. */
    private static List<JsonObject> published(JsonArray array, String dateField, String lastUpdate) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (StubServer.jstDate(s(o, dateField)).compareTo(now()) <= 0 && after(o, dateField, lastUpdate)) {
                list.add(o);
            }
        }
        return list;
    }

    private static boolean after(JsonObject o, String dateField, String lastUpdate) {
        return lastUpdate == null || StubServer.jstDate(s(o, dateField)).compareTo(lastUpdate) > 0;
    }

    /** page_index from 1 (0 or less: the first page), view_count 0 or absent: all. */
    private static List<JsonObject> page(List<JsonObject> list, Map<String, String> p) {
        int count = p.get("view_count") == null ? 0 : Integer.parseInt(p.get("view_count"));
        if (count <= 0) {
            return list;
        }
        int index = p.get("page_index") == null ? 1 : Math.max(1, Integer.parseInt(p.get("page_index")));
        int from = Math.min(list.size(), (index - 1) * count);
        return list.subList(from, Math.min(list.size(), from + count));
    }

    private static boolean matches(JsonObject o, Map<String, String> p, String field) {
        return p.get(field) == null || p.get(field).equals(s(o, field));
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().has(field) && s(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String s(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static List<String> split(String joined) {
        return joined == null || joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split(","));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null || b.isEmpty() : a.equals(b);
    }

    private static String file(String name) {
        return name == null ? null : StubServer.baseUrl() + "/files/" + name;
    }

    private static String now() {
        return StubServer.formatJst(new java.util.Date());
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        StubServer.send(exchange, 200, "application/xml; charset=UTF-8", body);
    }

    /** A small XML writer for the answers. */
    static class Xml {
        private final StringBuilder mBody = new StringBuilder();
        private final List<String> mOpen = new ArrayList<>();

        Xml open(String name) {
            mBody.append('<').append(name).append('>');
            mOpen.add(name);
            return this;
        }

        Xml close() {
            mBody.append("</").append(mOpen.remove(mOpen.size() - 1)).append('>');
            return this;
        }

        Xml el(String name, Object value) {
            if (value != null) {
                mBody.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
            }
            return this;
        }

        String ok() {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result stat=\"ok\">" + mBody + "</result>";
        }

        static String ng(String message) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result stat=\"ng\"><message>" + escape(message) + "</message></result>";
        }

        static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
