/*
 * Reads the garbage-calendar alert settings from shared preferences and turns them into values the
 * module uses: two on/off flags, two alert times defaulting to 07:00 and 20:00, and the list of
 * selected kind IDs. isAlertEnabled combines the selected IDs with the kind master list to decide
 * whether an event title should alert. CalendarActivity writes the same keys in the same formats.
 */
package com.lv.imanara.module.eventlist;

import android.text.TextUtils;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.module.data.ModuleSettingListItem;

import org.joda.time.LocalTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ごみカレンダーのアラート条件（カレンダー画面で保存した設定）
 */
public class AlertConditionUtil {

    /** 予定の種類（ごみの種類）の一覧。name が予定のタイトルに含まれる種類の予定が対象 */
    public static final String EVENT_KIND_LIST_NAME = "garbage_correction_event_master";
    /** 時刻の保存形式 */
    public static final String TIME_FORMAT = "HH:mm";
    /** 通知する種類IDの区切り */
    public static final String ID_SEPARATOR = ",";

    private static final LocalTime DEFAULT_TODAY_ALERT_TIME = new LocalTime(7, 0);
    private static final LocalTime DEFAULT_TOMORROW_ALERT_TIME = new LocalTime(20, 0);

    public static boolean isTodayAlertEnable() {
        return SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_ENABLE, false);
    }

    public static boolean isTomorrowAlertEnable() {
        return SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_ENABLE, false);
    }

    public static LocalTime getTodayAlertTime() {
        return getTime(PreferencesManager.PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_TIME, DEFAULT_TODAY_ALERT_TIME);
    }

    public static LocalTime getTomorrowAlertTime() {
        return getTime(PreferencesManager.PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_TIME, DEFAULT_TOMORROW_ALERT_TIME);
    }

    private static LocalTime getTime(String key, LocalTime defaultTime) {
        String time = SharedPreferencesUtil.getString(key, null);
        // Times are stored as HH:mm, so "06:45" parses to 6:45; a missing or empty value gives the
        // default instead.
        return TextUtils.isEmpty(time) ? defaultTime : LocalTime.parse(time);
    }

    /**
     * 通知する種類のID。未設定の場合はすべての種類
     */
    public static List<String> getSelectedAlertEventIds() {
        String ids = SharedPreferencesUtil.getString(PreferencesManager.PREF_GARBAGE_CALENDAR_SELECTED_ALERT_EVENT_IDS, null);
        // Null means the setting was never saved, so every kind in the master list counts as
        // selected. An empty string means the user saved with nothing ticked.
        if (ids == null) {
            List<String> all = new ArrayList<>();
            for (ModuleSettingListItem kind : ModuleSettingManager.getList(EVENT_KIND_LIST_NAME)) {
                all.add(kind.getId());
            }
            return all;
        }
        // For example "a,b" becomes [a, b]. The list from Arrays.asList is fixed-size, so callers
        // must not add to it.
        return ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split(ID_SEPARATOR));
    }

    /**
     * 予定のタイトルが、通知するよう選ばれた種類の予定か
     */
    public static boolean isAlertEnabled(String summary) {
        if (summary == null) {
            return false;
        }
        List<String> selectedIds = getSelectedAlertEventIds();
        for (ModuleSettingListItem kind : ModuleSettingManager.getList(EVENT_KIND_LIST_NAME)) {
            // A kind matches when it is selected and its name appears anywhere in the title, so a
            // title naming two kinds matches if either one is selected.
            if (selectedIds.contains(kind.getId()) && summary.contains(kind.getName())) {
                return true;
            }
        }
        return false;
    }
}
