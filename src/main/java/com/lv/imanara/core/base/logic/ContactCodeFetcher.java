/*
 * Asks the server for the user's contact code, keyed by the activity's window id, and passes the
 * answer to the listener given at construction. The listener gets the code for an ok result, or
 * null on an error or on a missing or not-ok result.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.base.logic.network.result.ApiContactCodeResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;

import rx.Observer;

/**
 * 利用者の顧客コードをサーバから取得する。失敗したときは null を返す。
 */
public class ContactCodeFetcher {

    public interface OnContactCodeFetchedListener {
        void onContactCodeFetched(String contactCode);
    }

    private final MAActivity mMAActivity;
    private final OnContactCodeFetchedListener mListener;

    public ContactCodeFetcher(MAActivity maActivity, OnContactCodeFetchedListener listener) {
        mMAActivity = maActivity;
        mListener = listener;
    }

    public void start() {
        // The subscription is not kept, so a started request cannot be cancelled from this class.
        ApiConnectManager.subscribe(ApiConnectManager.getInstance().getContactCode(mMAActivity.getWindowId()),
                new Observer<ApiContactCodeResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("ContactCodeFetcher failed: " + e);
                        mListener.onContactCodeFetched(null);
                    }

                    @Override
                    public void onNext(ApiContactCodeResult result) {
                        // A null result and one failing isOk both become null, the same as a
                        // network error, so the listener cannot tell these cases apart.
                        mListener.onContactCodeFetched(result != null && result.isOk() ? result.contactCode : null);
                    }
                });
    }
}
