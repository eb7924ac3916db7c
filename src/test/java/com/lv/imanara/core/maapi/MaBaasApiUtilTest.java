/*
 * Calls the MA BaaS and calendar clients against the local server started by StubServer and checks
 * what arrives at the Observer. Each exec call takes parameters, a window ID, a user agent, an
 * Observer and a retrofit ErrorHandler; Result collects the onNext value or the onError throwable
 * and waits for it while idling the main looper. The tests cover common coupons (list, download,
 * exchange), badges, shops, points and benefits, failures and their error dialog, and calendar
 * event ranges. Each test gets a fresh random install ID, so per-user server state starts empty.
 */
package com.lv.imanara.core.maapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.googleapi.GoogleCalendarApiUtil;
import com.lv.imanara.core.googleapi.entity.Events;
import com.lv.imanara.core.maapi.result.MaBaasApiDownloadCommonCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiExchangeCommonCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiShopDetailResult;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.mv.tokai.stubserver.StubServer;

import net.danlew.android.joda.JodaTimeAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MA BaaS / カレンダーのクライアントを, スタンドインのサーバに対して呼ぶ. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaBaasApiUtilTest {

    private static final String WIN = "A02";
    private static final String UA = "test-agent";
    /**
     * Returns the RetrofitError unchanged, so a failed call reaches onError as the error itself.
     */
    private static final ErrorHandler PASS = cause -> cause;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        JodaTimeAndroid.init(RuntimeEnvironment.getApplication());
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        ModuleSettingManager.getInstance().init(RuntimeEnvironment.getApplication());
        LiteralManager.getInstance().init(RuntimeEnvironment.getApplication());
        // 利用者ごとの状態 (ダウンロード・交換) が他のテストと混ざらないよう, 毎回新しい利用者
        PreferencesManager.setInstallId("T-" + UUID.randomUUID());
    }

    /** 呼び出しの結果 (onNext の値か onError の例外) を UI スレッドで受け取るまで待つ. */
    static class Result<T> implements Observer<T> {
        /**
         * value stays null when onError fires, so await returns null on failure and the caller
         * must read error.
         */
        T value;
        Throwable error;
        boolean done;

        @Override public void onCompleted() { }
        /**
         * done is set on both paths; onCompleted sets nothing, so a stream that completes without
         * a value would leave await to time out.
         */
        @Override public void onError(Throwable e) { error = e; done = true; }
        @Override public void onNext(T t) {
            // Checks that the clients deliver results on the main thread, not on the network
            // thread.
            assertSame("結果は UI スレッドで返る", Looper.getMainLooper().getThread(), Thread.currentThread());
            value = t;
            done = true;
        }

        T await() throws InterruptedException {
            // Polls up to 200 × 25 ms = 5 s, idling the main looper each turn so results posted
            // there are handed over.
            for (int i = 0; i < 200 && !done; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done);
            return value;
        }
    }

    private MaBaasApiDownloadCommonCouponResult download(String id, String type) throws Exception {
        Result<MaBaasApiDownloadCommonCouponResult> r = new Result<>();
        // The coupon ID and the type "1" come from the caller; the position is fixed near the
        // shops.
        MaBaasApiUtil.execDownloadCommonCoupon(id, type, null, "35.17", "136.88", WIN, UA, r, PASS);
        return r.await();
    }

    private String exchange(String downloadId, String code) throws Exception {
        Result<MaBaasApiExchangeCommonCouponResult> r = new Result<>();
        MaBaasApiUtil.execExchangeCommonCoupon(downloadId, "1", code, "35.17", "136.88", WIN, UA, r, PASS);
        // The request itself must succeed ("ok"); the outcome code (ECC...) is in result.
        assertEquals("ok", r.await().stat);
        return r.value.result;
    }

    private List<CommonCoupon> coupons(String lastUpdate) throws Exception {
        Result<MaBaasApiGetUserIndividualCouponResult> r = new Result<>();
        MaBaasApiUtil.execGetUserIndividualCoupon(null, null, null, null, null, null, lastUpdate, WIN, UA, r, PASS);
        assertEquals("ok", r.await().stat);
        // The list type is checked because callers may add to or sort the list.
        assertTrue(r.value.commonCouponList instanceof ArrayList);
        return r.value.commonCouponList;
    }

    private static CommonCoupon find(List<CommonCoupon> list, String id) {
        for (CommonCoupon c : list) {
            if (c.commonCouponId.equals(id)) return c;
        }
        return null;
    }

    @Test
    public void commonCouponListDownloadAndExchange() throws Exception {
        List<CommonCoupon> list = coupons(null);
        // 公開前 (C007) は出ず, 個別クーポン (C005) はこの利用者に届いている
        assertNull(find(list, "C007"));
        CommonCoupon c001 = find(list, "C001");
        assertNotNull(find(list, "C005"));
        assertEquals("お買い物100円引き", c001.commonCouponTitle);
        assertTrue(c001.isActiveAsBoolean());
        assertFalse(c001.isExpired() || c001.isSold());
        assertFalse(find(list, "C006").isActiveAsBoolean());
        assertTrue(find(list, "C003").isSold());
        // Before any download, the list carries no download ID for this user.
        assertNull(c001.downloadId);
        // 最終更新日時より後に公開されたものだけ
        assertEquals(Arrays.asList("C002", "C005", "C006"), ids(coupons(StubServer.jstDate("-60h"))));

        // ダウンロード: 初回 DCC000, 2回目 DCC100 (同じ ID), 在庫切れ DCC101, 知らないクーポン DCC999
        MaBaasApiDownloadCommonCouponResult first = download("C001", "1");
        assertEquals("DCC000", first.result);
        assertNotNull(first.commonCouponDownloadId);
        MaBaasApiDownloadCommonCouponResult again = download("C001", "1");
        assertEquals("DCC100", again.result);
        // A repeated download returns the same download ID, with code DCC100 instead of DCC000.
        assertEquals(first.commonCouponDownloadId, again.commonCouponDownloadId);
        assertEquals("DCC101", download("C003", "1").result);
        assertEquals("DCC999", download("C999", "1").result);

        // 交換: 交換済みは ECC101, ダウンロードしていない ID は ECC100
        assertEquals("ECC000", exchange(first.commonCouponDownloadId, null));
        assertEquals("ECC101", exchange(first.commonCouponDownloadId, null));
        // "D0" was never issued by a download, so it fails like a wrong code.
        assertEquals("ECC100", exchange("D0", null));
        // 交換コード入力型: 違うコードは ECC100
        String coffee = download("C002", "1").commonCouponDownloadId;
        // The wrong code does not use up the coupon: the correct code succeeds afterwards.
        assertEquals("ECC100", exchange(coffee, "0000"));
        assertEquals("ECC000", exchange(coffee, "1234"));

        // 一覧には利用者のダウンロードID・交換IDと, 増えた取得数が載る
        CommonCoupon after = find(coupons(null), "C001");
        assertEquals(first.commonCouponDownloadId, after.downloadId);
        assertNotNull(after.commonCouponExchangeId);
        // The repeated download did not add a second count: one download, plus one.
        assertEquals(c001.downloadCount + 1, after.downloadCount);
    }

    private static List<String> ids(List<CommonCoupon> list) {
        List<String> ids = new ArrayList<>();
        for (CommonCoupon c : list) ids.add(c.commonCouponId);
        return ids;
    }

    @Test
    public void badgeSourcesShopsPointsAndBenefits() throws Exception {
        Result<com.lv.imanara.core.maapi.result.MaBaasApiAppInfoResult> news = new Result<>();
        MaBaasApiUtil.execAppInfo(StubServer.jstDate("-1d"), WIN, UA, news, PASS);
        // The date marks what has already been seen, so newMatch counts news after it.
        assertEquals(1, news.await().newMatch);
        Result<com.lv.imanara.core.maapi.result.MaBaasApiPushHistoryResult> push = new Result<>();
        MaBaasApiUtil.execPushHistory(1, 0, null, WIN, UA, push, PASS);
        // Page 1 with a page size of 0.
        assertEquals(3, push.await().pushHistoryList.size());

        Result<MaBaasApiShopDetailResult> shops = new Result<>();
        MaBaasApiUtil.execShopDetail(Arrays.asList("S001", "S002"), WIN, UA, shops, PASS);
        assertEquals(2, shops.await().getShopList().size());
        assertEquals("052-000-0001", shops.value.getShopList().get(0).getTel());
        // 期限内の店舗クーポンだけ数える
        assertEquals(1, shops.value.getShopList().get(0).getCouponCount());
        assertEquals(0, shops.value.getShopList().get(1).getCouponCount());

        // 失効済みを除いた保有ポイントと, 直近の失効予定 (同じ日の分の合計)
        Result<MaBaasApiGetPointHistoryTotalResult> points = new Result<>();
        MaBaasApiUtil.execGetPointHistoryTotal(WIN, UA, points, PASS);
        // Expired points are left out of the balance; the nearest expiry adds up every entry that
        // expires on that day.
        assertEquals(650, points.await().pointBarance);
        assertEquals(150, points.value.pointNewestExpiration.pointCount);

        // 個別特典を ID で: その1件だけ
        Result<MaBaasApiGetUserIndividualBenefitResult> mine = new Result<>();
        // Filtering by benefit ID B201 returns exactly that one benefit, here of type "2".
        MaBaasApiUtil.execGetUserIndividualBenefit(null, 1, 0, null, "B201", null, null, WIN, UA, mine, PASS);
        List<BenefitData> list = mine.await().benefitDataList;
        assertEquals(1, list.size());
        assertEquals("2", list.get(0).benefitType);
        // 全件: 終了した特典と店舗特典は入らない, 4件ずつのページ
        Result<MaBaasApiGetUserIndividualBenefitResult> page2 = new Result<>();
        // Page 2 at four per page holds only 2, so the list has six entries once ended benefits
        // and shop benefits are left out.
        MaBaasApiUtil.execGetUserIndividualBenefit(null, 2, 4, null, null, null, null, WIN, UA, page2, PASS);
        assertEquals(2, page2.await().benefitDataList.size());
        Result<com.lv.imanara.core.maapi.result.MaBaasApiGetShopBenefitResult> shop = new Result<>();
        // Shop benefits are fetched by shop ID on their own, separate from the user's benefit
        // list.
        MaBaasApiUtil.execGetShopBenefit("S001", null, 0, 0, null, WIN, UA, shop, PASS);
        assertEquals("東海マート", shop.await().benefitDataList.get(0).companyName);
    }

    @Test
    public void failuresReachTheCallerAndTheErrorDialog() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // stat が ok 以外 (利用者が分からない): サーバの理由を出す
        PreferencesManager.setInstallId(null);
        Result<MaBaasApiGetPointHistoryTotalResult> ng = new Result<>();
        MaBaasApiUtil.execGetPointHistoryTotal(WIN, UA, ng, PASS);
        assertEquals("ng", ng.await().stat);
        // checkApiFailure shows the server's message from the result in an alert dialog.
        MaBaasApiUtil.checkApiFailure(ng.value, act, null);
        assertEquals(ng.value.message, messageOf(ShadowAlertDialog.getLatestAlertDialog()));

        // 通信できない: ErrorHandler を経て onError へ, ダイアログは定型文
        String domain = ModuleSettingManager.MA_BAAS_API_DOMAIN;
        ModuleSettingManager.MA_BAAS_API_DOMAIN = "http://127.0.0.1:1/baas/";
        try {
            final RetrofitError[] handled = {null};
            Result<MaBaasApiShopDetailResult> down = new Result<>();
            // The handler records the cause and returns it; the assertSame below shows that what
            // it returns is what reaches onError.
            MaBaasApiUtil.execShopDetail(Arrays.asList("S001"), WIN, UA, down, cause -> handled[0] = cause);
            down.await();
            assertSame(handled[0], down.error);
            // Port 1 refuses the connection, so the failure is classed as NETWORK rather than as
            // an HTTP status.
            assertEquals(RetrofitError.Kind.NETWORK, handled[0].getKind());
        } finally {
            ModuleSettingManager.MA_BAAS_API_DOMAIN = domain;
        }
        // A null result stands for a failed connection and shows the fixed api_connect_failure
        // literal.
        MaBaasApiUtil.checkApiFailure(null, act, null);
        assertEquals(LiteralManager.getInstance().getStr("api_connect_failure"), messageOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static String messageOf(AlertDialog dialog) {
        // Asserting the dialog is showing first means the test fails on a dismissed dialog instead
        // of reading stale text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void calendarEventsInTheAskedRange() throws Exception {
        // 2026-12-14 (月) から 1 週間: 東コースは 月・木 可燃, 水 資源, 第2・4金 不燃
        Result<Events> r = new Result<>();
        GoogleCalendarApiUtil.execGet("route-east@calendar.tokai.example", "key", "startTime", "true", "Asia/Tokyo",
                "2026-12-14T00:00:00+09:00", "2026-12-21T00:00:00+09:00", "315", null, r, PASS);
        assertEquals("東コース", r.await().summary);
        List<String> got = new ArrayList<>();
        for (com.lv.imanara.core.googleapi.entity.Item item : r.value.items) got.add(item.start.date + " " + item.summary);
        // In the week 14–20 December 2026 the Friday is the 18th, the third Friday of the month,
        // so no 不燃ごみ event; the end bound of the 21st is excluded.
        assertEquals(Arrays.asList("2026-12-14 可燃ごみ", "2026-12-16 資源ごみ", "2026-12-17 可燃ごみ"), got);
        // With no page token, every event in the range fitted on one page.
        assertNull(r.value.nextPageToken);

        Result<Events> paged = new Result<>();
        GoogleCalendarApiUtil.execGet("route-east@calendar.tokai.example", "key", "startTime", "true", "Asia/Tokyo",
                "2026-12-01T00:00:00+09:00", "2027-01-01T00:00:00+09:00", "2", null, paged, PASS);
        // Limiting the page to 2 cuts the month's events, and the token "2" is where the next page
        // starts.
        assertEquals(2, paged.await().items.size());
        assertEquals("2", paged.value.nextPageToken);
    }
}
