/*
 * Checks the app-server calls of ApiConnectManager against the local server started by StubServer:
 * push token registration, coupon counts near the stored position, ad view and tap counts, and
 * what callers get back when the server refuses or cannot be reached. setUp starts the server and
 * initialises preferences, module settings and the manager in that order, then asks the server to
 * normalise install ID A01 so later calls run as a user it knows. tearDown re-reads the settings
 * and rebuilds the error handler, because errorPaths overwrites the static API domain.
 */
package com.lv.imanara.core.base.manager;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lv.imanara.core.base.logic.network.result.ApiCouponCountResult;
import com.lv.imanara.core.base.logic.network.result.ApiRegistrationIdResult;
import com.mv.tokai.stubserver.AppServerHandler;
import com.mv.tokai.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** アプリサーバ (スタンドイン) への呼び出し: FCM 登録, クーポン件数, 広告の表示・タップ通知と, その失敗. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiConnectManagerTest {

    private Context ctx;
    private ApiConnectManager api;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ctx = RuntimeEnvironment.getApplication();
        PreferencesManager.init(ctx);
        ModuleSettingManager.getInstance().init(ctx);
        ApiConnectManager.init(ctx);
        api = ApiConnectManager.getInstance();
        // normalizeInstallId returns an observable; toBlocking().single() waits for its one value,
        // so the stored install ID is the one the server issued.
        PreferencesManager.setInstallId(api.normalizeInstallId("A01").toBlocking().single().installId);
    }

    @After
    public void tearDown() throws Exception {
        // Re-initialising restores APP_API_DOMAIN from the settings file; without it, the dead
        // port set in errorPaths would leak into later tests.
        ModuleSettingManager.getInstance().init(ctx);
        api.initErrorHandler();
    }

    @Test
    public void registFCMIdRegistersAndUnregisters() {
        // registFCMId answers synchronously; an empty token removes the registration, which
        // getMemberInfoMulti then reports as unregistered.
        assertTrue(api.registFCMId("B05", ctx, "token-1").getResultToBoolean());
        assertEquals("registered", api.getMemberInfoMulti("B05").toBlocking().single().tokenResult);
        assertTrue(api.registFCMId("B05", ctx, "").getResultToBoolean());
        assertEquals("unregistered", api.getMemberInfoMulti("B05").toBlocking().single().tokenResult);
    }

    @Test
    public void couponCountAroundLastPosition() throws Exception {
        // S001 (開いているクーポン 1) と S003 (1) の中間: どちらも 5 km 以内
        PreferencesManager.setLat("35.13");
        PreferencesManager.setLon("136.896");
        // Both shops lie within 5 km of this midpoint, so their one open coupon each sums to 2.
        assertEquals(2, couponCount().getCouponCountToInt());
        // S001 の位置: S003 は 9 km 離れている
        PreferencesManager.setLat("35.1709");
        PreferencesManager.setLon("136.9084");
        assertEquals(1, couponCount().getCouponCountToInt());
        // 位置未取得 ("0")
        PreferencesManager.setLat("0");
        PreferencesManager.setLon("0");
        // Position "0"/"0" counts nothing rather than searching around that point.
        assertEquals(0, couponCount().getCouponCountToInt());
    }

    @Test
    public void cmViewAndClickAreCounted() throws Exception {
        // The server's counters are cumulative over the run, so the test compares differences
        // against this snapshot, where index 0 is views and index 1 is taps.
        int[] before = AppServerHandler.cmCounts("CM100");
        api.sendCMView("A01", "CM100", "UA");
        api.sendCMClick("A01", "CM100", "UA");
        api.sendCMClick("A01", "CM100", "UA");
        api.sendCMView("A01", "CM_UNKNOWN", "UA");
        // The send calls return before the server has counted them, so the loop polls every 50 ms
        // for up to 5 s until one view and two taps arrive.
        long end = System.currentTimeMillis() + 5000;
        int[] after;
        do {
            Thread.sleep(50);
            after = AppServerHandler.cmCounts("CM100");
        } while ((after[0] - before[0] < 1 || after[1] - before[1] < 2) && System.currentTimeMillis() < end);
        assertEquals(1, after[0] - before[0]);
        assertEquals(2, after[1] - before[1]);
        // A view for an ad the server does not know adds nothing under that ID.
        assertEquals(0, AppServerHandler.cmCounts("CM_UNKNOWN")[0]);
    }

    @Test
    public void errorPaths() throws Exception {
        // サーバが知らない InstallID: stat が ng
        PreferencesManager.setInstallId("unknown");
        assertFalse(api.registFCMId("B05", ctx, "token-1").getResultToBoolean());
        ApiCouponCountResult ng = couponCount();
        assertEquals("ng", ng.stat);
        assertEquals(0, ng.getCouponCountToInt());

        // 通信できない: 結果は null
        ModuleSettingManager.APP_API_DOMAIN = "http://127.0.0.1:1/app/";
        // Rebuilt after the domain change, as tearDown does after restoring it.
        api.initErrorHandler();
        ApiRegistrationIdResult none = api.registFCMId("B05", ctx, "token-1");
        // An unreachable server gives null rather than a result with stat "ng".
        assertNull(none);
        assertNull(couponCount());
    }

    /** getCouponCount の Handler に届いた結果 */
    private ApiCouponCountResult couponCount() throws InterruptedException {
        // The box starts as this test object, not null, because null is itself a valid answer when
        // the server is unreachable; only a change away from this marks a delivered message.
        final Object[] box = {this};
        api.getCouponCount("A01", ctx, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                box[0] = msg.obj;
                return true;
            }
        }));
        long end = System.currentTimeMillis() + 5000;
        // Idling the main looper delivers the Handler message; without it msg.obj would never
        // reach the box, and the loop gives up after 5 s.
        while (box[0] == this && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the wait timed out, which tells "no message" apart from a null result.
        assertNotSame("no answer", this, box[0]);
        return (ApiCouponCountResult) box[0];
    }
}
