/*
 * Calls page routes on a settings screen and checks what each produces: started intents, dialogs,
 * reader launches after the camera permission, analytics events, and the routing of push and
 * URL-scheme commands in Logic. route() runs a route, idles the main looper and returns the next
 * started intent or null. dialog() returns only a dialog newer than the one showing before the
 * call. lastEvent() reads the most recent logged analytics event. setUp resets the user and builds
 * a fresh screen, so started intents and dialogs from one test do not carry into the next.
 */
package com.lv.imanara.core.base.logic;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.InfoData;
import com.lv.imanara.module.basic.Multipurpose1Activity;
import com.lv.imanara.module.basic.Multipurpose2Activity;
import com.lv.imanara.module.benefits.PickUpBenefitsListActivity;
import com.lv.imanara.module.codereader.CodeReader;
import com.lv.imanara.module.pushbox.PushBoxActivity;
import com.lv.imanara.module.reciptocr.ReceiptOCRReader;
import com.lv.imanara.module.stamp.StampCardActivity;
import com.mv.tokai.R;
import com.mv.tokai.standin.CameraDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.lv.imanara.module.coupon.CouponTestSupport.message;
import static com.lv.imanara.module.coupon.CouponTestSupport.newUser;
import static com.lv.imanara.module.coupon.CouponTestSupport.waitForDialogAfter;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Page routes of Logic that hand over to another app, show a dialog, or open a reader after the camera permission; analytics. */
@RunWith(RobolectricTestRunner.class)
public class LogicRoutesTest {

    /**
     * It is held as its common-resource base type so callRoute can be called directly.
     */
    private MACommonResourceHtmlActivity page;

    @Before
    public void setUp() {
        newUser(RuntimeEnvironment.getApplication());
        page = Robolectric.buildActivity(com.lv.imanara.module.basic.SettingActivity.class).setup().get();
    }

    /**
     * The looper is idled so any route work posted to the main thread has run; the result is null
     * when the route started nothing.
     */
    private Intent route(String name, String json) {
        page.callRoute(name, json);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * The latest dialog is noted before the call, so the wait returns only a dialog this route
     * opened.
     */
    private AlertDialog dialog(String name, String json) throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        page.callRoute(name, json);
        return (AlertDialog) waitForDialogAfter(before);
    }

    /** The last event logged to (the stand-in of) FirebaseAnalytics: its parameters and, as "event", its name. */
    private static Bundle lastEvent(Context context) {
        // Reads the last logged event; this fails with an index error if nothing was logged.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(context).getLoggedEvents();
        Bundle last = events.get(events.size() - 1).params;
        // The name is put into the parameter bundle under "event", so callers read the name and
        // the parameters from one Bundle.
        last.putString("event", events.get(events.size() - 1).name);
        return last;
    }

    @Test
    public void routesHandOverToOtherApps() {
        // Mail parameters map to the subject and text extras.
        Intent mail = route("sendMail", "{\"PARAM_KEY_MAIL_ADDRESS\":\"info@example.com\",\"PARAM_KEY_MAIL_TITLE\":\"件名\",\"PARAM_KEY_MAIL_TEXT\":\"本文\"}");
        assertEquals("件名", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("本文", mail.getStringExtra(Intent.EXTRA_TEXT));

        InfoData news = new InfoData("N9", "冬のセール", "12月20日から", "http://127.0.0.1:18080/files/web/campaign.html", "", "20261201000000");
        User.getInstance().setSelectedNewsData(page, news);
        // The selected news is shared through a chooser that wraps a send intent whose text is
        // news.toShareString().
        Intent share = route("showShareMenuBySelectedNewsData", "{}");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(news.toShareString(), send.getStringExtra(Intent.EXTRA_TEXT));

        // 外部ブラウザ: ページのパラメータでも、タブ設定 (browse_type ext) でも
        Intent ext = route("transWebContents", "{\"PARAM_KEY_BROWSE_TYPE\":\"ext\",\"PARAM_KEY_OUTSIDE_URL\":\"http://127.0.0.1:18080/files/web/flyer.html?\",\"PARAM_KEY_REDIRECT_PARAM\":\"week=51\"}");
        // The redirect parameter is appended to the outside URL: a base ending in "?" plus
        // "week=51".
        assertEquals("http://127.0.0.1:18080/files/web/flyer.html?week=51", ext.getDataString());
        // The _TabBar4 route takes its URL from the tab's settings, since the JSON it gets is
        // empty.
        assertEquals("http://127.0.0.1:18080/files/web/recruit.html", route("transWebContents_TabBar4", "{}").getDataString());

        // 入っていないアプリはストアへ, 入っているアプリは URL スキームで起動する
        assertEquals("market://details?id=com.example.other",
                route("runOtherApp", "{\"ANDROID_PACKAGE_NAME\":\"com.example.other\",\"ANDROID_APPLICATION_ID\":\"com.example.other\"}").getDataString());
        // Registering the package with the shadow PackageManager makes it count as installed, so
        // its URL scheme is opened instead of the store.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new ApplicationInfo();
        shadowOf(page.getPackageManager()).installPackage(installed);
        assertEquals("exampleapp://open",
                route("runOtherApp", "{\"ANDROID_PACKAGE_NAME\":\"com.example.installed\",\"ANDROID_URL_SCHEME\":\"exampleapp://open\"}").getDataString());
    }

    @Test
    public void routesShowDialogs() throws Exception {
        AlertDialog notice = dialog("showNoticeDialog", "{\"PARAM_KEY_NOTICE_TITLE\":\"お知らせ\",\"PARAM_KEY_NOTICE_MESSAGE\":\"本日は18時閉店です\"}");
        assertEquals("本日は18時閉店です", message(notice));

        // 顧客コード: サーバの答えを出し, コピーでクリップボードへ
        AlertDialog code = dialog("showContactCode", "{}");
        // The code shown is the server's answer, expected as "TK" followed by eight digits.
        String contactCode = message(code);
        assertTrue(contactCode, contactCode.matches("TK\\d{8}"));
        // The positive button copies the shown code; the looper is idled so the clipboard is
        // written before it is read.
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(contactCode, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // 任意のバージョンアップは「あとで」で閉じるだけ
        AlertDialog normal = dialog("showVersionUpDialog", "{\"PARAM_KEY_VERSIONUP_TYPE\":\"1\"}");
        assertEquals(page.getString(R.string.util_version_up_normal_message), message(normal));
        // The negative button only closes the dialog and starts nothing.
        normal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(normal.isShowing());
        assertNull(shadowOf(page).getNextStartedActivity());

        // 強制バージョンアップ: アップデートでストアを開き, アプリを終える (終了はここでは例外に替える)
        AlertDialog forced = dialog("showVersionUpDialogCompulsion", "{}");
        assertEquals(page.getString(R.string.util_version_up_force_message), message(forced));
        // The positive action of the forced dialog ends the process; turning exitVM permission
        // checks into an exception lets the test survive and read the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
                if (perm.getName().startsWith("exitVM")) {
                    throw new SecurityException(perm.getName());
                }
            }
        });
        String exit = null;
        try {
            forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // The exception may arrive wrapped, so the whole cause chain is walked and the message
            // of the last SecurityException in it is kept.
            for (Throwable t = e; t != null; t = t.getCause()) {
                exit = t instanceof SecurityException ? t.getMessage() : exit;
            }
        } finally {
            // Removed in finally, so later tests run without it even if the click did not throw.
            System.setSecurityManager(null);
        }
        // "exitVM.-1" is the permission name checked for an exit with status -1.
        assertEquals("exitVM.-1", exit);
        // Before exiting, the store page of this app's own package is opened.
        assertEquals("market://details?id=" + page.getPackageName(), shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void readersStartAfterTheCameraPermission_andScreensAndActionsAreReported() {
        // 画面名の上書き設定があればその名前, 空なら画面の名前
        Robolectric.buildActivity(Multipurpose1Activity.class).setup();
        assertEquals("ご利用ガイド画面", lastEvent(page).getString("ma_screen_name"));
        Robolectric.buildActivity(Multipurpose2Activity.class).setup();
        assertEquals("多目的画面2", lastEvent(page).getString("ma_screen_name"));

        StampCardActivity stamp = Robolectric.buildActivity(StampCardActivity.class).setup().get();
        assertEquals("スタンプCard画面", lastEvent(stamp).getString("ma_screen_name"));
        // Tapping the button logs a user action whose action name, spaces included, is checked as
        // stored.
        stamp.findViewById(R.id.fab).performClick();
        Bundle action = lastEvent(stamp);
        assertEquals("ma_user_action", action.getString("event"));
        assertEquals(" TAPPED_STAMPCARD_CHECKIN ", action.getString("ma_event_action"));

        // チェックイン (音波・ビーコン無し): カメラの許可を求め, 許可されてから QR 読み取り. ビーコンは使わない
        ShadowActivity shadow = shadowOf(stamp);
        // The camera request goes out through the platform's permission request activity, and
        // nothing else starts yet, so the second read is null.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        assertNull(shadow.getNextStartedActivityForResult());
        shadowOf(stamp.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered with the same request code the activity used.
        stamp.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult reader = shadow.getNextStartedActivityForResult();
        assertEquals(CodeReader.REQUEST_CODE_QR_CODE_FOR_CHECK_IN, reader.requestCode);
        assertEquals(CameraDeviceActivity.MODE_QR_CODE, reader.intent.getStringExtra(CameraDeviceActivity.EXTRA_MODE));
        // No check-in executor is created on this path.
        assertNull(stamp.mExplicitCheckInExecutor);

        // 許可済みなら各リーダーがすぐ開く
        String[] routes = {"transQRCodeReader", "transBarcodeReader", "transOCR"};
        int[] codes = {CodeReader.REQUEST_CODE_QR_CODE, CodeReader.REQUEST_CODE_BARCODE, ReceiptOCRReader.REQUEST_CODE_RECEIPT};
        // Camera is granted from above, so each reader starts at once with its own request code.
        for (int i = 0; i < routes.length; i++) {
            page.callRoute(routes[i], "{}");
            assertEquals(routes[i], codes[i], shadowOf(page).getNextStartedActivityForResult().requestCode);
        }
    }

    /** Push and URL-scheme commands: each goes to its screen while its switch is on and the terms are agreed. */
    @Test
    public void commandsRouteBehindTheirSwitchesAndTheTerms() {
        // Commands are ignored until the terms are agreed, as the last block checks.
        PreferencesManager.setAgreeToTerms(true);
        Logic logic = new Logic(page);
        // With the flags false, true the pushbox command opens PushBoxActivity.
        logic.gcmCommandTranslate("pushbox", false, true);
        assertEquals(PushBoxActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // プッシュからはプッシュボックスを開かない
        logic.gcmCommandTranslate("pushbox", true, false);
        assertNull(shadowOf(page).getNextStartedActivity());
        // "benefit_app:B101" is split into the command and an ID that becomes the benefitID extra.
        logic.gcmCommandTranslate("benefit_app:B101", true, false);
        Intent pickUp = shadowOf(page).getNextStartedActivity();
        assertEquals(PickUpBenefitsListActivity.class.getName(), pickUp.getComponent().getClassName());
        assertEquals("B101", pickUp.getStringExtra("benefitID"));
        // enable_gallery は false
        logic.gcmCommandTranslate("gallery", true, false);
        assertNull(shadowOf(page).getNextStartedActivity());

        PreferencesManager.setAgreeToTerms(false);
        // With the terms withdrawn, the same call that opened the push box above now starts
        // nothing.
        logic.gcmCommandTranslate("pushbox", false, true);
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
