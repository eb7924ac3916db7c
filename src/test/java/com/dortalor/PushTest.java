/*
 * Robolectric tests of push handling against a stub server started before each test. The first
 * test feeds the FCM listener service an empty message and then one carrying message and cmd_trans
 * data. It checks the notification text and that its content intent opens OpeningActivity, then
 * creates that activity to read the command the application holds. The second shows that a
 * notification launch clears an earlier URL-scheme launch flag. The third registers an install id,
 * hands the service a new token, and polls the stub server until it reports the token registered.
 */
package com.dortalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lv.imanara.core.base.logic.MAApplication;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.module.basic.OpeningActivity;
import com.mv.tokai.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push: a message becomes a notification that opens the app with its command; a new token is sent by the job. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MAApplication mApp;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        StubServer.start();
        mApp = (MAApplication) RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageWithDataShowsNotificationOpeningTheAppWithItsCommand_emptyMessageIsDropped() {
        MAFCMListenerService service = Robolectric.setupService(MAFCMListenerService.class);
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap()));
        // An empty data map must post nothing. Checking this before the real message means the
        // later lookup by NOTIFICATION_ID can only find the second notification.
        assertTrue(shadowOf(mNotificationManager).getAllNotifications().isEmpty());

        Map<String, String> data = new HashMap<>();
        data.put("message", "今週のチラシが届きました");
        data.put("cmd_trans", "calendar");
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf(mNotificationManager).getNotification(MAFCMListenerService.NOTIFICATION_ID);
        assertEquals("今週のチラシが届きました", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one the notification's PendingIntent was built from, so creating
        // an activity with it replays a tap on the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpeningActivity.class.getName(), open.getComponent().getClassName());

        // 通知から起動: OpeningActivity がコマンドを受け取り、最初のタブの画面で実行されるまで保持する
        Robolectric.buildActivity(OpeningActivity.class, open).create();
        assertEquals("calendar", mApp.getFcmCommand());
    }

    @Test
    public void notificationTappedAfterAUrlSchemeLaunchIsTakenAsAPush() {
        Robolectric.buildActivity(OpeningActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tokaiapp://news"))).create();
        assertTrue(mApp.isLaunchedByURLScheme());

        Map<String, String> data = new HashMap<>();
        data.put("message", "お知らせがあります");
        data.put("cmd_trans", "pushbox");
        Robolectric.setupService(MAFCMListenerService.class).onMessageReceived(new RemoteMessage(data));
        Intent open = shadowOf(shadowOf(mNotificationManager).getNotification(MAFCMListenerService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        Robolectric.buildActivity(OpeningActivity.class, open).create();
        assertFalse(mApp.isLaunchedByURLScheme());
        assertEquals("pushbox", mApp.getFcmCommand());
    }

    @Test
    public void newTokenIsRegisteredWithTheServerByTheJob() throws Exception {
        ApiConnectManager api = ApiConnectManager.getInstance();
        PreferencesManager.setInstallId(api.normalizeInstallId("A01").toBlocking().first().installId);
        // The stub server starts with no token registered for this member, so a later "registered"
        // can only come from the job.
        assertEquals("unregistered", api.getMemberInfoMulti("A01").toBlocking().first().tokenResult);

        Robolectric.setupService(MAFCMListenerService.class).onNewToken("refreshed");
        // The loop idles the main looper so the job can be started, sleeps 100 ms and asks the
        // server again. It gives up after 10 seconds and leaves the verdict to the assert.
        long deadline = System.currentTimeMillis() + 10000;
        String state;
        do {
            // the job is started on the main thread and runs off it
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            state = api.getMemberInfoMulti("A01").toBlocking().first().tokenResult;
        } while (!"registered".equals(state) && System.currentTimeMillis() < deadline);
        assertEquals("registered", state);
    }
}
