/*
 * Fetches the extra member attribute definitions from the server, hands their property list to
 * MemberAttributeManager and then calls onSucceeded. An error or a stat other than "ok" calls
 * onFailed and leaves the manager unchanged. start replaces a running request, and cancel stops
 * its callbacks.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.module.data.multi.info;

import rx.Observer;
import rx.Subscription;

/**
 * 会員状態情報 (サーバが追加する会員属性の項目定義) を取得し、MemberAttributeManager に設定する。
 */
public class MemberInfoMultiListUpdater {

    public interface MemberInfoMultiListUpdateListener {
        void onSucceeded();

        void onFailed();
    }

    private final MAActivity mMAActivity;
    private final MemberInfoMultiListUpdateListener mListener;
    private Subscription mSubscription;

    public MemberInfoMultiListUpdater(MAActivity maActivity, MemberInfoMultiListUpdateListener listener) {
        mMAActivity = maActivity;
        mListener = listener;
    }

    public void start() {
        // Cancels a request still running, so only the newest response reaches the manager and
        // listener.
        cancel();
        mSubscription = ApiConnectManager.subscribe(
                ApiConnectManager.getInstance().getMemberInfoMulti(mMAActivity.getWindowId()),
                new Observer<info>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("MemberInfoMultiListUpdater onError: " + e);
                        mListener.onFailed();
                    }

                    @Override
                    public void onNext(info result) {
                        // stat must equal "ok" exactly; a null result is treated the same as a
                        // failed one.
                        if (result == null || !"ok".equals(result.stat)) {
                            mListener.onFailed();
                            return;
                        }
                        // The properties are set before the listener runs, so onSucceeded can read
                        // them from MemberAttributeManager.
                        MemberAttributeManager.setProperties(result.appendAttributeProperties.property);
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
