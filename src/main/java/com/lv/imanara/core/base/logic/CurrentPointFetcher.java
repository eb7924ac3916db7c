/*
 * Fetches the user's point history total through MaBaasApiUtil and passes it to an optional
 * listener. The listener gets null on an error or when stat is not "ok". One request is tracked at
 * a time: start cancels the previous subscription before storing the new one, and cancel
 * unsubscribes so no later callback reaches the listener.
 */
package com.lv.imanara.core.base.logic;

import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;
import rx.Subscription;

/**
 * 利用者の保有ポイント (MA BaaS のポイント履歴合計) を取得する。失敗したときは null を返す。
 */
public class CurrentPointFetcher {

    public interface OnCurrentPointFetchedListener {
        void onCurrentPointFetched(MaBaasApiGetPointHistoryTotalResult result);
    }

    private final MAActivity mMAActivity;
    private OnCurrentPointFetchedListener mListener;
    private Subscription mSubscription;

    public CurrentPointFetcher(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void setOnCurrentPointFetchedListener(OnCurrentPointFetchedListener listener) {
        mListener = listener;
    }

    public void start() {
        // Cancels a request still running, so only the newest one can report.
        cancel();
        mSubscription = MaBaasApiUtil.execGetPointHistoryTotal(mMAActivity.getWindowId(), mMAActivity.getUserAgent(),
                new Observer<MaBaasApiGetPointHistoryTotalResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("CurrentPointFetcher onError: " + e);
                        notifyFetched(null);
                    }

                    @Override
                    public void onNext(MaBaasApiGetPointHistoryTotalResult result) {
                        // stat must equal "ok" exactly; any other value, or a null result, is
                        // reported as null, the same as an error.
                        notifyFetched(result != null && "ok".equals(result.stat) ? result : null);
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                });
    }

    private void notifyFetched(MaBaasApiGetPointHistoryTotalResult result) {
        // With no listener set, the result is dropped.
        if (mListener != null) {
            mListener.onCurrentPointFetched(result);
        }
    }

    public void cancel() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }
}
