/*
 * Turns a calendar item's start into a DateTime in Japan time.
 */
package com.lv.imanara.module.eventlist;

import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.googleapi.entity.Item;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * カレンダーの予定のユーティリティ
 */
public class EventUtil {

    /**
     * 予定の開始日時（日本時間）。終日予定（date）はその日の0時
     */
    public static DateTime getStartDateTime(Item item) {
        // A timed item keeps its instant, shown in JST; an all-day item has only a date, which
        // becomes 00:00 JST on that day.
        if (item.start.dateTime != null) {
            return new DateTime(item.start.dateTime, MADateTimeUtil.DATE_TIME_ZONE_JST);
        }
        return LocalDate.parse(item.start.date).toDateTimeAtStartOfDay(MADateTimeUtil.DATE_TIME_ZONE_JST);
    }
}
