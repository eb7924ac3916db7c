/*
 * Sends analytics events to Firebase Analytics for user actions and screen views. Callers pass one
 * of the ACTION_ constants to send, or a screen name to sendScreen or sendIfNeededCustomScreen.
 * Each call fills a Bundle using the keys in Parameters and logs it under one of the two event
 * names in LogEvents. Both logging paths first call prepareFirebaseApp, which creates the shared
 * static FirebaseAnalytics instance on first use and then reuses it.
 */
package com.lv.imanara.core.base.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.module.data.ModuleSettingData;

public class GoogleAnalyticsUtil {

    /**
     * Bundle keys under which send and sendScreen store their values; renaming one changes the
     * parameter name in every event logged from then on.
     */
    private class Parameters {
        static final String EVENT_CATEGORY = "ma_event_category";
        static final String EVENT_ACTION = "ma_event_action";
        static final String EVENT_LABEL = "ma_event_label";
        static final String SCREEN_NAME = "ma_screen_name";
    }

    /**
     * Event names given to logEvent: USER_ACTION is used by send and SCREEN_OPEN by sendScreen.
     */
    private class LogEvents {
        static final String USER_ACTION = "ma_user_action";
        static final String SCREEN_OPEN = "ma_screen_open";
    }

    /**
     * Fixed category stored with every user-action event, so callers only choose the action and
     * the label.
     */
    private static final String CATEGORY = "USER_ACTION";

    /**
     * Action values for send. Each string is logged exactly as written as the event's action
     * parameter, so editing a value changes what is recorded for that action.
     */
    public static final String ACTION_SUCCEEDED_CHECKIN = "SUCCEEDED_CHECKIN";
    public static final String ACTION_TAPPED_CHECKIN_COMPLETED_TO_COUPON = "TAPPED_CHECKIN_COMPLETED_TO_COUPON";
    public static final String ACTION_TAPPED_CHECKIN_COMPLETED_TO_STAMPCARD = "TAPPED_CHECKIN_COMPLETED_TO_STAMPCARD";
    public static final String ACTION_TAPPED_CHECKIN_COMPLETED_TO_STAMPRALLY = "TAPPED_CHECKIN_COMPLETED_TO_STAMPRALLY";

    public static final String ACTION_TAPPED_SHOP_SEARCH_RESULT_ITEM = "TAPPED_SHOP_SEARCH_RESULT_ITEM";

    public static final String ACTION_TAPPED_C_COUPON_EXCHANGED_BUTTON = "TAPPED_C_COUPON_EXCHANGED_BUTTON";

    public static final String ACTION_TAPPED_C_COUPON_CHECKIN = "TAPPED_C_COUPON_CHECKIN";

    public static final String ACTION_TAPPED_RECEIPT_OCR_START_READ = "TAPPED_RECEIPT_OCR_START_READ";
    public static final String ACTION_TAPPED_RECEIPT_OCR_HINT = "TAPPED_RECEIPT_OCR_HINT";
    public static final String ACTION_TAPPED_RECEIPT_OCR_DESCRIPTION = "TAPPED_RECEIPT_OCR_DESCRIPTION";

    public static final String ACTION_TAPPED_C_COUPON_DL_BUTTON = "TAPPED_C_COUPON_DL_BUTTON";

    public static final String ACTION_SUCCEEDED_EXCHANGE = "SUCCEEDED_EXCHANGE";
    public static final String ACTION_TAPPED_PUSHBOX_LIST_ITEM = "TAPPED_PUSHBOX_LIST_ITEM";
    public static final String ACTION_TAPPED_NEWS_LIST_ITEM = "TAPPED_NEWS_LIST_ITEM";
    public static final String ACTION_TAPPED_BENEFIT_APP_LIST_ITEM = "TAPPED_BENEFIT_APP_LIST_ITEM";
    public static final String ACTION_TAPPED_BENEFIT_IMAGE = "TAPPED_BENEFIT_IMAGE";
    public static final String ACTION_TAPPED_BENEFIT_SHOP_LIST_ITEM = "TAPPED_BENEFIT_SHOP_LIST_ITEM";
    public static final String ACTION_TAPPED_SHOP_LIST_ITEM = "TAPPED_SHOP_LIST_ITEM";
    public static final String ACTION_TAPPED_C_COUPON_LIST_ITEM = "TAPPED_C_COUPON_LIST_ITEM";
    public static final String ACTION_TAPPED_C_COUPON_DETAIL_LINK = "TAPPED_C_COUPON_DETAIL_LINK";
    public static final String ACTION_TAPPED_EVENT_IMAGE = "TAPPED_EVENT_IMAGE";
    public static final String ACTION_TAPPED_EVENT_LINK = "TAPPED_EVENT_LINK";
    public static final String ACTION_TAPPED_EVENT_ADD_CALENDAR = "TAPPED_EVENT_ADD_CALENDAR";
    public static final String ACTION_TAPPED_CONTACT_CD = "TAPPED_CONTACT_CD";
    public static final String ACTION_TAPPED_FAVORITE_LIST_ITEM = "TAPPED_FAVORITE_LIST_ITEM";

    public static final String ACTION_TAPPED_EVENT_LOCATION = "TAPPED_EVENT_LOCATION";
    public static final String ACTION_TAPPED_CALENDAR_ID_SELECT = "TAPPED_CALENDAR_ID_SELECT";
    public static final String ACTION_TAPPED_CALENDAR_ALERT_SETTING = "TAPPED_CALENDAR_ALERT_SETTING";
    public static final String ACTION_TAPPED_CALENDAR_EVENT_CATEGORY_EXPLAIN = "TAPPED_CALENDAR_EVENT_CATEGORY_EXPLAIN";

    public static final String ACTION_TAPPED_CALENDAR_WEB1 = "TAPPED_CALENDAR_WEB1";
    public static final String ACTION_TAPPED_CALENDAR_WEB2 = "TAPPED_CALENDAR_WEB2";

    public static final String ACTION_TAPPED_GALLERY_LINK = "TAPPED_GALLERY_LINK";
    public static final String ACTION_VIEWED_GALLERY_ITEM = "VIEWED_GALLERY_ITEM";

    public static final String ACTION_BOOT_FROM_PUSH_NOTIFICATION = "BOOT_FROM_PUSH_NOTIFICATION";

    public static final String ACTION_BOOT_FROM_URL_SCHEME = "ACTION_BOOT_FROM_URL_SCHEME";

    public static final String ACTION_TAPPED_POINTCARD_EXCHANGE = "TAPPED_POINTCARD_EXCHANGE";

    public static final String ACTION_TAPPED_AD_LINK = "TAPPED_AD_LINK";

    public static final String ACTION_TAPPED_STAMPCARD_DESCRIPTION_URL = "TAPPED_STAMPCARD_DESCRIPTION_URL";
    public static final String ACTION_TAPPED_STAMPCARD_CHECKIN = " TAPPED_STAMPCARD_CHECKIN ";
    public static final String ACTION_TAPPED_STAMPCARD_EXCHANGE = " TAPPED_STAMPCARD_EXCHANGE ";
    public static final String ACTION_TAPPED_STAMPCARD_CARDCHANGE = " TAPPED_STAMPCARD_CARDCHANGE ";
    public static final String ACTION_TAPPED_STAMPCARD_DETAIL = " TAPPED_STAMPCARD_DETAIL ";

    public static final String ACTION_TAPPED_STAMPRALLY_DESCRIPTION_URL = "TAPPED_STAMPRALLY_DESCRIPTION_URL";
    public static final String ACTION_TAPPED_STAMPRALLY_CHECKIN = " TAPPED_STAMPRALLY_CHECKIN ";
    public static final String ACTION_TAPPED_STAMPRALLY_EXCHANGE = " TAPPED_STAMPRALLY_EXCHANGE ";
    public static final String ACTION_TAPPED_STAMPRALLY_CARDCHANGE = " TAPPED_STAMPRALLY_CARDCHANGE ";
    public static final String ACTION_TAPPED_STAMPRALLY_DETAIL = " TAPPED_STAMPRALLY_DETAIL ";
    public static final String ACTION_TAPPED_STAMPRALLY_CHECKPOINT = " TAPPED_STAMPRALLY_CHECKPOINT ";

    private static String getTrackingId() {
        return ModuleSettingManager.GOOGLE_ANALYTICS_TRACKING_ID;
    }

    /**
     * Overload without a label; the three-argument send turns the missing label into an empty
     * string.
     */
    public static void send(Context context, String action) {
        send(context, action, null);
    }

    /**
     * Both values are written to the debug log before the check, so rejected calls still show up
     * there. A null or empty action returns early, and Firebase is never touched.
     */
    public static void send(Context context, String action, String label) {
        LogUtil.d("ga:action:" + action);
        LogUtil.d("ga:label:" + label);

        if(TextUtils.isEmpty(action)){
            return;
        }
        // Must come before logEvent, because firebaseAnalytics stays null until prepareFirebaseApp
        // first runs; without this call the first event would fail with a NullPointerException.
        prepareFirebaseApp(context);
        Bundle params = new Bundle();
        params.putString(Parameters.EVENT_CATEGORY, CATEGORY);
        params.putString(Parameters.EVENT_ACTION, action);
        // A null label becomes "", so every user-action event carries all three parameters.
        params.putString(Parameters.EVENT_LABEL, (label == null) ? "" : label);
        firebaseAnalytics.logEvent(LogEvents.USER_ACTION, params);
    }

    /**
     * Records a screen view as a custom SCREEN_OPEN event whose only parameter is the screen name.
     * Null or empty names are logged for debugging and then dropped.
     */
    public static void sendScreen(Context context, String screenName){
        LogUtil.d("ga:screenName: " + screenName);
        if(TextUtils.isEmpty(screenName)){
            return;
        }
        prepareFirebaseApp(context);
        Bundle params = new Bundle();
        params.putString(Parameters.SCREEN_NAME, screenName);
        firebaseAnalytics.logEvent(LogEvents.SCREEN_OPEN, params);
    }

    /**
     * Sends a screen name taken from the module's overwrite settings when it has one. For example,
     * if the settings exist and customNameKey maps to "Top", "Top" is sent. If the settings are
     * null, or the key gives null or an empty string, screenName is sent instead. If that is also
     * empty, sendScreen sends nothing.
     */
    public static void sendIfNeededCustomScreen(Context context, String screenName, String customNameKey){
        ModuleSettingData moduleSettingData = ModuleSettingManager.getInstance().getGaScreenOverWriteName();

        if(moduleSettingData == null){
            sendScreen(context, screenName);
        } else {
            String customName = moduleSettingData.getString(customNameKey);
            sendScreen(context, TextUtils.isEmpty(customName) ? screenName : customName);
        }
    }

    /**
     * Shared by send and sendScreen. It is assigned once by prepareFirebaseApp and reused for
     * every later event.
     */
    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Does work only while firebaseAnalytics is null, so after the first successful call each
     * later call returns at once.
     */
    private static void prepareFirebaseApp(Context context){
        if(firebaseAnalytics == null){
            try {
                // FirebaseApp.getInstance throws when the default app has not been initialized;
                // the catch branch then initializes it from the application context.
                FirebaseApp app = FirebaseApp.getInstance();
                LogUtil.i("FA", "App: " + app.getName());
            } catch (Exception e){
                FirebaseApp.initializeApp(context.getApplicationContext());
            }
            // Uses the application context so the static field does not keep a reference to the
            // calling Activity or Service.
            firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        }
    }

}
