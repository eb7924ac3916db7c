/*
 * Contract for loading and holding benefits, grouped into categories that each map to a list of
 * BenefitData. Fetching whole data, refreshing one category and appending the next page are
 * separate calls. Each fetching call takes the calling MAActivity and reports its outcome through
 * one of the three one-method listener interfaces.
 */
package com.lv.imanara.module.benefits;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.maapi.result.entity.BenefitData;

import java.util.ArrayList;
import java.util.List;

/**
 * 特典情報の取得・保持
 */
public interface BenefitRepository {

    /**
     * アプリ特典・店舗特典の先頭ページを取得し直す。listener は null 可。
     */
    void fetchAll(OnAllFetchFinishListener listener, MAActivity activity);

    /**
     * カテゴリーの先頭ページを取得し直し、そのカテゴリーの特典だけを置き換える。店舗特典のカテゴリーは店舗特典の先頭ページ。
     */
    void executeRefresh(BenefitCategory category, OnRefreshFinishListener listener, MAActivity activity);

    /**
     * カテゴリーの属する種類の次のページを取得して末尾に追加する。
     */
    void executeAddNext(BenefitCategory category, OnAddNextFinishListener listener, MAActivity activity);

    /**
     * Categories known to the repository; they serve as keys for getListByCategory.
     */
    List<BenefitCategory> getCategoryList();

    ArrayList<BenefitData> getListByCategory(BenefitCategory category);

    interface OnAllFetchFinishListener {
        /**
         * @param isSuccess 両方の取得に成功したか
         */
        void onAllFetchFinished(boolean isSuccess);
    }

    interface OnRefreshFinishListener {
        /**
         * @param refreshed 取得し直せたか
         */
        void onRefreshFinished(boolean refreshed);
    }

    interface OnAddNextFinishListener {
        /**
         * @param added 特典が追加されたか
         */
        void onAddNextFinished(boolean added);
    }
}
