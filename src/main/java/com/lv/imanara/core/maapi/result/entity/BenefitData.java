/*
 * Holds one benefit entry read from the benefit_data element of both benefit responses. Every
 * field is optional: the strings stay null and categoryOrder stays 0 when their elements are
 * missing.
 */
package com.lv.imanara.core.maapi.result.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * お得情報 (特典) 1件。benefitType: "1"=アプリ特典 (shopId があれば店舗特典) "2"=個別特典。
 * 日時 (releaseDay, closeDay) は JST の yyyyMMddHHmmss。
 */
@Root(name = "benefit_data", strict = false)
public class BenefitData implements Serializable {

    @Element(name = "shop_id", required = false)
    public String shopId;
    @Element(name = "shop_account_id", required = false)
    public String shopAccountId;
    @Element(name = "company_name", required = false)
    public String companyName;
    @Element(name = "benefit_id", required = false)
    public String benefitId;
    @Element(name = "benefit_title", required = false)
    public String benefitTitle;
    @Element(name = "benefit_image", required = false)
    public String benefitImage;
    @Element(name = "benefit_text", required = false)
    public String benefitText;
    @Element(name = "notice_text", required = false)
    public String noticeText;
    /**
     * The dates are kept as raw strings; nothing in this class parses them into date objects.
     */
    @Element(name = "release_day", required = false)
    public String releaseDay;
    @Element(name = "close_day", required = false)
    public String closeDay;
    @Element(name = "url", required = false)
    public String url;
    /**
     * Kept as the raw string, such as "1" or "2", not as a number.
     */
    @Element(name = "benefit_type", required = false)
    public String benefitType;
    @Element(name = "category_id", required = false)
    public String categoryId;
    @Element(name = "category_name", required = false)
    public String categoryName;
    /**
     * This is a primitive int, so an absent element reads as 0.
     */
    @Element(name = "category_order", required = false)
    public int categoryOrder;
    /** "1" のとき店舗情報を添える */
    @Element(name = "flg_shop_attach", required = false)
    public String flgShopAttach;
    @Element(name = "link_type", required = false)
    public String linkType;

    /**
     * Builds debug text from three fields. With benefitId "10", benefitType "1" and title "Sale"
     * it gives "10:1 Sale", and any null field prints as "null".
     */
    @Override
    public String toString() {
        return benefitId + ":" + benefitType + " " + benefitTitle;
    }
}
