/*
 * Holds one shop parsed from XML into private fields with getters, and adds a distance computed on
 * demand from a given point. calculateDistance must run before getDistance,
 * getDistanceForPresentation or the distance entry of toMap return anything but null. toMap and
 * toShareString turn the same fields into a map and into newline-joined text.
 */
package com.lv.imanara.core.maapi.result.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 店舗 (MA BaaS の店舗詳細・店舗検索の1件)。ダウンロードした店舗クーポンもこの形で扱う (coupon_*)。
 * 選択店舗としてシリアライズ保存される。
 */
@Root(name = "shop", strict = false)
public class Shop implements Serializable {

    /**
     * Mean Earth radius in metres, used by the great-circle formula.
     */
    private static final double EARTH_RADIUS_M = 6371000d;

    @Element(name = "shop_id", required = false)
    private String shopId;
    @Element(name = "shop_account_id", required = false)
    private String shopAccountId;
    @Element(name = "company_name", required = false)
    private String companyName;
    @Element(name = "shop_name", required = false)
    private String shopName;
    @Element(name = "address", required = false)
    private String address;
    @Element(name = "tel", required = false)
    private String tel;
    /**
     * These are primitives, so a missing coordinate reads as 0.0 and the distance is then measured
     * to that point.
     */
    @Element(name = "lat", required = false)
    private double lat;
    @Element(name = "lon", required = false)
    private double lon;
    @Element(name = "url", required = false)
    private String url;
    @Element(name = "image_url", required = false)
    private String imageUrl;
    /** この店舗で取得できるクーポンの数 */
    @Element(name = "coupon_count", required = false)
    private int couponCount;
    @Element(name = "coupon_id", required = false)
    private String couponId;
    @Element(name = "coupon_title", required = false)
    private String couponTitle;
    @Element(name = "coupon_text", required = false)
    private String couponText;
    @Element(name = "coupon_close_date", required = false)
    private String couponCloseDate;

    /** calculateDistance で求めた距離 (m)。未計算は null */
    private Double distance;

    public String getShopId() { return shopId; }
    public String getShopAccountId() { return shopAccountId; }
    public String getCompanyName() { return companyName; }
    public String getShopName() { return shopName; }
    public String getAddress() { return address; }
    public String getTel() { return tel; }
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public String getUrl() { return url; }
    public String getImageUrl() { return imageUrl; }
    public int getCouponCount() { return couponCount; }
    public String getCouponId() { return couponId; }
    public String getCouponTitle() { return couponTitle; }
    public String getCouponText() { return couponText; }
    public String getCouponCloseDate() { return couponCloseDate; }
    public Double getDistance() { return distance; }

    /** 指定地点からこの店舗までの距離 (大円距離, m) を求めて保持する */
    public void calculateDistance(double fromLat, double fromLon) {
        // Haversine formula: a is the squared half-chord between the two points. For a latitude
        // difference of 0.009 degrees on the same meridian, the result is about 1000.8 m.
        double dLat = Math.toRadians(lat - fromLat);
        double dLon = Math.toRadians(lon - fromLon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min caps the square root at 1, so rounding can never pass a value above 1 into
        // asin, which would return NaN.
        distance = 2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /** 表示用の距離 (1km 未満は m、以上は小数1桁の km)。未計算は null */
    public String getDistanceForPresentation() {
        if (distance == null) {
            return null;
        }
        // For example, 850.4 m prints "850m", while 999.6 m prints "1000m" because the switch to
        // km is decided before rounding.
        if (distance < 1000d) {
            return Math.round(distance) + "m";
        }
        // Locale.JAPAN fixes the decimal point, so 1000.8 m prints "1.0km" whatever the device
        // locale is.
        return String.format(Locale.JAPAN, "%.1fkm", distance / 1000d);
    }

    /** HTML ページへ渡す形 */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in insertion order. coupon_text and coupon_close_date are
        // not included, and distance is the display string or null.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("shop_id", shopId);
        map.put("shop_account_id", shopAccountId);
        map.put("company_name", companyName);
        map.put("shop_name", shopName);
        map.put("address", address);
        map.put("tel", tel);
        map.put("lat", lat);
        map.put("lon", lon);
        map.put("url", url);
        map.put("image_url", imageUrl);
        map.put("coupon_count", couponCount);
        map.put("coupon_id", couponId);
        map.put("coupon_title", couponTitle);
        map.put("distance", getDistanceForPresentation());
        return map;
    }

    /** 共有メニューで送る文面 */
    public String toShareString() {
        StringBuilder sb = new StringBuilder();
        // Null or empty parts are skipped and the rest are joined with newlines, so company "A",
        // no shop name and address "B" give A and B on two lines.
        for (String s : new String[]{companyName, shopName, couponTitle, address, tel, url}) {
            if (s != null && !s.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
