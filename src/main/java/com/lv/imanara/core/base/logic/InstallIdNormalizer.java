/*
 * Sends a normalize request, keyed by the window id, and on success stores the returned install
 * id, marks it valid and stores the Imanara id if one came back, then calls onSucceeded. Errors
 * and unusable responses call onFailed and write nothing. execute cancels any earlier request
 * first, and cancel stops callbacks from the current one.
 */
package com.lv.imanara.core.base.logic;

import android.text.TextUtils;

import com.lv.imanara.core.base.logic.network.result.ApiInstallIdResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;

import rx.Observer;
import rx.Subscription;

/**
 * InstallID を正規化する。端末の InstallID (未採番なら null) をサーバに送り、
 * サーバが有効と認めた (または新たに採番した) InstallID と、その Imanara ID を保存する。
 */
public class InstallIdNormalizer {

    public interface InstallIdNormalizeListener {
        void onSucceeded();

        void onFailed();
    }

    private final MAActivity mMAActivity;
    private final InstallIdNormalizeListener mListener;
    private Subscription mSubscription;

    public InstallIdNormalizer(MAActivity maActivity, InstallIdNormalizeListener listener) {
        mMAActivity = maActivity;
        mListener = listener;
    }

    public void execute() {
        // Cancels a request still running, so two responses cannot both write the preferences.
        cancel();
        mSubscription = ApiConnectManager.subscribe(
                ApiConnectManager.getInstance().normalizeInstallId(mMAActivity.getWindowId()),
                new Observer<ApiInstallIdResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("InstallIdNormalizer onError: " + e);
                        mListener.onFailed();
                    }

                    @Override
                    public void onNext(ApiInstallIdResult result) {
                        // A result that is ok but carries an empty install id also fails, so an
                        // empty id is never saved and marked valid.
                        if (result == null || !result.isOk() || TextUtils.isEmpty(result.installId)) {
                            LogUtil.e("InstallIdNormalizer failed: " + (result == null ? null : result.message));
                            mListener.onFailed();
                            return;
                        }
                        PreferencesManager.setInstallId(result.installId);
                        // This is the only place in this class that marks the install id valid,
                        // and it is set together with the new id.
                        PreferencesManager.setValidInstallId(true);
                        // An empty Imanara id leaves any stored one unchanged instead of clearing
                        // it.
                        if (!TextUtils.isEmpty(result.imanaraId)) {
                            PreferencesManager.setImanaraID(result.imanaraId);
                        }
                        // Called only after the preferences are written, so the listener sees the
                        // new id.
                        mListener.onSucceeded();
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
