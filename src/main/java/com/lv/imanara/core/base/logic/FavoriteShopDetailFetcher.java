/*
 * Reads the user's favorite list from the User singleton, asks ShopSearchExecutor for the shop
 * details and passes the list to an optional listener, or null on error. fetch replaces any
 * running request, and stop unsubscribes it so the listener hears nothing more.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;

import java.util.List;

import rx.Observer;
import rx.Subscription;

/**
 * お気に入り店舗の店舗詳細 (クーポン件数を含む) を MA BaaS から取得する。失敗したときは null を返す。
 */
public class FavoriteShopDetailFetcher {

    public interface FavoriteShopDetailFetcherListener {
        void onFetched(List<Shop> resList);
    }

    private final MAActivity mMAActivity;
    private FavoriteShopDetailFetcherListener mListener;
    private Subscription mSubscription;

    public FavoriteShopDetailFetcher(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void setFavoriteShopDetailFetcherListener(FavoriteShopDetailFetcherListener listener) {
        mListener = listener;
    }

    public void fetch() {
        stop();
        // The favorite list is read when fetch is called, so favorites changed afterwards need
        // another fetch.
        mSubscription = ShopSearchExecutor.fetchShopDetails(mMAActivity, User.getInstance().getFavoriteList(mMAActivity),
                new Observer<List<Shop>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is neither logged nor passed on; the listener only sees null.
                        notifyFetched(null);
                    }

                    @Override
                    public void onNext(List<Shop> shops) {
                        // The list is passed on as it arrives, without checking for null or empty.
                        notifyFetched(shops);
                    }
                });
    }

    private void notifyFetched(List<Shop> shops) {
        if (mListener != null) {
            mListener.onFetched(shops);
        }
    }

    public void stop() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }
}
