/*
 * Turns a remaining time in milliseconds into an HH:mm:ss countdown string, so 3725000 becomes
 * 01:02:05.
 */
package com.lv.imanara.core.base.util;

import java.util.Locale;

/**
 * 残り時間の表示.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /** 残りミリ秒をカウントダウン表示 (HH:mm:ss) にする. 負の値は 00:00:00. */
    public static String getLimitTimeOut(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        // Hours do not wrap at 24, so 100 hours prints as 100:00:00.
        return String.format(Locale.JAPAN, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
