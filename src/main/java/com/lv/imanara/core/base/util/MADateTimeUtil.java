/*
 * Each public conversion pairs one of four fixed formatters with the shared private format or
 * parse helper. Because every formatter carries the +9 offset, printing first moves the instant to
 * that offset. Parsing reads the digits as +9 local time and returns a DateTime in that zone.
 */
package com.lv.imanara.core.base.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 日本時間 (JST) での日時の変換.
 * サーバー/保存形式は yyyyMMddHHmmss と yyyyMMdd, 画面表示は yyyy/MM/dd (HH:mm).
 * null や解釈できない文字列は null を返す.
 */
public final class MADateTimeUtil {

    /** 日本標準時 (UTC+9, 夏時間なし). */
    public static final DateTimeZone DATE_TIME_ZONE_JST = DateTimeZone.forOffsetHours(9);

    /**
     * Fourteen digits with a 24-hour clock, so an instant at 15:30 UTC prints as 00:30 of the next
     * day.
     */
    private static final DateTimeFormatter YYYYMMDDHHMMSS = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(DATE_TIME_ZONE_JST);
    private static final DateTimeFormatter YYYYMMDD = DateTimeFormat.forPattern("yyyyMMdd").withZone(DATE_TIME_ZONE_JST);
    private static final DateTimeFormatter PRESENTATION_DATE = DateTimeFormat.forPattern("yyyy/MM/dd").withZone(DATE_TIME_ZONE_JST);
    private static final DateTimeFormatter PRESENTATION_DATE_TIME = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm").withZone(DATE_TIME_ZONE_JST);

    private MADateTimeUtil() {
    }

    /** 現在の日本時間. */
    public static DateTime nowJSTDateTime() {
        return DateTime.now(DATE_TIME_ZONE_JST);
    }

    public static String convertToJSTyyyyMMddHHmmss(DateTime dateTime) {
        return format(YYYYMMDDHHMMSS, dateTime);
    }

    public static DateTime convertFromJSTyyyyMMddHHmmss(String str) {
        return parse(YYYYMMDDHHMMSS, str);
    }

    public static String convertToJSTyyyyMMdd(DateTime dateTime) {
        return format(YYYYMMDD, dateTime);
    }

    public static DateTime convertFromJSTyyyyMMdd(String str) {
        return parse(YYYYMMDD, str);
    }

    /** 表示用の日付 (yyyy/MM/dd). */
    public static String convertToJSTPresentationDateString(DateTime dateTime) {
        return format(PRESENTATION_DATE, dateTime);
    }

    /** 表示用の日時 (yyyy/MM/dd HH:mm). */
    public static String convertToJSTPresentationDateTimeString(DateTime dateTime) {
        return format(PRESENTATION_DATE_TIME, dateTime);
    }

    /** from から to までのミリ秒 (to が前なら負). */
    public static long getDurationMillis(DateTime from, DateTime to) {
        // Measured between the two instants, so the zones of from and to do not matter. For
        // example, 10:00:00 to 09:59:30 gives -30000.
        return new Duration(from, to).getMillis();
    }

    private static String format(DateTimeFormatter formatter, DateTime dateTime) {
        return dateTime == null ? null : formatter.print(dateTime);
    }

    private static DateTime parse(DateTimeFormatter formatter, String str) {
        // Null and empty strings return null before any parse, so no error is logged for them.
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            // Text that this pattern rejects throws IllegalArgumentException, which is logged with
            // the input and turned into null.
            return formatter.parseDateTime(str);
        } catch (IllegalArgumentException e) {
            LogUtil.e("MADateTimeUtil parse error: " + str);
            return null;
        }
    }
}
