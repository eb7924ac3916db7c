/*
 * Fetches the selected collection calendar's events for today and the next two days from Google
 * Calendar and schedules exact alarms that broadcast back to this same receiver. The ALARM_TYPE
 * extra picks the mode: 0 runs the fetch and scheduling, 1 and 2 show the notification text that
 * the fetch stored in the alarm's intent. Two preference flags are shared between runs: the
 * initial-fetch flag lets the same-day alerts be scheduled once, and the alternative flag is
 * flipped after each run so consecutive runs swap request codes. Every scheduled PendingIntent
 * targets AlarmReceiver, so the request code alone tells the alarms apart.
 */
package com.lv.imanara.module.eventlist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.base.util.NotificationHelper;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.googleapi.GoogleCalendarApiUtil;
import com.lv.imanara.core.googleapi.entity.Events;
import com.lv.imanara.core.googleapi.entity.Item;
import com.lv.imanara.core.module.data.ModuleSettingListItem;
import com.mv.tokai.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import rx.Observer;
import rx.Subscription;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Notification id passed when an ALARM_TYPE 1 broadcast is shown; type 2 uses the id below, so
     * the two alerts are posted under different ids.
     */
    public static final int NOTIFICATION_ID_TODAY_ALERT = 22222;
    public static final int NOTIFICATION_ID_TOMORROW_ALERT = 33333;
    /**
     * Passed to execGet as the limit argument of the calendar request.
     */
    private static final String API_PARAM_LIMIT = "315";
    /**
     * Intent extra keys written when scheduling an alert and carried back in the broadcast that
     * shows it.
     */
    private static final String EXTRA_KEY_ALERT_TITLE = "ALERT_TITLE";
    private static final String EXTRA_KEY_ALERT_DESCRIPTION = "ALERT_DESCRIPTION";
    private static final String EXTRA_KEY_ALERT_ALTERNATIVE_FLAG = "EXTRA_KEY_ALERT_ALTERNATIVE_FLAG";
    /**
     * Boolean keys set in the notification bundle so the receiving side can tell a today alert
     * from a tomorrow alert.
     */
    public static final String IS_CALENDAR_TODAY_ALERT = "is_today_calendar_alert";
    public static final String IS_CALENDAR_TOMORROW_ALERT = "is_tomorrow_calendar_alert";
    /**
     * Handle of the running calendar request; unsubscribed before a new request is started on this
     * instance.
     */
    Subscription mGoogleApiSubscription;
    /**
     * Calendar used when no configured route matches the saved selection; its id "0" is then sent
     * to the calendar API.
     */
    private ModuleSettingListItem mCurrentCalendarItem = new ModuleSettingListItem("0", 0, "コース未設定", "コースを設定して下さい");
    /**
     * Set in onNext after initialisation succeeds; the scheduling branch runs only while it is
     * non-null.
     */
    private LiteralManager mLiteralManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i("AlarmReceiver onReceive");

        // A missing extra yields -1, which matches no branch, so such a broadcast does nothing.
        int alarmType = intent.getIntExtra("ALARM_TYPE", -1);
        if (0 == alarmType) {
            // Preferences must be initialised before the alert switches and the saved calendar id
            // are read.
            PreferencesManager.init(context.getApplicationContext());
            boolean isTodayAlertEnable = AlertConditionUtil.isTodayAlertEnable();
            boolean isTomorrowAlertEnable = AlertConditionUtil.isTomorrowAlertEnable();
            // Fetching is skipped only when both alerts are off; with just one enabled the fetch
            // still runs and each alarm below re-checks its own switch.
            if (!isTodayAlertEnable && !isTomorrowAlertEnable) {
                return;
            }
            // Looks up the saved calendar id among the route master entries; if several match, the
            // last match wins, and with no match the default field value stays.
            String currentCalendarId = PreferencesManager.getSelectedCalendarId();
            List<ModuleSettingListItem> itemList = ModuleSettingManager.getList("garbage_correction_route_master");
            for (ModuleSettingListItem item : itemList) {
                if (item.getId().equals(currentCalendarId)) {
                    mCurrentCalendarItem = item;
                }
            }

            // Google APIで選択中のカレンダーの今日から3日分の予定を取得する
            DateTime minDate = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST).withTimeAtStartOfDay(); // 今日の0時
            // The window covers three whole JST days, from midnight today up to midnight three
            // days later.
            DateTime maxDate = minDate.plusDays(3);
            DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTimeNoMillis(); //RFC3339形式で指定
            // Both bounds print with seconds and a "+09:00" offset, for example midnight as
            // "T00:00:00+09:00".
            String timeMin = dateFormatter.print(minDate);
            String timeMax = dateFormatter.print(maxDate);
            // Cancels a request still pending on this instance so two responses cannot schedule
            // alarms twice.
            if (mGoogleApiSubscription != null) mGoogleApiSubscription.unsubscribe();
            // The broadcast stays open until the request ends, so the process is kept after onReceive returns.
            final PendingResult pendingResult = goAsync();
            // Requests the window's events ordered by start time in the Asia/Tokyo zone; onNext
            // does the scheduling, and onCompleted and onError both finish the pending broadcast
            // result.
            mGoogleApiSubscription = GoogleCalendarApiUtil.execGet(mCurrentCalendarItem.getId(),
                    CoreUtil.getGoogleApiKey(context), "startTime", "true", "Asia/Tokyo", timeMin, timeMax, API_PARAM_LIMIT, null, new Observer<Events>() {
                        @Override
                        public void onCompleted() {
                            LogUtil.d(getClass().getPackage().getName() + " onCompleted");
                            // Releases the goAsync result so the system can end the broadcast.
                            pendingResult.finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtil.d(getClass().getPackage().getName() + " onError : " + e.toString());
                            // A failed request also finishes the broadcast; no alarm is scheduled
                            // in that case.
                            pendingResult.finish();
                        }

                        @Override
                        public void onNext(Events events) {
                            LogUtil.d(getClass().getPackage().getName() + " onNext events: " + events.summary);

                            // The managers are initialised again here because this callback runs
                            // after onReceive has returned.
                            PreferencesManager.init(context.getApplicationContext());
                            try {
                                ModuleSettingManager.getInstance().init(context);
                                mLiteralManager = LiteralManager.getInstance();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If settings cannot be loaded, the run stops before scheduling
                                // and before the alternative flag is flipped.
                                return;
                            }
                            if (mLiteralManager != null) {
                                // Copies the response items so the loop below works on its own
                                // list.
                                ArrayList<Item> itemsList = new ArrayList<Item>(events.items);
                                // Initial lists serve alarms that fire today; periodic lists serve
                                // alarms that fire tomorrow.
                                ArrayList<Item> initialTodayItemList = new ArrayList<Item>();
                                ArrayList<Item> initialTomorrowItemList = new ArrayList<Item>();
                                ArrayList<Item> periodicTodayItemList = new ArrayList<Item>();
                                ArrayList<Item> periodicTomorrowItemList = new ArrayList<Item>();

                                // Midnight is recomputed when the response arrives rather than
                                // reusing minDate from the request.
                                DateTime alertToday = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST).withTimeAtStartOfDay();
                                for (Item item : itemsList) {
                                    // 開始日ごとに振り分け、アラート対象外の予定はスキップ
                                    DateTime itemStartDate = EventUtil.getStartDateTime(item);
                                    // Each item is compared by its start date only; the first
                                    // matching branch wins. For example, with today as day D, an
                                    // enabled item starting on D+1 at 09:00 goes into both the
                                    // initial-tomorrow and periodic-today lists, an item on D+2
                                    // goes only into periodic-tomorrow, and items whose summary is
                                    // not alert-enabled are dropped.
                                    if (alertToday.equals(itemStartDate.withTimeAtStartOfDay()) && AlertConditionUtil.isAlertEnabled(item
                                            .summary)) {
                                        // 今日の予定
                                        initialTodayItemList.add(item);
                                    } else if (alertToday.plusDays(1).equals(itemStartDate.withTimeAtStartOfDay()) && AlertConditionUtil
                                            .isAlertEnabled(item.summary)) {
                                        // 明日の予定
                                        initialTomorrowItemList.add(item);
                                        // An event tomorrow is announced again by tomorrow's
                                        // today-alert, so it also joins the periodic-today list.
                                        periodicTodayItemList.add(item);
                                    } else if (alertToday.plusDays(2).equals(itemStartDate.withTimeAtStartOfDay()) && AlertConditionUtil
                                            .isAlertEnabled(item.summary)) {
                                        // 明後日の予定
                                        periodicTomorrowItemList.add(item);
                                    }
                                }
                                // 実行ごとに交互に切り替わるフラグでリクエストコードを決める
                                boolean alternativeFlag = SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_ALERT_ALTERNATIVE_FLAG, false);
                                AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context
                                        .ALARM_SERVICE);
                                 // The initial branch schedules alerts for today's and tomorrow's
                                 // events at today's alert times, and runs only while the
                                 // initial-fetch flag is set.
                                 if (SharedPreferencesUtil.getBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_EXEC_INITIAL_FETCH_FLAG, false)) {
                                     // 一度実行されたら通らないようにする
                                     SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_GARBAGE_CALENDAR_EXEC_INITIAL_FETCH_FLAG, false);
                                     // An empty list schedules nothing and leaves any alarm
                                     // already held under that request code in place.
                                     if (initialTodayItemList.size() > 0) {
                                         // 今日の当初予定のアラートを設定
                                         StringBuilder initialTodayStringBuild = new StringBuilder();
                                         // Builds the notification text as prefix, space, each
                                         // summary followed by a space, then postfix; two events
                                         // "A" and "B" give "prefix A B postfix".
                                         initialTodayStringBuild.append(mLiteralManager.getStr("calendar_today_notification_text_prefix"));
                                         initialTodayStringBuild.append(" ");
                                         for (Item item : initialTodayItemList) {
                                             initialTodayStringBuild.append(item.summary + " ");
                                         }
                                         initialTodayStringBuild.append(mLiteralManager.getStr("calendar_today_notification_text_postfix"));
                                         Intent initialTodayAlertIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                                         // ALARM_TYPE 1 routes the fired alarm to the today-alert
                                         // display branch of onReceive.
                                         initialTodayAlertIntent.putExtra("ALARM_TYPE", 1);
                                         initialTodayAlertIntent.putExtra(EXTRA_KEY_ALERT_TITLE, context.getString(R.string.app_name));
                                         initialTodayAlertIntent.putExtra(EXTRA_KEY_ALERT_DESCRIPTION, initialTodayStringBuild.toString());
                                         // FCM通知として表示できるようにする
                                         Bundle bundle = new Bundle();// FCM通知用
                                         bundle.putString("message", initialTodayStringBuild.toString());
                                         bundle.putString("cmd_trans", "calendar");
                                         // Marks this bundle as carrying a today alert.
                                         bundle.putBoolean(IS_CALENDAR_TODAY_ALERT, true);
                                         initialTodayAlertIntent.putExtra("this_is_FCM_key", bundle);
                                         // Shares codes 4 and 5 with the periodic today alert,
                                         // using the opposite one of the pair.
                                         final int requestCode = (alternativeFlag == false) ? 4 : 5;
                                         // The chosen request code also travels in the intent
                                         // under the alternative-flag key.
                                         initialTodayAlertIntent.putExtra(EXTRA_KEY_ALERT_ALTERNATIVE_FLAG, requestCode);
                                         PendingIntent initialTodayPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                                                 requestCode, initialTodayAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                         // The alarm time is today's midnight in JST plus the
                                         // configured hour and minute, for example 07:30 gives
                                         // today 07:30. A time already past is delivered by
                                         // AlarmManager straight away.
                                         LocalTime initialTodayAlertTime = AlertConditionUtil.getTodayAlertTime();
                                         DateTime initialTodayAlertDateTime = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST)
                                                 .withTimeAtStartOfDay()
                                                 .plusHours(initialTodayAlertTime.getHourOfDay())
                                                 .plusMinutes(initialTodayAlertTime.getMinuteOfHour());
                                         // The today switch is checked again here because the
                                         // early return only covers both switches being off.
                                         if (AlertConditionUtil.isTodayAlertEnable()) {
                                             registerExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, initialTodayAlertDateTime
                                                     .getMillis(), initialTodayPendingIntent);
                                         }
                                     }
                                     if (initialTomorrowItemList.size() > 0) {
                                         // 明日の当初予定のアラートを設定
                                         StringBuilder initialTomorrowStringBuild = new StringBuilder();
                                         initialTomorrowStringBuild.append(mLiteralManager.getStr("calendar_tomorrow_notification_text_prefix"));
                                         initialTomorrowStringBuild.append(" ");
                                         for (Item item : initialTomorrowItemList) {
                                             initialTomorrowStringBuild.append(item.summary + " ");
                                         }
                                         initialTomorrowStringBuild.append(mLiteralManager.getStr("calendar_tomorrow_notification_text_postfix"));
                                         Intent initialTomorrowAlertIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                                         // ALARM_TYPE 2 routes the fired alarm to the
                                         // tomorrow-alert display branch.
                                         initialTomorrowAlertIntent.putExtra("ALARM_TYPE", 2);
                                         initialTomorrowAlertIntent.putExtra(EXTRA_KEY_ALERT_TITLE, context.getString(R.string.app_name));
                                         initialTomorrowAlertIntent.putExtra(EXTRA_KEY_ALERT_DESCRIPTION, initialTomorrowStringBuild.toString());
                                         // FCM通知として表示できるようにする
                                         Bundle bundle = new Bundle();// FCM通知用
                                         bundle.putString("message", initialTomorrowStringBuild.toString());
                                         bundle.putString("cmd_trans", "calendar");
                                         bundle.putBoolean(IS_CALENDAR_TOMORROW_ALERT, true);
                                         initialTomorrowAlertIntent.putExtra("this_is_FCM_key", bundle);
                                         // Shares codes 6 and 7 with the periodic tomorrow alert,
                                         // using the opposite one of the pair.
                                         final int requestCode = (alternativeFlag == false) ? 6 : 7;
                                         initialTomorrowAlertIntent.putExtra(EXTRA_KEY_ALERT_ALTERNATIVE_FLAG, requestCode);
                                         PendingIntent initialTomorrowPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                                                 requestCode, initialTomorrowAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                         // Fires today at the configured tomorrow-alert time,
                                         // announcing events that start tomorrow.
                                         LocalTime initialTomorrowAlertTime = AlertConditionUtil.getTomorrowAlertTime();
                                         DateTime initialTomorrowAlertDateTime = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST)
                                                 .withTimeAtStartOfDay()
                                                 .plusHours(initialTomorrowAlertTime.getHourOfDay())
                                                 .plusMinutes(initialTomorrowAlertTime.getMinuteOfHour());
                                         // Skipped when the tomorrow alert is switched off, even
                                         // though the text was prepared.
                                         if (AlertConditionUtil.isTomorrowAlertEnable()) {
                                             registerExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, initialTomorrowAlertDateTime
                                                     .getMillis(), initialTomorrowPendingIntent);
                                         }
                                     }
                                 }
                                // Runs on every successful fetch; these events start tomorrow, so
                                // the alarm fires tomorrow as a today alert.
                                if (periodicTodayItemList.size() > 0) {
                                    // 今日の周期予定のアラートを設定
                                    StringBuilder periodicTodayStringBuild = new StringBuilder();
                                    periodicTodayStringBuild.append(mLiteralManager.getStr("calendar_today_notification_text_prefix"));
                                    periodicTodayStringBuild.append(" ");
                                    for (Item item : periodicTodayItemList) {
                                        periodicTodayStringBuild.append(item.summary + " ");
                                    }
                                    periodicTodayStringBuild.append(mLiteralManager.getStr("calendar_today_notification_text_postfix"));
                                    Intent periodicTodayAlertIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                                    periodicTodayAlertIntent.putExtra("ALARM_TYPE", 1);
                                    periodicTodayAlertIntent.putExtra(EXTRA_KEY_ALERT_TITLE, context.getString(R.string.app_name));
                                    periodicTodayAlertIntent.putExtra(EXTRA_KEY_ALERT_DESCRIPTION, periodicTodayStringBuild.toString());
                                    // FCM通知として表示できるようにする
                                    Bundle bundle = new Bundle();// FCM通知用
                                    bundle.putString("message", periodicTodayStringBuild.toString());
                                    bundle.putString("cmd_trans", "calendar");
                                    bundle.putBoolean(IS_CALENDAR_TODAY_ALERT, true);
                                    periodicTodayAlertIntent.putExtra("this_is_FCM_key", bundle);
                                    // Uses 5 while the flag is false and 4 while it is true, the
                                    // opposite of the initial today alert in the same run.
                                    final int requestCode = (alternativeFlag == false) ? 5 : 4;
                                    periodicTodayAlertIntent.putExtra(EXTRA_KEY_ALERT_ALTERNATIVE_FLAG, requestCode);
                                    PendingIntent periodicTodayPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                                            requestCode, periodicTodayAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // Tomorrow's midnight plus the today-alert hour and minute,
                                    // for example 07:30 gives 07:30 on the next day.
                                    LocalTime periodicTodayAlertTime = AlertConditionUtil.getTodayAlertTime();
                                    DateTime periodicTodayAlertDateTime = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST)
                                            .withTimeAtStartOfDay()
                                            .plusDays(1)
                                            .plusHours(periodicTodayAlertTime.getHourOfDay())
                                            .plusMinutes(periodicTodayAlertTime.getMinuteOfHour());
                                    if (AlertConditionUtil.isTodayAlertEnable()) {
                                        registerExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, periodicTodayAlertDateTime
                                                .getMillis(), periodicTodayPendingIntent);
                                    }
                                }
                                // Events starting two days out are announced tomorrow as
                                // tomorrow's events.
                                if (periodicTomorrowItemList.size() > 0) {
                                    // 明日の周期予定のアラートを設定
                                    StringBuilder periodicTomorrowStringBuild = new StringBuilder();
                                    periodicTomorrowStringBuild.append(mLiteralManager.getStr("calendar_tomorrow_notification_text_prefix"));
                                    periodicTomorrowStringBuild.append(" ");
                                    for (Item item : periodicTomorrowItemList) {
                                        periodicTomorrowStringBuild.append(item.summary + " ");
                                    }
                                    periodicTomorrowStringBuild.append(mLiteralManager.getStr("calendar_tomorrow_notification_text_postfix"));
                                    Intent periodicTomorrowAlertIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                                    periodicTomorrowAlertIntent.putExtra("ALARM_TYPE", 2);
                                    periodicTomorrowAlertIntent.putExtra(EXTRA_KEY_ALERT_TITLE, context.getString(R.string.app_name));
                                    periodicTomorrowAlertIntent.putExtra(EXTRA_KEY_ALERT_DESCRIPTION, periodicTomorrowStringBuild.toString());
                                    // FCM通知として表示できるようにする
                                    Bundle bundle = new Bundle();// FCM通知用
                                    bundle.putString("message", periodicTomorrowStringBuild.toString());
                                    bundle.putString("cmd_trans", "calendar");
                                    bundle.putBoolean(IS_CALENDAR_TOMORROW_ALERT, true);
                                    periodicTomorrowAlertIntent.putExtra("this_is_FCM_key", bundle);
                                    // Uses 7 while the flag is false and 6 while it is true, the
                                    // opposite of the initial tomorrow alert in the same run.
                                    final int requestCode = (alternativeFlag == false) ? 7 : 6;
                                    periodicTomorrowAlertIntent.putExtra(EXTRA_KEY_ALERT_ALTERNATIVE_FLAG, requestCode);
                                    PendingIntent periodicTomorrowPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                                            requestCode, periodicTomorrowAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // Fires tomorrow at the tomorrow-alert time, one day after
                                    // today's fetch.
                                    LocalTime periodicTomorrowAlertTime = AlertConditionUtil.getTomorrowAlertTime();
                                    DateTime periodicTomorrowAlertDateTime = new DateTime(MADateTimeUtil.DATE_TIME_ZONE_JST)
                                            .withTimeAtStartOfDay()
                                            .plusDays(1)
                                            .plusHours(periodicTomorrowAlertTime.getHourOfDay())
                                            .plusMinutes(periodicTomorrowAlertTime.getMinuteOfHour());
                                    if (AlertConditionUtil.isTomorrowAlertEnable()) {
                                        registerExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, periodicTomorrowAlertDateTime
                                                .getMillis(), periodicTomorrowPendingIntent);
                                    }
                                }
                                // Flipped after every run that reaches scheduling, even when all
                                // four lists are empty, so the next run uses the swapped request
                                // codes.
                                SharedPreferencesUtil.setBoolean(PreferencesManager.PREF_ALERT_ALTERNATIVE_FLAG, !alternativeFlag);
                            }
                        }
                    }, new ErrorHandler() {
                        @Override
                        public Throwable handleError(RetrofitError cause) {
                            // Logs the kind of the Retrofit failure.
                            LogUtil.d("handleError Comes! cause.getKind: " + cause.getKind());
                            return null;
                        }
                    });
        } else if (1 == alarmType) {
            // Shows the alert whose title, description and bundle were stored when the alarm was
            // scheduled.
            NotificationHelper.showAlarmMessage(context.getApplicationContext(), intent, 8,
                    NOTIFICATION_ID_TODAY_ALERT);
        } else if (2 == alarmType) {
            // Same display path as the today alert, under the tomorrow notification id.
            NotificationHelper.showAlarmMessage(context.getApplicationContext(), intent, 9,
                    NOTIFICATION_ID_TOMORROW_ALERT);
        }
    }

    /**
     * Schedules an alarm for the exact time on every API level: before KitKat set is already
     * exact, KitKat to Lollipop needs setExact, and from Marshmallow setExactAndAllowWhileIdle
     * also fires while the device is in Doze.
     */
    private void registerExactAlarm(AlarmManager am, int type, long timeInMillis, PendingIntent sender) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(type, timeInMillis, sender);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.setExact(type, timeInMillis, sender);
            } else {
                am.setExactAndAllowWhileIdle(type, timeInMillis, sender);
            }
        }
    }

}
