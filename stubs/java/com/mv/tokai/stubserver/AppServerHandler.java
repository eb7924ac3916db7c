/*
 * Stand-in for the app server behind ApiConnectManager (served under /app/). Answers are XML
 * <result stat="ok|ng">...</result> (member info multi: <info stat=...>), computed from
 * app_server.json, the shops of baas.json and the request. Install ids, FCM tokens, favourites,
 * member attributes, last locations and ad view/click counts live in memory for the life of the
 * server. Every call but /install_id and /version needs an install id this server issued.
 *   POST /app/install_id          install_id: kept if it has the issued form, else a new one (with its first
 *                                 Imanara id); answers the install's current Imanara id too
 *   GET  /app/version             app_version vs min/latest (version_up_type 0/1/2), common resource version + zip link
 *   POST /app/registration_id     registration_id ("" unregisters)
 *   GET  /app/coupon_count        coupons of the shops within coupon_count_range_m of lat/lon
 *   GET  /app/floating_ad         the first ad whose period holds now
 *   POST /app/cm_view, /cm_click  cm_id of an ad: counted
 *   GET  /app/member_info_multi   install id, date, token state, appended member attribute properties
 *   POST /app/member_attribute    attributes (JSON object)
 *   POST /app/favorite/add|delete shop_id of a shop; /favorite/list shop_ids (comma separated): replaces the list
 *   GET  /app/brand_list, /contact_code
 *   POST /app/shop_coupon/download shop_id, coupon_id: an open coupon of that shop, recorded for the install
 *   POST /app/imanara_id          issues a new Imanara id for the install
 *   GET  /app/shop_search         lat, lon, range (m), limit, offset, keyword (name/address), area (address),
 *                                 coupon_only: ids by distance
 *   POST /app/location            lat, lon
 */
package com.mv.tokai.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class AppServerHandler implements HttpHandler {

    private static final String NO_SUCH_CALL = "no such call";

    private static final Pattern INSTALL_ID = Pattern.compile("[0-9a-f]{32}");

    /** The server's data (app_server.json); tests may change it to play another server state. */
    private static final JsonObject DATA = StubServer.readJson("app_server.json").getAsJsonObject();

    /** Ad id -> {views, clicks}. */
    private static final Map<String, int[]> CM_COUNTS = new ConcurrentHashMap<>();

    private static final class Install {
        final int seq;
        String token;
        String attributes;
        Double lat;
        Double lon;
        final Set<String> favorites = new LinkedHashSet<>();
        /** Imanara ids issued to this install so far. */
        int imanaraIdIssues = 1;
        /** Shop coupon ids the install has got. */
        final Set<String> shopCoupons = new LinkedHashSet<>();

        Install(int seq) {
            this.seq = seq;
        }
    }

    private static final Map<String, Install> INSTALLS = new ConcurrentHashMap<>();

    public static JsonObject data() {
        return DATA;
    }

    /** The member attributes (JSON) the server holds for an install, or null. */
    public static String memberAttributes(String installId) {
        Install install = INSTALLS.get(installId);
        return install == null ? null : install.attributes;
    }

    /** The favourite shop ids the server holds for an install (empty if none). */
    public static List<String> favorites(String installId) {
        Install install = INSTALLS.get(installId);
        return install == null ? new ArrayList<String>() : new ArrayList<>(install.favorites);
    }

    /** The shop coupon ids the server has recorded for an install (empty if none). */
    public static List<String> shopCoupons(String installId) {
        Install install = INSTALLS.get(installId);
        return install == null ? new ArrayList<String>() : new ArrayList<>(install.shopCoupons);
    }

    /** {views, clicks} the server has counted for an ad. */
    public static int[] cmCounts(String cmId) {
        int[] c = CM_COUNTS.get(cmId);
        return c == null ? new int[2] : c.clone();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServer.params(exchange);
        String call = exchange.getRequestURI().getPath().substring("/app/".length());
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder body = new StringBuilder();
        String ng;
        synchronized (this) {
            Install install = INSTALLS.get(String.valueOf(p.get("install_id")));
            if (call.equals("install_id")) {
                ng = installId(p.get("install_id"), body);
            } else if (call.equals("version")) {
                ng = version(p, host, body);
            } else if (install == null) {
                ng = "unknown install_id";
            } else {
                ng = call(call, install, p, host, body);
            }
        }
        if (NO_SUCH_CALL.equals(ng)) {
            StubServer.send(exchange, 404, "text/plain", "no such call: " + call);
            return;
        }
        String root = call.equals("member_info_multi") ? "info" : "result";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " stat=\"" + (ng == null ? "ok" : "ng") + "\""
                + (ng == null ? "" : " message=\"" + esc(ng) + "\"") + ">" + body + "</" + root + ">";
        StubServer.send(exchange, 200, "application/xml; charset=UTF-8", xml);
    }

    private String call(String call, Install install, Map<String, String> p, String host, StringBuilder body) {
        switch (call) {
            case "registration_id":
                if (p.get("registration_id") == null) {
                    return "registration_id がありません";
                }
                install.token = p.get("registration_id").isEmpty() ? null : p.get("registration_id");
                el(body, "registered", "true");
                return null;
            case "coupon_count": {
                double lat = num(p.get("lat"));
                double lon = num(p.get("lon"));
                double range = DATA.get("coupon_count_range_m").getAsDouble();
                int count = 0;
                for (JsonObject shop : shops()) {
                    if (distance(lat, lon, shop) <= range) {
                        count += couponCount(shop);
                    }
                }
                el(body, "coupon_count", String.valueOf(count));
                return null;
            }
            case "floating_ad": {
                JsonObject ad = currentAd();
                el(body, "cm_id", ad == null ? "" : s(ad, "cm_id"));
                if (ad != null) {
                    el(body, "cm_text", s(ad, "text"));
                    el(body, "cm_link", host + s(ad, "link"));
                    el(body, "cm_image", host + "/files/" + s(ad, "image"));
                }
                return null;
            }
            case "cm_view":
            case "cm_click": {
                String cmId = p.get("cm_id");
                if (find(DATA.getAsJsonArray("ads"), "cm_id", cmId) == null) {
                    return "unknown cm_id";
                }
                int[] counts = CM_COUNTS.computeIfAbsent(cmId, k -> new int[2]);
                counts[call.equals("cm_view") ? 0 : 1]++;
                el(body, "count", String.valueOf(counts[call.equals("cm_view") ? 0 : 1]));
                return null;
            }
            case "member_info_multi":
                el(body, "install_id", p.get("install_id"));
                el(body, "date", StubServer.formatJst(new Date()));
                el(body, "token_result", install.token == null ? "unregistered" : "registered");
                body.append("<append_attribute_properties>");
                for (JsonElement e : DATA.getAsJsonArray("append_attribute_properties")) {
                    JsonObject prop = e.getAsJsonObject();
                    body.append("<property key=\"").append(esc(s(prop, "key"))).append("\" use=\"").append(s(prop, "use"))
                            .append("\" type=\"").append(s(prop, "type")).append("\">");
                    el(body, "title", s(prop, "title"));
                    body.append("</property>");
                }
                body.append("</append_attribute_properties>");
                return null;
            case "member_attribute":
                try {
                    JsonObject attributes = JsonParser.parseString(String.valueOf(p.get("attributes"))).getAsJsonObject();
                    install.attributes = attributes.toString();
                    el(body, "count", String.valueOf(attributes.size()));
                    return null;
                } catch (RuntimeException e) {
                    return "attributes が不正です";
                }
            case "favorite/add":
            case "favorite/delete": {
                String shopId = p.get("shop_id");
                if (shop(shopId) == null) {
                    return "unknown shop_id";
                }
                if (call.endsWith("add")) {
                    install.favorites.add(shopId);
                } else {
                    install.favorites.remove(shopId);
                }
                favorites(install, body);
                return null;
            }
            case "favorite/list":
                install.favorites.clear();
                for (String id : String.valueOf(p.get("shop_ids")).split(",")) {
                    if (shop(id) != null) {
                        install.favorites.add(id);
                    }
                }
                favorites(install, body);
                return null;
            case "shop_coupon/download": {
                // the coupon must be one of the shop's and still open
                JsonObject shop = shop(p.get("shop_id"));
                if (shop == null) {
                    return "unknown shop_id";
                }
                for (JsonElement e : shop.getAsJsonArray("coupons")) {
                    JsonObject coupon = e.getAsJsonObject();
                    if (s(coupon, "coupon_id").equals(p.get("coupon_id"))) {
                        if (StubServer.jstDate(s(coupon, "close_date")).compareTo(StubServer.formatJst(new Date())) < 0) {
                            return "このクーポンは掲載期間外です";
                        }
                        install.shopCoupons.add(s(coupon, "coupon_id"));
                        el(body, "coupon_id", s(coupon, "coupon_id"));
                        return null;
                    }
                }
                return "unknown coupon_id";
            }
            case "imanara_id":
                install.imanaraIdIssues++;
                el(body, "imanara_id", imanaraId(install));
                return null;
            case "brand_list":
                body.append("<brands>");
                for (JsonElement e : DATA.getAsJsonArray("brands")) {
                    JsonObject b = e.getAsJsonObject();
                    body.append("<brand id=\"").append(esc(s(b, "id"))).append("\" name=\"").append(esc(s(b, "name")))
                            .append("\" order=\"").append(s(b, "order")).append("\"/>");
                }
                body.append("</brands>");
                return null;
            case "contact_code": {
                // prefix + issue number (7 digits) + check digit (digit sum mod 10)
                String digits = String.format("%07d", install.seq);
                int sum = 0;
                for (char c : digits.toCharArray()) {
                    sum += c - '0';
                }
                el(body, "contact_code", s(DATA, "contact_code_prefix") + digits + (sum % 10));
                return null;
            }
            case "shop_search":
                return shopSearch(p, body);
            case "location":
                if (p.get("lat") == null || p.get("lon") == null) {
                    return "lat / lon がありません";
                }
                install.lat = num(p.get("lat"));
                install.lon = num(p.get("lon"));
                el(body, "nearest_distance", String.valueOf(Math.round(nearestDistance(install.lat, install.lon))));
                return null;
            default:
                return NO_SUCH_CALL;
        }
    }

    private String installId(String given, StringBuilder body) {
        String id = given != null && INSTALL_ID.matcher(given).matches() ? given : UUID.randomUUID().toString().replace("-", "");
        if (!INSTALLS.containsKey(id)) {
            INSTALLS.put(id, new Install(INSTALLS.size() + 1));
        }
        el(body, "install_id", id);
        el(body, "imanara_id", imanaraId(INSTALLS.get(id)));
        return null;
    }

    /** IM + issue number of the install (7 digits) + how many times its Imanara id was issued (2 digits). */
    private static String imanaraId(Install install) {
        return "IM" + String.format("%07d%02d", install.seq, install.imanaraIdIssues);
    }

    private String version(Map<String, String> p, String host, StringBuilder body) {
        JsonObject app = DATA.getAsJsonObject("app").getAsJsonObject(String.valueOf(p.get("os")));
        String current = p.get("app_version");
        if (app == null || current == null) {
            return "os / app_version がありません";
        }
        String type = compare(current, s(app, "min_version")) < 0 ? "2"
                : compare(current, s(app, "latest_version")) < 0 ? "1" : "0";
        JsonObject resource = DATA.getAsJsonObject("common_resource");
        el(body, "version_up_type", type);
        el(body, "latest_version", s(app, "latest_version"));
        el(body, "common_resource_version", s(resource, "version"));
        el(body, "common_resource_url", host + "/files/" + s(resource, "file"));
        return null;
    }

    private String shopSearch(Map<String, String> p, StringBuilder body) {
        if (p.get("lat") == null || p.get("lon") == null) {
            return "lat / lon がありません";
        }
        final double lat = num(p.get("lat"));
        final double lon = num(p.get("lon"));
        double range = p.get("range") == null ? Double.MAX_VALUE : num(p.get("range"));
        String keyword = p.get("keyword");
        String area = p.get("area");
        boolean couponOnly = "true".equals(p.get("coupon_only"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject shop : shops()) {
            String names = s(shop, "company_name") + " " + s(shop, "shop_name") + " " + s(shop, "address");
            if (distance(lat, lon, shop) <= range
                    && (keyword == null || keyword.isEmpty() || names.contains(keyword))
                    && (area == null || area.isEmpty() || String.valueOf(s(shop, "address")).contains(area))
                    && (!couponOnly || couponCount(shop) > 0)) {
                hits.add(shop);
            }
        }
        Collections.sort(hits, Comparator.comparingDouble(shop -> distance(lat, lon, shop)));
        int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset"));
        int limit = p.get("limit") == null ? hits.size() : Integer.parseInt(p.get("limit"));
        body.append("<shops>");
        for (int i = offset; i < hits.size() && i < offset + limit; i++) {
            el(body, "shop_id", s(hits.get(i), "shop_id"));
        }
        body.append("</shops>");
        el(body, "total", String.valueOf(hits.size()));
        return null;
    }

    private double nearestDistance(double lat, double lon) {
        double best = Double.MAX_VALUE;
        for (JsonObject shop : shops()) {
            best = Math.min(best, distance(lat, lon, shop));
        }
        return best;
    }

    private void favorites(Install install, StringBuilder body) {
        body.append("<favorite_shops>");
        for (String id : install.favorites) {
            el(body, "shop_id", id);
        }
        body.append("</favorite_shops>");
    }

    private JsonObject currentAd() {
        String now = StubServer.formatJst(new Date());
        for (JsonElement e : DATA.getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject();
            if (StubServer.jstDate(s(ad, "start")).compareTo(now) <= 0 && now.compareTo(StubServer.jstDate(s(ad, "end"))) < 0) {
                return ad;
            }
        }
        return null;
    }

    // ---- shops: those of the MA BaaS data ----

    private static List<JsonObject> shops() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : StubServer.readJson("baas.json").getAsJsonObject().getAsJsonArray("shops")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject shop(String id) {
        for (JsonObject shop : shops()) {
            if (s(shop, "shop_id").equals(id)) {
                return shop;
            }
        }
        return null;
    }

    /** Coupons of the shop not yet closed. */
    private static int couponCount(JsonObject shop) {
        String now = StubServer.formatJst(new Date());
        int count = 0;
        for (JsonElement c : shop.getAsJsonArray("coupons")) {
            if (StubServer.jstDate(s(c.getAsJsonObject(), "close_date")).compareTo(now) >= 0) {
                count++;
            }
        }
        return count;
    }

    /** Metres between a point and a shop (haversine). */
    static double distance(double lat, double lon, JsonObject shop) {
        double lat2 = num(s(shop, "lat"));
        double lon2 = num(s(shop, "lon"));
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- helpers ----

    private static int compare(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static double num(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void el(StringBuilder body, String name, String value) {
        body.append('<').append(name).append('>').append(value == null ? "" : esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
