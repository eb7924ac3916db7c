/*
 * Stand-in for com.instacart.library.truetime.TrueTimeRx (truetime-android, not served here).
 * Plain stand-in for the network time server: the time server is this machine's clock. Initialising
 * takes one reading of it together with the device uptime; now() is that reading plus the uptime
 * passed since, as TrueTime computes it from an NTP answer.
 */
package com.instacart.library.truetime;

import android.os.SystemClock;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class TrueTimeRx {

    private static final String TAG = "TrueTimeRx";

    private static long sServerTime;
    private static long sUptimeAtSync;
    private static volatile boolean sInitialized;

    private boolean mLoggingEnabled;

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    public TrueTimeRx withConnectionTimeout(int timeoutInMillis) {
        return this;
    }

    public TrueTimeRx withRetryCount(int retryCount) {
        return this;
    }

    public TrueTimeRx withLoggingEnabled(boolean isLoggingEnabled) {
        mLoggingEnabled = isLoggingEnabled;
        return this;
    }

    /** Takes the time server's reading (the host name is not dialled) and emits the true time. */
    public Single<Date> initializeRx(final String ntpHost) {
        return Single.fromCallable(new Callable<Date>() {
            @Override
            public Date call() {
                synchronized (TrueTimeRx.class) {
                    sServerTime = System.currentTimeMillis();
                    sUptimeAtSync = SystemClock.elapsedRealtime();
                    sInitialized = true;
                }
                if (mLoggingEnabled) {
                    Log.d(TAG, "synced with this machine's clock for " + ntpHost);
                }
                return now();
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized Date now() {
        if (!sInitialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(sServerTime + (SystemClock.elapsedRealtime() - sUptimeAtSync));
    }
}
