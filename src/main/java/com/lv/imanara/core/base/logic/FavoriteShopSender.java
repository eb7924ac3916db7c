/*
 * Posts the device's favorite shop list, read from the User singleton, to the server and only logs
 * the outcome.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.base.logic.network.result.ApiFavoriteShopResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.model.actor.User;

import rx.Observer;

/**
 * 端末のお気に入り店舗一覧をサーバに送る。
 */
public class FavoriteShopSender {

    private final MAActivity mMAActivity;

    public FavoriteShopSender(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void start() {
        // The subscription is not kept, so the upload cannot be cancelled and no caller learns
        // whether it worked.
        ApiConnectManager.subscribe(ApiConnectManager.getInstance().sendFavoriteShops(mMAActivity.getWindowId(),
                User.getInstance().getFavoriteList(mMAActivity)), new Observer<ApiFavoriteShopResult>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("FavoriteShopSender failed: " + e);
            }

            @Override
            public void onNext(ApiFavoriteShopResult result) {
                // The log shows the stat and the shop ids the server returned.
                LogUtil.d("FavoriteShopSender sent: " + (result == null ? null : result.stat + " " + result.shopIds));
            }
        });
    }
}
