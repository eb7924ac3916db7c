/*
 * Finds the single shop closest to a location in two chained requests. First, an app-server search
 * asks for one ID. Then ShopSearchExecutor.fetchShopDetails looks up that ID's details. Both
 * subscriptions are kept so stop can cancel whichever step is in flight, and fetch calls stop
 * first so a new location replaces any earlier request. Each outcome ends in one onFetched call on
 * the registered listener, with null standing for no shop, an error or a non-ok status.
 */
package com.lv.imanara.core.base.logic;

import android.location.Location;

import com.lv.imanara.core.base.logic.network.result.ApiShopListResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;

import java.util.List;

import rx.Observer;
import rx.Subscription;

/**
 * 指定地点から最も近い店舗を取得する。見つからない・失敗したときは null を返す。
 */
public class NearestShopFetcher {

    public interface NearestShopFetcherListener {
        void onFetched(Shop shop);
    }

    private final MAActivity mMAActivity;
    /**
     * Optional; while it is null, notifyFetched drops results without error.
     */
    private NearestShopFetcherListener mListener;
    private Subscription mSearchSubscription;
    /**
     * Assigned only inside the search callback once IDs arrive, so it stays null until the first
     * step has succeeded.
     */
    private Subscription mDetailSubscription;

    public NearestShopFetcher(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void setNearestShopFetcherListener(NearestShopFetcherListener listener) {
        mListener = listener;
    }

    public void fetch(Location location) {
        stop();
        // A null range sets no distance limit, and limit 1 with offset 0 asks for just the first,
        // nearest ID; keyword, area and coupon filters are all null.
        mSearchSubscription = ApiConnectManager.subscribe(ApiConnectManager.getInstance().searchShops(
                mMAActivity.getWindowId(), location.getLatitude(), location.getLongitude(), null, 1, 0, null, null, null),
                new Observer<ApiShopListResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("NearestShopFetcher failed: " + e);
                        notifyFetched(null);
                    }

                    @Override
                    public void onNext(ApiShopListResult result) {
                        // A missing result, a non-ok stat or an empty ID list ends the chain here
                        // with null, so no detail request is made.
                        if (result == null || !result.isOk() || result.shopIds.isEmpty()) {
                            notifyFetched(null);
                            return;
                        }
                        mDetailSubscription = ShopSearchExecutor.fetchShopDetails(mMAActivity, result.shopIds,
                                new Observer<List<Shop>>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        notifyFetched(null);
                                    }

                                    @Override
                                    public void onNext(List<Shop> shops) {
                                        // fetchShopDetails reports failure as onNext(null), so
                                        // this branch covers both a failed lookup and an empty
                                        // list; otherwise the first shop returned is the nearest
                                        // one.
                                        notifyFetched(shops == null || shops.isEmpty() ? null : shops.get(0));
                                    }
                                });
                    }
                });
    }

    private void notifyFetched(Shop shop) {
        if (mListener != null) {
            mListener.onFetched(shop);
        }
    }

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
