/*
 * Loads the details of one shop ID from MA BaaS and hands the first returned shop to the listener.
 * Failures never reach the listener: an exception, or a null, non-ok or empty result, goes to
 * MaBaasApiUtil.checkApiFailure with this activity instead. Each fetch starts a new request for
 * the ID given at construction.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiShopDetailResult;
import com.lv.imanara.core.maapi.result.entity.Shop;

import java.util.Collections;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;

/**
 * 店舗 ID の店舗詳細を MA BaaS から取得する。取得できたときだけリスナーに渡し、
 * 失敗したときは通信エラーのダイアログを出す。
 */
public class ShopFetcher {

    public interface ShopFetchListener {
        void onFetched(Shop shop);
    }

    private final MAActivity mMAActivity;
    private final String mShopId;
    private ShopFetchListener mListener;

    public ShopFetcher(MAActivity maActivity, String shopId) {
        mMAActivity = maActivity;
        mShopId = shopId;
    }

    public void setShopFetchListener(ShopFetchListener listener) {
        mListener = listener;
    }

    public void fetch() {
        MaBaasApiUtil.execShopDetail(Collections.singletonList(mShopId), mMAActivity.getWindowId(),
                mMAActivity.getUserAgent(), new Observer<MaBaasApiShopDetailResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("ShopFetcher failed: " + e);
                        // No result object exists after an exception, so null is passed as the
                        // result.
                        MaBaasApiUtil.checkApiFailure(null, mMAActivity, null);
                    }

                    @Override
                    public void onNext(MaBaasApiShopDetailResult result) {
                        // Checks stat against "ok" directly, then that the shop list exists and is
                        // non-empty, so get(0) below cannot go out of range.
                        if (result == null || !"ok".equals(result.stat)
                                || result.getShopList() == null || result.getShopList().isEmpty()) {
                            MaBaasApiUtil.checkApiFailure(result, mMAActivity, null);
                            return;
                        }
                        if (mListener != null) {
                            mListener.onFetched(result.getShopList().get(0));
                        }
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        // Hands the RetrofitError back unchanged rather than wrapping it in
                        // another Throwable.
                        return cause;
                    }
                });
    }
}
