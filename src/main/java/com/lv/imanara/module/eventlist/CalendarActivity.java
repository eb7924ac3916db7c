/*
 * Lets the user pick a collection route, switch the same-day and day-before alerts on or off with
 * their times, and tick which garbage kinds to alert on. onCreateCalled fills the widgets from
 * stored preferences, and save writes them back. Widget state lives in the fields until save runs;
 * save then cancels earlier alerts and restarts the fetch through AlarmReceiver, once right away
 * and then at each JST midnight. Routes and kinds come from module setting lists sorted by their
 * order value. The kind check boxes are kept in the same order as mEventKindList, so one index
 * reads both.
 */
package com.lv.imanara.module.eventlist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.module.data.ModuleSettingListItem;
import com.mv.tokai.R;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ごみカレンダー画面
 * 収集コース、当日・前日のお知らせとその時刻、お知らせするごみの種類を選んで保存し、
 * AlarmReceiver による予定の取得とアラーム設定を開始する。
 */
public class CalendarActivity extends MAActivity {

    private static final String SCREEN_NAME = "ごみカレンダー";
    private static final String ROUTE_LIST_NAME = "garbage_correction_route_master";
    /** 毎日の予定取得（ALARM_TYPE 0）のアラームのリクエストコード */
    private static final int REQUEST_CODE_DAILY_FETCH = 3;

    private List<ModuleSettingListItem> mRouteList;
    private List<ModuleSettingListItem> mEventKindList;
    private LocalTime mTodayAlertTime;
    private LocalTime mTomorrowAlertTime;

    private Spinner mRouteSpinner;
    private Switch mTodayAlertSwitch;
    private Switch mTomorrowAlertSwitch;
    private Button mTodayAlertTimeButton;
    private Button mTomorrowAlertTimeButton;
    /**
     * Filled in the same order as mEventKindList; save pairs box i with kind i.
     */
    private final List<CheckBox> mEventKindCheckBoxes = new ArrayList<>();

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_calendar"));
        setToolbarTitleTextColor();

        ((TextView) findViewById(R.id.calendar_route_label)).setText(getStr("calendar_route_label"));
        ((TextView) findViewById(R.id.calendar_alert_event_label)).setText(getStr("calendar_alert_event_label"));

        // 収集コース
        mRouteList = sortedList(ROUTE_LIST_NAME);
        List<String> routeNames = new ArrayList<>();
        // Falls back to the first route when the stored ID is missing or matches no route; if IDs
        // repeat, the last match wins.
        int selected = 0;
        String selectedCalendarId = PreferencesManager.getSelectedCalendarId();
        for (int i = 0; i < mRouteList.size(); i++) {
            routeNames.add(mRouteList.get(i).getName());
            if (mRouteList.get(i).getId().equals(selectedCalendarId)) {
                selected = i;
            }
        }
        mRouteSpinner = (Spinner) findViewById(R.id.calendar_route_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, routeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRouteSpinner.setAdapter(adapter);
        mRouteSpinner.setSelection(selected);
        // The listener only updates the description under the spinner; the chosen route is read
        // again in save, not here.
        mRouteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) findViewById(R.id.calendar_route_description)).setText(mRouteList.get(position).getDescription());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 当日・前日のお知らせ
        mTodayAlertSwitch = (Switch) findViewById(R.id.calendar_today_alert_switch);
        mTodayAlertSwitch.setText(getStr("calendar_today_alert_label"));
        mTodayAlertSwitch.setChecked(AlertConditionUtil.isTodayAlertEnable());
        mTomorrowAlertSwitch = (Switch) findViewById(R.id.calendar_tomorrow_alert_switch);
        mTomorrowAlertSwitch.setText(getStr("calendar_tomorrow_alert_label"));
        mTomorrowAlertSwitch.setChecked(AlertConditionUtil.isTomorrowAlertEnable());

        // These are working copies of the times; the picker edits them, and they are stored only
        // when save runs.
        mTodayAlertTime = AlertConditionUtil.getTodayAlertTime();
        mTomorrowAlertTime = AlertConditionUtil.getTomorrowAlertTime();
        mTodayAlertTimeButton = (Button) findViewById(R.id.calendar_today_alert_time);
        mTomorrowAlertTimeButton = (Button) findViewById(R.id.calendar_tomorrow_alert_time);
        mTodayAlertTimeButton.setText(mTodayAlertTime.toString(AlertConditionUtil.TIME_FORMAT));
        mTomorrowAlertTimeButton.setText(mTomorrowAlertTime.toString(AlertConditionUtil.TIME_FORMAT));
        mTodayAlertTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        mTomorrowAlertTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });

        // お知らせするごみの種類
        mEventKindList = sortedList(AlertConditionUtil.EVENT_KIND_LIST_NAME);
        // When nothing was saved, every kind starts ticked, because getSelectedAlertEventIds
        // returns every ID in that case.
        List<String> selectedIds = AlertConditionUtil.getSelectedAlertEventIds();
        LinearLayout container = (LinearLayout) findViewById(R.id.calendar_alert_event_container);
        for (ModuleSettingListItem kind : mEventKindList) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(kind.getName());
            checkBox.setChecked(selectedIds.contains(kind.getId()));
            container.addView(checkBox);
            mEventKindCheckBoxes.add(checkBox);
        }

        Button saveButton = (Button) findViewById(R.id.calendar_save_button);
        saveButton.setText(getStr("calendar_save_button_text"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    /**
     * Sorts a copy, so the list held by ModuleSettingManager keeps its order; items sort ascending
     * by getOrder, so orders 3, 1, 2 come out as 1, 2, 3.
     */
    private static List<ModuleSettingListItem> sortedList(String listName) {
        List<ModuleSettingListItem> list = new ArrayList<>(ModuleSettingManager.getList(listName));
        Collections.sort(list, new Comparator<ModuleSettingListItem>() {
            @Override
            public int compare(ModuleSettingListItem a, ModuleSettingListItem b) {
                return a.getOrder() - b.getOrder();
            }
        });
        return list;
    }

    private void pickTime(final boolean today) {
        // The dialog opens at the time currently held, in 24-hour mode, and the chosen value
        // replaces only the working copy.
        LocalTime current = today ? mTodayAlertTime : mTomorrowAlertTime;
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setAlertTime(today, new LocalTime(hourOfDay, minute));
            }
        }, current.getHourOfDay(), current.getMinuteOfHour(), true).show();
    }

    /**
     * Keeps the field and the button text in step; true selects the same-day alert, false the
     * day-before one.
     */
    void setAlertTime(boolean today, LocalTime time) {
        if (today) {
            mTodayAlertTime = time;
            mTodayAlertTimeButton.setText(time.toString(AlertConditionUtil.TIME_FORMAT));
        } else {
            mTomorrowAlertTime = time;
            mTomorrowAlertTimeButton.setText(time.toString(AlertConditionUtil.TIME_FORMAT));
        }
    }

    /**
     * 選んだ設定を保存し、予定の取得を始める（初回のアラームも設定させる）
     */
    private void save() {
        // With an empty route list the spinner has no selection and getSelectedItemPosition
        // returns -1, so the route step is skipped rather than indexing the list.
        if (!mRouteList.isEmpty()) {
            String calendarId = mRouteList.get(mRouteSpinner.getSelectedItemPosition()).getId();
            // The analytics event is sent only when the route changes; the ID is stored either
            // way.
            if (!calendarId.equals(PreferencesManager.getSelectedCalendarId())) {
                GoogleAnalyticsUtil.send(getApplicationContext(), GoogleAnalyticsUtil.ACTION_TAPPED_CALENDAR_ID_SELECT, calendarId);
            }
            PreferencesManager.setSelectedCalendarId(calendarId);
        }
        // Enable flags and times are both written even when a switch is off, so a time chosen now
        // is kept for when the alert is turned on later.
        SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_ENABLE, mTodayAlertSwitch.isChecked());
        SharedPreferencesUtil.setString(PreferencesManager.PREF_GARBAGE_CALENDAR_TODAY_NOTIFICATION_TIME,
                mTodayAlertTime.toString(AlertConditionUtil.TIME_FORMAT));
        SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_ENABLE, mTomorrowAlertSwitch.isChecked());
        SharedPreferencesUtil.setString(PreferencesManager.PREF_GARBAGE_CALENDAR_TOMORROW_NOTIFICATION_TIME,
                mTomorrowAlertTime.toString(AlertConditionUtil.TIME_FORMAT));
        // Only ticked kinds are kept. Saving with none ticked stores an empty string, which
        // AlertConditionUtil reads as no kinds, not all kinds.
        List<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < mEventKindList.size(); i++) {
            if (mEventKindCheckBoxes.get(i).isChecked()) {
                selectedIds.add(mEventKindList.get(i).getId());
            }
        }
        SharedPreferencesUtil.setString(PreferencesManager.PREF_GARBAGE_CALENDAR_SELECTED_ALERT_EVENT_IDS,
                TextUtils.join(AlertConditionUtil.ID_SEPARATOR, selectedIds));
        // The label is the two switch states joined by a comma, for example "true,false".
        GoogleAnalyticsUtil.send(getApplicationContext(), GoogleAnalyticsUtil.ACTION_TAPPED_CALENDAR_ALERT_SETTING,
                mTodayAlertSwitch.isChecked() + "," + mTomorrowAlertSwitch.isChecked());
        LogUtil.d("CalendarActivity save calendar:" + PreferencesManager.getSelectedCalendarId() + " alert events:" + selectedIds);

        // Cancelling first means alerts timed under the old settings cannot fire after the new
        // settings are saved.
        cancelAlerts();
        startAlarmReceiver();
        Toast.makeText(this, getStr("calendar_saved"), Toast.LENGTH_SHORT).show();
    }

    /**
     * 以前に設定した今日・明日のアラート (AlarmReceiver の要求コード 4〜7) を取り消す
     */
    private void cancelAlerts() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so only alerts
        // already set are cancelled and none are created here.
        for (int requestCode = 4; requestCode <= 7; requestCode++) {
            PendingIntent alert = PendingIntent.getBroadcast(getApplicationContext(), requestCode,
                    new Intent(getApplicationContext(), AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
            if (alert != null) {
                alarmManager.cancel(alert);
            }
        }
    }

    /**
     * 予定の取得を今すぐ実行し（初回のアラームつき）、以後は毎日0時（日本時間）に実行させる
     */
    private void startAlarmReceiver() {
        // The flag is set before the immediate broadcast, because that broadcast is the initial
        // fetch the flag marks.
        SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_EXEC_INITIAL_FETCH_FLAG, true);
        Intent fetchIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        fetchIntent.putExtra("ALARM_TYPE", 0);
        sendBroadcast(fetchIntent);

        // Reuses fetchIntent with its ALARM_TYPE 0 extra. FLAG_UPDATE_CURRENT replaces the extras
        // of a pending intent already held under code 3, and setRepeating replaces any earlier
        // alarm for the same intent, so repeated saves leave a single daily fetch.
        PendingIntent dailyFetch = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE_DAILY_FETCH, fetchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Start of tomorrow in JST: saving at 15:40 JST gives 00:00 of the next day, after which
        // INTERVAL_DAY repeats every 24 hours; the platform may deliver repeating alarms
        // inexactly.
        DateTime nextMidnight = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST).withTimeAtStartOfDay().plusDays(1);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextMidnight.getMillis(), AlarmManager.INTERVAL_DAY, dailyFetch);
    }
}
