/*
 * Asks the app server about this build's version and turns the answer into one listener call:
 * forced update, optional update, no update, or failure. Each of the three success calls also says
 * whether the common resource bundle needs refreshing. check cancels any earlier request first, so
 * only the latest answer is delivered.
 */
package com.lv.imanara.core.base.logic;

import android.text.TextUtils;

import com.dortalor.BuildConfig;
import com.lv.imanara.core.base.logic.network.result.ApiVersionResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;

import rx.Observer;
import rx.Subscription;

/**
 * アプリのバージョンアップ要否 (任意 / 強制) と、共通リソースの更新要否をサーバに問い合わせる。
 * 共通リソースは、サーバの最新バージョンが端末に展開済みのバージョンと異なるとき更新する。
 */
public class VersionChecker {

    public interface VersionCheckListener {
        /** バージョンアップ不要 */
        void onChecked(boolean shouldCommonResourceUpdate);

        /** 任意バージョンアップ */
        void onNewerVersionAvailable(boolean shouldCommonResourceUpdate);

        /** 強制バージョンアップ */
        void onMustVersionUp(boolean shouldCommonResourceUpdate);

        void onCheckFailed();
    }

    private final MAActivity mMAActivity;
    private final VersionCheckListener mListener;
    /**
     * Held so cancel can stop a pending check; replaced on each check.
     */
    private Subscription mSubscription;

    public VersionChecker(MAActivity maActivity, VersionCheckListener listener) {
        mMAActivity = maActivity;
        mListener = listener;
    }

    public void check() {
        cancel();
        // BuildConfig.VERSION_NAME is sent as the app version; no InstallID goes with this
        // request.
        mSubscription = ApiConnectManager.subscribe(
                ApiConnectManager.getInstance().getVersionInfo(mMAActivity.getWindowId(), BuildConfig.VERSION_NAME),
                new Observer<ApiVersionResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("VersionChecker onError: " + e);
                        // Network errors, HTTP errors and parse failures from the request all
                        // arrive here.
                        mListener.onCheckFailed();
                    }

                    @Override
                    public void onNext(ApiVersionResult result) {
                        if (result == null || !result.isOk()) {
                            mListener.onCheckFailed();
                            return;
                        }
                        // An update is needed only when the server names a version that differs
                        // from the stored zip version. For example, server "5" with stored "4"
                        // gives true; server "" gives false whatever is stored; stored null with
                        // server "5" gives true.
                        boolean shouldCommonResourceUpdate = !TextUtils.isEmpty(result.commonResourceVersion)
                                && !result.commonResourceVersion.equals(PreferencesManager.getZipFileVersion());
                        LogUtil.d("VersionChecker versionUpType:" + result.versionUpType + " commonResource:"
                                + PreferencesManager.getZipFileVersion() + "->" + result.commonResourceVersion);
                        // Force is checked before normal; any other type, including "0", null or
                        // an unknown value, counts as no update.
                        if (ApiVersionResult.VERSION_UP_FORCE.equals(result.versionUpType)) {
                            mListener.onMustVersionUp(shouldCommonResourceUpdate);
                        } else if (ApiVersionResult.VERSION_UP_NORMAL.equals(result.versionUpType)) {
                            mListener.onNewerVersionAvailable(shouldCommonResourceUpdate);
                        } else {
                            mListener.onChecked(shouldCommonResourceUpdate);
                        }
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
