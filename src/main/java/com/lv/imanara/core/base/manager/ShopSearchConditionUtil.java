/*
 * Keeps two shop search conditions: a temporary one held in a static field that screens edit in
 * memory, and the current one stored through SharedPreferencesUtil under the PREF_ keys statically
 * imported from PreferencesManager. Edits go to the temporary object and become the current
 * condition only when overwriteCurrentShopSearchConditionByTemporaryShopSearchCondition copies
 * them out. The temporary condition lives only in memory, so it does not outlast the process.
 */
package com.lv.imanara.core.base.manager;

import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.module.data.ShopSearchCondition;

import static com.lv.imanara.core.base.manager.PreferencesManager.*;

/**
 * 店舗検索条件. 画面で編集中の条件 (一時条件, メモリ上) と、検索に使う現在の条件 (プリファレンス) を持つ.
 */
public final class ShopSearchConditionUtil {

    /**
     * Starts as an empty condition. The getter returns this same instance, so changes made through
     * it are seen by every caller until set replaces the reference.
     */
    private static ShopSearchCondition sTemporaryShopSearchCondition = new ShopSearchCondition();

    private ShopSearchConditionUtil() {
    }

    public static ShopSearchCondition getTemporaryShopSearchCondition() {
        return sTemporaryShopSearchCondition;
    }

    public static void setTemporaryShopSearchCondition(ShopSearchCondition condition) {
        sTemporaryShopSearchCondition = condition;
    }

    /** 保存されている現在の検索条件. */
    public static ShopSearchCondition getCurrentShopSearchCondition() {
        // Builds a new object from the twelve stored values on each call, so changing the result
        // does not change what is stored until the overwrite method saves it.
        ShopSearchCondition c = new ShopSearchCondition();
        c.prefectureId = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_PREFECTURE_ID);
        c.prefectureName = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_PREFECTURE_NAME);
        c.municipalityId = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_ID);
        c.municipalityName = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_NAME);
        c.businessCategoryId = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_ID);
        c.businessCategoryName = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_NAME);
        c.nameOfPlace = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_NAME_OF_PLACE);
        c.rangeOfPlace = SharedPreferencesUtil.getInt(PREF_SHOP_SEARCH_CONDITION_RANGE_OF_PLACE);
        c.centralLatitudeOfPlace = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_CENTRAL_LATITUDE_OF_PLACE);
        c.centralLongtitudeOfPlace = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_CENTRAL_LONGTITUDE_OF_PLACE);
        c.keyword = SharedPreferencesUtil.getString(PREF_SHOP_SEARCH_CONDITION_KEYWORD);
        c.couponOnlySearch = SharedPreferencesUtil.getBoolean(PREF_SHOP_SEARCH_CONDITION_COUPON_ONLY_SEARCH);
        return c;
    }

    /** 一時条件を現在の条件として保存する. */
    public static void overwriteCurrentShopSearchConditionByTemporaryShopSearchCondition() {
        // The reference is read once, so all twelve fields come from the same object; it must not
        // be null.
        ShopSearchCondition c = sTemporaryShopSearchCondition;
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_PREFECTURE_ID, c.prefectureId);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_PREFECTURE_NAME, c.prefectureName);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_ID, c.municipalityId);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_MUNICIPALITY_NAME, c.municipalityName);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_ID, c.businessCategoryId);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_BUSINESS_CATEGORY_NAME, c.businessCategoryName);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_NAME_OF_PLACE, c.nameOfPlace);
        // rangeOfPlace is the only int and couponOnlySearch the only boolean, and the rest are
        // strings; each value is written under the same key that the getter reads.
        SharedPreferencesUtil.setInt(PREF_SHOP_SEARCH_CONDITION_RANGE_OF_PLACE, c.rangeOfPlace);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_CENTRAL_LATITUDE_OF_PLACE, c.centralLatitudeOfPlace);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_CENTRAL_LONGTITUDE_OF_PLACE, c.centralLongtitudeOfPlace);
        SharedPreferencesUtil.setString(PREF_SHOP_SEARCH_CONDITION_KEYWORD, c.keyword);
        SharedPreferencesUtil.setBoolean(PREF_SHOP_SEARCH_CONDITION_COUPON_ONLY_SEARCH, c.couponOnlySearch);
    }
}
