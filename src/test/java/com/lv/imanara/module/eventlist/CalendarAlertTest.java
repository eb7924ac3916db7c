/*
 * Drives the calendar screen under Robolectric: it saves a route, the two alert switches, their
 * times and the event kinds, waits for the receiver's background fetch against StubServer, and
 * reads what was scheduled on the shadow AlarmManager. The Joda clock is pinned in setUp and
 * restored in tearDown, so every expected "MM/dd HH:mm" string depends on that fixed Wednesday
 * 10:00 JST. Alarms are compared as sorted strings built from their ALARM_TYPE and
 * ALERT_DESCRIPTION extras. Firing one alarm and then idling the main looper lets its
 * notification, or the next daily run of type 0, be checked.
 */
package com.lv.imanara.module.eventlist;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.googleapi.entity.EventDateTime;
import com.lv.imanara.core.googleapi.entity.Item;
import com.lv.imanara.module.basic.OpeningActivity;
import com.mv.tokai.R;
import com.mv.tokai.stubserver.StubServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Garbage calendar: the choices saved on CalendarActivity lead to the alarms AlarmReceiver sets for
 * the stand-in calendar's events (east route: burnable Mon/Thu, recyclable Wed, unburnable Fri of
 * weeks 2 and 4), and a fired alarm to its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlertTest {

    /**
     * A fixed +9 offset is used both to pin the clock and to format trigger times, so the expected
     * strings are JST wall times whatever the host's zone is.
     */
    private static final DateTimeZone JST = DateTimeZone.forOffsetHours(9);
    private Context mApp;
    private AlarmManager mAlarmManager;

    @Before
    public void setUp() {
        // The server must be running before any screen is saved, since saving starts a fetch.
        StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mAlarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // All expected dates count from this instant: 03/11 is Thursday, so its "tomorrow" alert
        // is due at 03/10 21:00.
        setNow(2027, 3, 10, 10, 0); // Wednesday of the 2nd week
    }

    @After
    public void tearDown() {
        // Puts the real clock back so the fixed time does not leak into other test classes.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void setNow(int y, int m, int d, int h, int min) {
        // setCurrentMillisFixed changes only Joda's idea of now, not System.currentTimeMillis, so
        // the deadline in awaitFetch still advances.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(y, m, d, h, min, JST).getMillis());
    }

    /** Opens the screen, chooses the east route, the alerts at 06:30 / 21:00 and the kinds, saves. */
    private CalendarActivity save(boolean today, boolean tomorrow, String... uncheckedKinds) {
        // setup() runs create, start and resume, so the views are inflated before they are looked
        // up.
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.calendar_route_spinner)).setSelection(0);
        ((Switch) activity.findViewById(R.id.calendar_today_alert_switch)).setChecked(today);
        ((Switch) activity.findViewById(R.id.calendar_tomorrow_alert_switch)).setChecked(tomorrow);
        // Going by the expected alarms, the true slot yields the type-1 alarms at 06:30 and the
        // false slot the type-2 alarms at 21:00.
        activity.setAlertTime(true, new LocalTime(6, 30));
        activity.setAlertTime(false, new LocalTime(21, 0));
        LinearLayout kinds = (LinearLayout) activity.findViewById(R.id.calendar_alert_event_container);
        // Every kind checkbox is set explicitly and matched by its label, so passing no labels
        // leaves all kinds checked.
        for (int i = 0; i < kinds.getChildCount(); i++) {
            CheckBox kind = (CheckBox) kinds.getChildAt(i);
            kind.setChecked(!Arrays.asList(uncheckedKinds).contains(kind.getText().toString()));
        }
        // The save click starts the receiver's fetch, which finishes asynchronously, so callers
        // must wait with awaitFetch.
        activity.findViewById(R.id.calendar_save_button).performClick();
        return activity;
    }

    private static boolean alternativeFlag() {
        // The receiver toggles this preference when a fetch is done, and awaitFetch waits for it
        // to differ from its earlier value.
        return SharedPreferencesUtil.getBoolean("PREF_ALERT_ALTERNATIVE_FLAG", false);
    }

    /** Waits until the receiver's fetch has set its alarms (it flips its flag last). */
    private static void awaitFetch(boolean flagBefore) throws InterruptedException {
        // The deadline uses system time, not Joda time, so the pinned clock cannot freeze it; on
        // timeout the method just returns and the next assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            // Idling runs the callbacks that the background fetch posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        } while (alternativeFlag() == flagBefore && System.currentTimeMillis() < deadline);
    }

    /** "type MM/dd HH:mm text" of each alarm set, sorted. */
    private List<String> alarms() {
        List<String> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            String text = intent.getStringExtra("ALERT_DESCRIPTION");
            // For example, a type-2 alarm at 21:00 on March 10 JST becomes "2 03/10 21:00 "
            // followed by its text; a missing type reads as -1, and a missing text adds nothing.
            result.add(intent.getIntExtra("ALARM_TYPE", -1) + " " + new DateTime(alarm.triggerAtTime, JST).toString("MM/dd HH:mm")
                    + (text == null ? "" : " " + text));
        }
        // Sorting removes any dependence on scheduling order, and because the type digit comes
        // first the list runs by type, then by date.
        Collections.sort(result);
        return result;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int type, String time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("ALARM_TYPE", -1) == type && new DateTime(alarm.triggerAtTime, JST).toString("MM/dd HH:mm").equals(time)) {
                return alarm;
            }
        }
        // The message lists every scheduled alarm, so a failed lookup shows what was set instead.
        throw new AssertionError("no alarm " + type + " " + time + " in " + alarms());
    }

    @Test
    public void savedChoicesSetAlarmsForTheChosenKinds_firedAlarmShowsNotificationOpeningTheCalendar() throws Exception {
        // Both alerts are on and one kind is unchecked by its label.
        CalendarActivity activity = save(true, true, "不燃ごみ");
        // Spinner position 0 is stored as this calendar id.
        assertEquals("route-east@calendar.tokai.example", PreferencesManager.getSelectedCalendarId());
        // The flag is still false in a fresh test, so this waits for the first fetch to turn it
        // true.
        awaitFetch(false);

        // today (Wed): recyclable; tomorrow (Thu): burnable; the day after (Fri): unburnable, not chosen
        assertEquals(Arrays.asList(
                "0 03/11 00:00",
                "1 03/10 06:30 今日は 資源ごみ の収集日です。",
                "1 03/11 06:30 今日は 可燃ごみ の収集日です。",
                "2 03/10 21:00 明日は 可燃ごみ の収集日です。"), alarms());

        // Fires Wednesday's tomorrow alert; idling the looper lets the receiver post its
        // notification.
        shadowOf(mAlarmManager).fireAlarm(alarm(2, "03/10 21:00"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(AlarmReceiver.NOTIFICATION_ID_TOMORROW_ALERT);
        assertEquals("明日は 可燃ごみ の収集日です。", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpeningActivity.class.getName(), open.getComponent().getClassName());
        // The notification carries the same "calendar" command that is translated below.
        assertEquals("calendar", open.getBundleExtra("this_is_FCM_key").getString("cmd_trans"));

        // the calendar command opens this screen
        PreferencesManager.setAgreeToTerms(true);
        // The command is run with the terms agreed, and it should start CalendarActivity, which
        // the test reads from the activity's next started intent.
        new Logic(activity).gcmCommandTranslate("calendar", false, false);
        assertEquals(CalendarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertOffSetsNoAlarmOfItsKind_dailyRunSetsOnlyPeriodicAlarms() throws Exception {
        // Only the tomorrow alert is on, so no type-1 alarms may appear, while both Thursday's and
        // Friday's evening-before alarms are expected.
        save(false, true);
        awaitFetch(false);
        assertEquals(Arrays.asList(
                "0 03/11 00:00",
                "2 03/10 21:00 明日は 可燃ごみ の収集日です。",
                "2 03/11 21:00 明日は 不燃ごみ の収集日です。"), alarms());

        // the daily run on Saturday: Monday's burnable is announced Sunday night (in the slot of
        // Wednesday's initial alarm, long past); no initial alarms again
        setNow(2027, 3, 13, 0, 0);
        // The clock has moved to Saturday midnight, and the type-0 alarm is found in its old slot
        // and fired by hand.
        shadowOf(mAlarmManager).fireAlarm(alarm(0, "03/11 00:00"));
        // The first fetch already set the flag to true, so this waits for the daily run to flip it
        // back.
        awaitFetch(true);
        assertEquals(Arrays.asList(
                "0 03/12 00:00",
                "2 03/11 21:00 明日は 不燃ごみ の収集日です。",
                "2 03/14 21:00 明日は 可燃ごみ の収集日です。"), alarms());
    }

    @Test
    public void savingWithBothAlertsOff_cancelsTheAlertsSetBefore_andFetchesNothing() throws Exception {
        save(true, true);
        awaitFetch(false);
        // The first save must have set alerts besides the single periodic alarm, or the cancelling
        // below would prove nothing.
        assertTrue(alarms().size() > 1);

        // No awaitFetch here because no fetch is expected; a fixed sleep and an idle stand in for
        // the wait.
        save(false, false);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the periodic type-0 alarm survives the cancelling.
        assertEquals(Arrays.asList("0 03/11 00:00"), alarms());
        // The flag is still true from the first fetch, which shows no second fetch ran.
        assertTrue(alternativeFlag());
    }

    @Test
    public void startIsTheJstDayOfADateTimeOrTheDateOfAnAllDayEvent() {
        Item timed = new Item();
        timed.start = new EventDateTime();
        timed.start.dateTime = "2027-03-10T23:30:00Z";
        // 23:30Z plus nine hours is 08:30 the next day in JST, so the start falls on 03/11.
        assertEquals(new DateTime(2027, 3, 11, 8, 30, JST), EventUtil.getStartDateTime(timed));
        Item allDay = new Item();
        allDay.start = new EventDateTime();
        allDay.start.date = "2027-03-10";
        // A date-only start becomes midnight JST on that date.
        assertEquals(new DateTime(2027, 3, 10, 0, 0, JST), EventUtil.getStartDateTime(allDay));
    }
}
