/*
 * Fetches the floating advertisement and writes the outcome into PreferencesManager, where the
 * COMMERCIAL flag and the CM_* values are later read for display. The error path and both response
 * paths end with onFetchFinished. fetch cancels any earlier subscription first, and cancel
 * unsubscribes so neither the preferences nor the listener are touched after it.
 */
package com.lv.imanara.core.base.logic;

import android.text.TextUtils;

import com.lv.imanara.core.base.logic.network.result.ApiFloatingAdResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;

import rx.Observer;
import rx.Subscription;

/**
 * フローティング広告をサーバから取得し、FloatingAdvertisement が表示に使う CM_* を保存する。
 * 取得できた場合 COMMERCIAL は "success" (広告がなければ CM_ID は空)、失敗した場合は "failure"。
 * 成否にかかわらず最後に onFetchFinished を呼ぶ。
 */
public class FloatingAdvertisementFetcher {

    public interface FloatingAdvertisementFetchedListener {
        void onFetchFinished();
    }

    /**
     * The two values written to COMMERCIAL; package-visible so code reading the flag can compare
     * against them.
     */
    static final String COMMERCIAL_SUCCESS = "success";
    static final String COMMERCIAL_FAILURE = "failure";

    private final MAActivity mMAActivity;
    private final FloatingAdvertisementFetchedListener mListener;
    private Subscription mSubscription;

    public FloatingAdvertisementFetcher(MAActivity maActivity, FloatingAdvertisementFetchedListener listener) {
        mMAActivity = maActivity;
        mListener = listener;
    }

    public void fetch() {
        // Drops any request still running, so results from an older fetch cannot overwrite newer
        // values.
        cancel();
        mSubscription = ApiConnectManager.subscribe(
                ApiConnectManager.getInstance().getFloatingAdvertisement(mMAActivity.getWindowId()),
                new Observer<ApiFloatingAdResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("FloatingAdvertisementFetcher onError: " + e);
                        // On error only COMMERCIAL changes; the CM_* values keep whatever the last
                        // successful fetch stored.
                        PreferencesManager.setCOMMERCIAL(COMMERCIAL_FAILURE);
                        mListener.onFetchFinished();
                    }

                    @Override
                    public void onNext(ApiFloatingAdResult result) {
                        if (result != null && result.isOk()) {
                            PreferencesManager.setCOMMERCIAL(COMMERCIAL_SUCCESS);
                            // A null id is stored as an empty string, which also means there is no
                            // advertisement.
                            PreferencesManager.setCM_ID(result.cmId == null ? "" : result.cmId);
                            // Text, link and image are stored as received, null included.
                            PreferencesManager.setCM_TEXT(result.cmText);
                            PreferencesManager.setCM_LINK(result.cmLink);
                            PreferencesManager.setCM_IMAGE(result.cmImage);
                            // 起動ごとに一度表示する (閉じると false になる)
                            PreferencesManager.setCM_RESUME(!TextUtils.isEmpty(result.cmId));
                        } else {
                            // A null or not-ok result is handled like an error, and earlier CM_*
                            // values remain.
                            PreferencesManager.setCOMMERCIAL(COMMERCIAL_FAILURE);
                        }
                        // Called after the preferences are written, so the listener can read the
                        // new values.
                        mListener.onFetchFinished();
                    }
                });
    }

    public void cancel() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }
}
