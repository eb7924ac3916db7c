/*
 * Searches shops around a point in two steps. First, the app server returns matching shop IDs,
 * nearest first. Then fetchShopDetails loads those shops from MA BaaS. fetch merges an optional
 * ShopSearchCondition with explicit keyword and area overrides before sending, and calls stop
 * first so only the latest search stays subscribed. Each outcome calls the listener once with the
 * caller's requestId: null for any failure, an empty list when nothing matched, otherwise the
 * detail list. fetchShopDetails is static and package-visible, which lets NearestShopFetcher reuse
 * the same detail step.
 */
package com.lv.imanara.core.base.logic;

import android.text.TextUtils;

import com.lv.imanara.core.base.logic.network.result.ApiShopListResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiShopDetailResult;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.ShopSearchCondition;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;
import rx.Subscription;

/**
 * 指定地点の周りの店舗を近い順に検索する。アプリサーバで条件に合う店舗 ID を検索し、
 * MA BaaS から店舗詳細を取得する。失敗したときは null を返す。
 */
public class ShopSearchExecutor {

    public interface SearchShopListFetcherListener {
        void onFetched(List<Shop> shopEntities, long requestId);
    }

    private final MAActivity mMAActivity;
    /**
     * The two subscriptions are held apart because the detail one exists only after the search has
     * returned IDs; stop cancels both.
     */
    private Subscription mSearchSubscription;
    private Subscription mDetailSubscription;

    public ShopSearchExecutor(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    /**
     * @param center    検索の中心
     * @param range     中心からの範囲 (m)
     * @param condition 検索条件 (キーワード・都道府県・市区町村・クーポンありのみ)。null は条件なし
     * @param keyword   null でなければ condition のキーワードに代えて使う
     * @param area      null でなければ condition の地域 (住所) に代えて使う
     * @param requestId 結果と一緒に返す要求の識別子
     */
    public void fetch(LVLocation center, int range, ShopSearchCondition condition, int limit, int offset,
                      String keyword, String area, final long requestId, final SearchShopListFetcherListener listener) {
        stop();
        // Explicit arguments win; the condition fills in only what was passed as null.
        if (keyword == null && condition != null) {
            keyword = condition.keyword;
        }
        if (area == null && condition != null) {
            // Prefecture and municipality are joined with no separator, a null part counting as
            // empty, e.g. prefecture "Aichi" with municipality null gives "Aichi".
            area = (condition.prefectureName == null ? "" : condition.prefectureName)
                    + (condition.municipalityName == null ? "" : condition.municipalityName);
        }
        // Only TRUE or null is produced, never FALSE, so without the filter coupon_only is null,
        // which searchShops treats as no condition.
        Boolean couponOnly = condition != null && condition.couponOnlySearch ? Boolean.TRUE : null;
        // Empty strings are turned into null here, so an area built from two null names is not
        // sent at all.
        mSearchSubscription = ApiConnectManager.subscribe(ApiConnectManager.getInstance().searchShops(
                mMAActivity.getWindowId(), center.getLatToDouble(), center.getLonToDouble(), range, limit, offset,
                TextUtils.isEmpty(keyword) ? null : keyword, TextUtils.isEmpty(area) ? null : area, couponOnly),
                new Observer<ApiShopListResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("ShopSearchExecutor search failed: " + e);
                        listener.onFetched(null, requestId);
                    }

                    @Override
                    public void onNext(ApiShopListResult result) {
                        if (result == null || !result.isOk()) {
                            listener.onFetched(null, requestId);
                        } else if (result.shopIds.isEmpty()) {
                            listener.onFetched(new ArrayList<Shop>(), requestId);
                        } else {
                            mDetailSubscription = fetchShopDetails(mMAActivity, result.shopIds, new Observer<List<Shop>>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    listener.onFetched(null, requestId);
                                }

                                @Override
                                public void onNext(List<Shop> shops) {
                                    // shops is null here when the detail step failed, because
                                    // fetchShopDetails reports failure through onNext(null)
                                    // instead of onError.
                                    listener.onFetched(shops, requestId);
                                }
                            });
                        }
                    }
                });
    }

    /** 店舗 ID の店舗詳細を MA BaaS から取得する (失敗したときは onNext(null)) */
    static Subscription fetchShopDetails(MAActivity activity, List<String> shopIds, final Observer<List<Shop>> observer) {
        // A failure arrives as onNext(null) rather than onError, so callers handle both outcomes
        // in onNext; the returned Subscription lets the caller cancel the lookup.
        return MaBaasApiUtil.execShopDetail(shopIds, activity.getWindowId(), activity.getUserAgent(),
                new Observer<MaBaasApiShopDetailResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("shop detail failed: " + e);
                        observer.onNext(null);
                    }

                    @Override
                    public void onNext(MaBaasApiShopDetailResult result) {
                        // A null result or a stat other than "ok" yields null; an ok result passes
                        // its shop list through, which may itself be null or empty.
                        observer.onNext(result != null && "ok".equals(result.stat) ? result.getShopList() : null);
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                });
    }

    /**
     * With nothing running this does nothing; the fields are nulled so a later stop does not
     * unsubscribe the same request twice.
     */
    public void stop() {
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
            mSearchSubscription = null;
        }
        if (mDetailSubscription != null) {
            mDetailSubscription.unsubscribe();
            mDetailSubscription = null;
        }
    }
}
