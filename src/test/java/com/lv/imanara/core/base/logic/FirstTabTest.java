/*
 * Drives the first tab and the permission handling shared by MAActivity screens under Robolectric.
 * Server-side effects are read back through AppServerHandler. A WebView shadow records every
 * evaluated script, and page() merges their MA.receive payloads into one JSON object, so tests can
 * wait for values that arrive in any order. setUp resets the user through the shared support
 * helper and clears the recorded scripts, so page() only ever sees the current test's scripts.
 * Helpers register a card, push a location fix and open the tab, and each test calls them in the
 * order its scenario needs.
 */
package com.lv.imanara.core.base.logic;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.module.basic.Multipurpose1Activity;
import com.lv.imanara.module.basic.TopActivity;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.MemberRegisterActivity;
import com.mv.tokai.stubserver.AppServerHandler;
import com.mv.tokai.util.TokenUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lv.imanara.module.coupon.CouponTestSupport.newUser;
import static com.lv.imanara.module.coupon.CouponTestSupport.texts;
import static com.lv.imanara.module.coupon.CouponTestSupport.waitForDialogAfter;
import static com.lv.imanara.module.coupon.CouponTestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The first tab: what the top page receives, the floating ad, the favourite-shop suggestion after a location fix, permission queues. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirstTabTest.RecordingWebView.class)
public class FirstTabTest {

    /** Keeps every script the app runs in a page (Robolectric's own shadow keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static and copy-on-write because waitUntil iterates it through page() while
         * further scripts may still be appended; a plain list could throw
         * ConcurrentModificationException during that iteration.
         */
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the base shadow still keeps the last
            // script for getLastEvaluatedJavascript.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // newUser gives each test a fresh user state, and clearing SCRIPTS keeps earlier tests'
        // scripts out of page().
        newUser(app);
        RecordingWebView.SCRIPTS.clear();
    }

    /** Opens the first tab and lets its page finish loading (Robolectric has no web engine to do it). */
    private static TopActivity openTop() {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // Firing onPageFinished releases the values held before load, such as has_card.
        shadowOf(top.mWebView).getWebViewClient().onPageFinished(top.mWebView, top.getPageUrl());
        return top;
    }

    /** All values the page has received so far, later ones replacing earlier ones of the same key. */
    private static JSONObject page() throws Exception {
        JSONObject all = new JSONObject();
        for (String script : RecordingWebView.SCRIPTS) {
            // Cuts off the leading "MA.receive(" and the trailing ");" to leave the JSON argument:
            // MA.receive({"has_card":true}); yields {"has_card":true}. A script of any other shape
            // would throw here.
            JSONObject one = new JSONObject(script.substring("MA.receive(".length(), script.length() - 2));
            // Later scripts overwrite earlier keys, so a badge that is sent twice reads its latest
            // value.
            for (java.util.Iterator<String> keys = one.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, one.get(key));
            }
        }
        return all;
    }

    /**
     * Delivers a GPS fix through the shadow LocationManager to any listeners the activity
     * registered; the time is set to now.
     */
    private static void fix(double lat, double lon) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lon);
        at.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
    }

    /** Registers the WAON POINT card of cards.json (user 1201, 1500 points) on the card registration screen. */
    private static void registerWaonPointCard() throws Exception {
        MemberRegisterActivity reg = Robolectric.buildActivity(MemberRegisterActivity.class).setup().get();
        // The card type is chosen before the number and security code are entered.
        reg.findViewById(R.id.member_register_waonpoint_card).performClick();
        ((EditText) reg.findViewById(R.id.member_register_card_number)).setText("6900123456780001");
        ((EditText) reg.findViewById(R.id.member_register_security_code)).setText("123456");
        // Registration finishes asynchronously, so the helper polls until TokenUtil reports a
        // card.
        reg.findViewById(R.id.member_register_register_button).performClick();
        waitUntil("card registered", TokenUtil::hasCard);
    }

    @Test
    public void topPage_receivesBadgesPointsWaonPointCardAndNearestShop() throws Exception {
        // The card and favourite are set up before the tab opens, so the page's first requests
        // already see them.
        registerWaonPointCard();
        User.getInstance().addFavorite(app, "S001");
        // The permission is granted before opening, so no prompt is needed and the tab can use
        // location at once.
        shadowOf(app).grantPermissions(LOCATION);
        openTop();
        // The fix is what lets the page receive nearest_shop, and the favourite S001 is the
        // expected answer.
        fix(35.1709, 136.9084);
        // Values come from several asynchronous requests in any order, so the merged values are
        // polled until every key, with its expected badge, is present.
        waitUntil("the page's values", () -> {
            JSONObject p = page();
            return p.has("WAON_POINT") && p.has("point_card") && p.has("nearest_shop")
                    && p.has("news") && p.getJSONObject("news").getInt("badge") == 3
                    && p.getJSONObject("push_box").getBoolean("badge") && p.getJSONObject("favorite_shop").getInt("badge") == 1;
        });
        JSONObject p = page();
        assertTrue(p.getBoolean("has_card"));
        // 1500 comes from the registered card's data and is separate from the point_card values
        // checked below.
        assertEquals(1500, p.getInt("WAON_POINT"));
        // MA BaaS の保有ポイント: 期限切れの 80pt を除く 650pt, 直近の失効は 40 日後の 150pt
        JSONObject point = p.getJSONObject("point_card");
        assertEquals(650, point.getInt("current_point"));
        assertEquals(150, point.getInt("point_newest_expiration_count"));
        // Only non-empty is checked, because the date depends on when the test runs.
        assertTrue(point.getString("point_newest_expiration_date").length() > 0);
        assertEquals("S001", p.getJSONObject("nearest_shop").getString("shop_id"));
        // These badges are checked only for presence, not for their values.
        for (String badge : Arrays.asList("lastpos", "benefits", "common_coupon", "mycoupon")) {
            assertTrue(badge, p.getJSONObject(badge).has("badge"));
        }
    }

    @Test
    public void noCard_hasCardFalse_noWaonPointAsked() throws Exception {
        TopActivity top = openTop();
        // Right after load, the last script run is has_card false.
        assertEquals("MA.receive({\"has_card\":false});", shadowOf(top.mWebView).getLastEvaluatedJavascript());
        // Waiting for news first shows that the badge requests have finished, so a missing
        // WAON_POINT means it was never asked for rather than not yet arrived.
        waitUntil("badges", () -> page().has("news"));
        assertFalse(page().has("WAON_POINT"));
    }

    @Test
    public void floatingAd_shownOnTheFirstTab_viewAndClickReported_closedStaysClosed() throws Exception {
        final boolean[] fetched = {false};
        // The ad is fetched first through another screen, so the tab has an ad to show; the flag
        // flips when the fetcher's callback runs.
        new FloatingAdvertisementFetcher(Robolectric.buildActivity(Multipurpose1Activity.class).setup().get(), () -> fetched[0] = true).fetch();
        waitUntil("ad fetched", () -> fetched[0]);
        // Snapshot of the server's CM100 counters; index 0 counts views and index 1 clicks, as
        // compared below.
        final int[] before = AppServerHandler.cmCounts("CM100");
        User.getInstance().addFavorite(app, "S001"); // お気に入り登録済み: 誘導ダイアログではなく広告が出る

        // 位置情報を拒否しても最初のタブは広告を出す
        TopActivity top = openTop();
        // Opening the tab asks for location with request code 0.
        assertEquals(0, shadowOf(top).getLastRequestedPermission().requestCode);
        // Robolectric shows no prompt, so the denial is delivered by hand with that same code.
        top.onRequestPermissionsResult(0, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals(Arrays.asList("冬の大感謝祭 開催中"), texts(ad.getWindow().getDecorView(), R.id.text));
        // One view report per display; the counter must rise by exactly one.
        waitUntil("view counted", () -> AppServerHandler.cmCounts("CM100")[0] == before[0] + 1);
        // The send time is kept to show that the second display sends no new view report.
        long sent = PreferencesManager.getLatestCMViewSentMillis();

        // The detail button reports a click, opens the ad page through an ACTION_VIEW intent and
        // dismisses the dialog.
        ad.findViewById(R.id.detail_button).performClick();
        waitUntil("click counted", () -> AppServerHandler.cmCounts("CM100")[1] == before[1] + 1);
        Intent browser = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/files/ad/cm100.html"));
        assertFalse(ad.isShowing());

        // 詳細から戻ると再び出るが、同じ広告の表示は1日1回しか送らない. 閉じると以後は出ない
        top.showFloatingDialog();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance is shown, not the dismissed one.
        assertTrue(again != ad && again.isShowing());
        assertEquals(sent, PreferencesManager.getLatestCMViewSentMillis());
        again.findViewById(R.id.close_button).performClick();
        top.showFloatingDialog();
        // After close, another call shows nothing: the latest dialog is still the closed one, and
        // the resume flag reads false.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertFalse(PreferencesManager.getCM_RESUME());
    }

    @Test
    public void locationFix_suggestsNearbyShops_choosingOneMakesItAFavourite() throws Exception {
        // Granted up front, as in the first test, so location fixes reach the tab without a
        // prompt.
        shadowOf(app).grantPermissions(LOCATION);
        TopActivity top = openTop();
        fix(35.1709, 136.9084);
        // Waits for the first dialog shown after the fix.
        AlertDialog suggestion = (AlertDialog) waitForDialogAfter(null);
        assertEquals(top.getStr("label_favorite_induction_select_other_from_map"),
                suggestion.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // 既定の範囲 2.7km 内の2店舗, 近い順 (港店は 9km 先)
        final RecyclerView list = (RecyclerView) suggestion.findViewById(R.id.induction_add_favorite_recycler);
        // Rows are bound asynchronously by the RecyclerView, so the count is polled.
        waitUntil("rows", () -> list.getChildCount() == 2);
        assertEquals(2, texts(list, R.id.distance).size());
        // The flag reads false once the suggestion has been shown.
        assertFalse(PreferencesManager.isShowInductionAddFavoritesDialog());

        // Tapping the second, farther row picks S002; the suggestion closes and S002 is stored as
        // the only favourite.
        list.getChildAt(1).performClick();
        assertFalse(suggestion.isShowing());
        assertEquals(Arrays.asList("S002"), User.getInstance().getFavoriteList(app));
        // A confirmation dialog follows, and the server holds the same favourite for the user's
        // CID.
        Dialog ok = waitForDialogAfter(suggestion);
        assertEquals(top.getStr("dlg_favorite_reg_ok"), ((TextView) ok.findViewById(android.R.id.message)).getText().toString());
        assertEquals(Arrays.asList("S002"), AppServerHandler.favorites(User.getInstance().getCID()));
    }

    @Test
    public void permissionQueues_grantedPermitsEveryWaitingCaller_deniedLocationTellsThem() {
        // Any MAActivity holds the permission queues; this screen serves as the host.
        MAActivity screen = Robolectric.buildActivity(Multipurpose1Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // Two callers per permission are queued before any answer, and none is called until a
        // result arrives.
        for (final String who : new String[]{"camera1", "camera2", "location1", "location2"}) {
            PermissionsCallback cb = new PermissionsCallback() {
                @Override
                public void onPermitted() {
                    calls.add(who + " permitted");
                }

                @Override
                public void onDenied() {
                    calls.add(who + " denied");
                }
            };
            if (who.startsWith("camera")) {
                screen.requestCameraPermissionWithCheck(cb);
            } else {
                screen.requestAccessFineLocationPermissionWithCheck(cb);
            }
        }
        assertTrue(calls.isEmpty());

        // Camera is granted before its result, and results are routed by code: 1 for camera, 0 for
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.onRequestPermissionsResult(0, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Each queue releases its callers in the order they asked.
        assertEquals(Arrays.asList("camera1 permitted", "camera2 permitted", "location1 denied", "location2 denied"), calls);
        // A location denial also sets the screen's denied flag and shows a toast.
        assertTrue(screen.mLocationPermissionDenied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("現在、位置情報取得の許可はオフになっています。"));

        // 許可済みならすぐに呼ばれる
        screen.requestCameraPermissionWithCheck(new PermissionsCallback() {
            @Override
            public void onPermitted() {
                calls.add("camera3 permitted");
            }

            @Override
            public void onDenied() {
            }
        });
        // With camera already granted, the callback runs at once and is fifth in the list.
        assertEquals("camera3 permitted", calls.get(4));
    }
}
