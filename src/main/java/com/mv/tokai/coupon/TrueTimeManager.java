/*
 * Gets network-synchronised time through TrueTimeRx and delivers it to a listener on the main
 * thread. If the library is already initialised, its current time is used at once. Otherwise
 * initialisation against time.google.com runs on an IO thread, and its result or error flows into
 * checkInit.
 */
package com.mv.tokai.coupon;

import android.os.Handler;
import android.os.Looper;

import com.instacart.library.truetime.TrueTimeRx;
import com.lv.imanara.core.base.util.LogUtil;

import io.reactivex.schedulers.Schedulers;

import org.joda.time.DateTime;

public class TrueTimeManager {
    /**
     * Connection timeout in milliseconds (10 seconds) and the retry count given to the TrueTime
     * builder.
     */
    private static final int TIME_OUT = 10000;
    private static final int RETRY_COUNT = 3;

    private static TrueTimeManager sInstance;

    public interface TrueTimeListener {
        void onSuccess(DateTime trueTime);

        void onFailure();
    }

    public static TrueTimeManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrueTimeManager();
        }
        return sInstance;
    }

    /**
     * A null listener is allowed; the time is still fetched but nobody is notified.
     */
    public void fetchTrueTime(TrueTimeListener listener) {
        if (TrueTimeRx.isInitialized()) {
            checkInit(listener, new DateTime(TrueTimeRx.now()));
        } else {
            TrueTimeRx.build()
                    .withConnectionTimeout(TIME_OUT)
                    .withRetryCount(RETRY_COUNT)
                    .withLoggingEnabled(false)
                    .initializeRx("time.google.com")
                    .subscribeOn(Schedulers.io())
                    .subscribe(date -> {
                        checkInit(listener, new DateTime(date));
                    }, throwable -> {
                        LogUtil.d("TrueTimeManager", throwable.getMessage());
                        checkInit(listener, null);
                    });
        }
    }

    /**
     * Posting to the main looper lets listeners touch the UI. Success needs both an initialised
     * library and a non-null time, so the error path, which passes null, always reports onFailure.
     */
    private void checkInit(TrueTimeListener listener, DateTime now) {
        if (listener != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                if (TrueTimeRx.isInitialized() && (now != null)) {
                    listener.onSuccess(now);
                } else {
                    listener.onFailure();
                }
            });
        }
    }
}
