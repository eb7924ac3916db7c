/*
 * Mutable, serializable set of shop search filters held in public fields. A new instance has null
 * IDs, names and keyword, rangeOfPlace 0 and couponOnlySearch false, which the class comment
 * treats as no condition.
 */
package com.lv.imanara.core.module.data;

import java.io.Serializable;

/**
 * 店舗検索条件. 新規作成時は条件なし (全店舗).
 */
public class ShopSearchCondition implements Serializable {

    public String prefectureId;
    public String prefectureName;
    public String municipalityId;
    public String municipalityName;
    public String businessCategoryId;
    public String businessCategoryName;
    /** 場所の名前 */
    public String nameOfPlace;
    /** 場所の検索距離 (m) */
    public int rangeOfPlace;
    public String centralLatitudeOfPlace;
    public String centralLongtitudeOfPlace;
    public String keyword;
    /** クーポンのある店舗のみ */
    public boolean couponOnlySearch;
}
