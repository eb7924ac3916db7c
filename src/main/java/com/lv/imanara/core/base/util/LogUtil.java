/*
 * Forwards debug, info and error messages to android.util.Log. Each one-argument form uses the
 * shared tag "MA".
 */
package com.lv.imanara.core.base.util;

import android.util.Log;

/**
 * android.util.Log の薄いラッパー. タグ省略時は共通タグを使う.
 * null のメッセージも "null" として出力する (Log は null を受け付けないため).
 */
public final class LogUtil {

    private static final String TAG = "MA";

    private LogUtil() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
