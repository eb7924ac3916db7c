/*
 * Holds one coupon read from the common_coupon element, plus derived checks on its download
 * status, stock, activity and dates. Status is not read from the XML, so it changes only when code
 * assigns it. The date checks parse the yyyyMMddHHmmss strings at a fixed +09:00 offset through
 * one shared formatter.
 */
package com.lv.imanara.core.maapi.result.entity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * 共通クーポン (MA BaaS の共通・個別クーポン一覧の1件。ダウンロード済みクーポンの DB 行も兼ねる)
 * couponType: 1=共通 2=個別 3=共通(チェックイン) 4=個別(チェックイン)
 * status: 0=未取得 1=ダウンロード済み 2=使用(交換)済み
 * exchangeType: 0=見せるだけ 1=交換 2=交換コード入力で交換
 */
@Root(name = "common_coupon", strict = false)
public class CommonCoupon implements Serializable {

    /** 日時文字列 (yyyyMMddHHmmss) は日本時間 (JST は夏時間がないので +09:00 固定) */
    private static final DateTimeFormatter JST_FORMAT =
            DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DateTimeZone.forOffsetHours(9));

    @Element(name = "common_coupon_id", required = false)
    public String commonCouponId;
    @Element(name = "coupon_type", required = false)
    public String couponType;
    @Element(name = "exchange_id", required = false)
    public String exchangeId;
    @Element(name = "common_coupon_exchange_id", required = false)
    public String commonCouponExchangeId;
    @Element(name = "download_id", required = false)
    public String downloadId;
    /**
     * This field has no annotation, so parsing leaves it at 0 (not obtained) until code sets it.
     */
    public int status;
    @Element(name = "exchange_type", required = false)
    public int exchangeType;
    @Element(name = "max_sheet", required = false)
    public int maxSheet;
    @Element(name = "download_count", required = false)
    public int downloadCount;
    @Element(name = "common_coupon_image_url", required = false)
    public String commonCouponImageUrl;
    @Element(name = "inactive_image", required = false)
    public String inactiveImage;
    @Element(name = "inactive_title", required = false)
    public String inactiveTitle;
    @Element(name = "inactive_text", required = false)
    public String inactiveText;
    @Element(name = "common_coupon_title", required = false)
    public String commonCouponTitle;
    @Element(name = "common_coupon_text", required = false)
    public String commonCouponText;
    @Element(name = "notice_text", required = false)
    public String noticeText;
    @Element(name = "url", required = false)
    public String url;
    @Element(name = "barcode_image_url", required = false)
    public String barcodeImageUrl;
    @Element(name = "category_id", required = false)
    public String categoryId;
    @Element(name = "category_name", required = false)
    public String categoryName;
    @Element(name = "category_order", required = false)
    public int categoryOrder;
    @Element(name = "release_date", required = false)
    public String releaseDate;
    @Element(name = "close_date", required = false)
    public String closeDate;
    /** "1" のとき有効 (チェックイン型は店舗でチェックインするまで "0") */
    @Element(name = "active", required = false)
    public String active;

    /**
     * True for status 1 or 2, so an exchanged coupon also counts as downloaded; 0 and any other
     * value give false.
     */
    public boolean isDownloaded() {
        return status == 1 || status == 2;
    }

    public boolean isExchanged() {
        return status == 2;
    }

    /** 終了日時を過ぎているか */
    public boolean isExpired() {
        // A missing or empty closeDate means the coupon never expires. Otherwise the date is
        // compared with the current instant, so the device's time-zone setting does not change the
        // outcome.
        DateTime close = parse(closeDate);
        return close != null && close.isBeforeNow();
    }

    /** 配布枚数の上限 (0 は無制限) に達しているか */
    public boolean isSold() {
        // With maxSheet 100, a downloadCount of 100 gives true and 99 gives false; a maxSheet of 0
        // or below always gives false.
        return maxSheet > 0 && downloadCount >= maxSheet;
    }

    public boolean isActiveAsBoolean() {
        // Only the exact string "1" counts as active; null, "0" and any other value are inactive.
        return "1".equals(active);
    }

    public DateTime getReleaseDateAsDateTime() {
        // Returns null when releaseDate is null or empty.
        return parse(releaseDate);
    }

    private static DateTime parse(String yyyyMMddHHmmss) {
        if (yyyyMMddHHmmss == null || yyyyMMddHHmmss.isEmpty()) {
            return null;
        }
        // A string that does not match the pattern makes Joda throw IllegalArgumentException,
        // which reaches the callers of isExpired and getReleaseDateAsDateTime.
        return JST_FORMAT.parseDateTime(yyyyMMddHHmmss);
    }
}
