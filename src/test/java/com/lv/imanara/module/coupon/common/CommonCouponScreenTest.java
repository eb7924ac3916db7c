/*
 * Robolectric tests that drive CommonCouponActivity and CommonCouponDetailDialog against the
 * server that newUser starts before each test, so every test begins with a newly issued install id
 * and no coupons stored on the device. startLoaded, openDetail and use wait on the main looper
 * until the asynchronous screen work has shown its result. Each test then checks three things:
 * what the screen shows (tab titles, page texts, footer buttons as a letter string, alert
 * messages), what the device database holds (stored) and what the repository's in-memory list
 * holds (served).
 */
package com.lv.imanara.module.coupon.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.instacart.library.truetime.TrueTimeRx;
import com.lv.imanara.core.base.device.db.dao.CommonCouponDao;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.mv.tokai.R;
import com.mv.tokai.coupon.CouponExchangeManager;
import com.mv.tokai.coupon.TrueTimeManager;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.lv.imanara.module.coupon.CouponTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Common coupons: category tabs, the detail dialog, download (DCC) and use (ECC) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommonCouponScreenTest {

    /**
     * The application context, shared with newUser, CommonCouponDao and CouponExchangeManager, so
     * all of them read and write the same device storage.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Must run before anything reads coupons: it starts the server, takes a fresh install id
        // and deletes every stored common coupon, shop coupon and favourite, so rows left by an
        // earlier test cannot change tabs, buttons or stored().
        newUser(ctx);
    }

    private CommonCouponActivity startLoaded(Intent intent) throws Exception {
        // setup() runs create, start, resume and visible, but the coupon list arrives
        // asynchronously, so the activity is only returned after the wait below succeeds.
        final CommonCouponActivity activity = Robolectric.buildActivity(CommonCouponActivity.class, intent).setup().get();
        waitUntil("coupons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are required. The first tab is the downloaded-coupons tab (see
                // the first test), so a page count above 1 means at least one server category tab
                // has been built, not only that the repository has data.
                return CommonCouponRepository.getInstance().getCommonCouponList().size() > 0 && pager(activity).getAdapter().getCount() > 1;
            }
        });
        return activity;
    }

    private static ViewPager pager(CommonCouponActivity activity) {
        // R.id.container is the ViewPager that holds one page per category.
        return (ViewPager) activity.findViewById(R.id.container);
    }

    private static List<String> tabs(CommonCouponActivity activity) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter rather than from fragments, so pages that have never been
        // created are counted and named too.
        for (int i = 0; i < pager(activity).getAdapter().getCount(); i++) {
            titles.add(pager(activity).getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static View pageView(CommonCouponActivity activity, int page) {
        // Selecting the page and idling the looper lets the pager attach that page's fragment.
        // After that the adapter's fragment for the page has a view that texts() can walk.
        pager(activity).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return ((Fragment) pager(activity).getAdapter().instantiateItem(pager(activity), page)).getView();
    }

    /**
     * Returns the coupon object from the repository's list itself, not a copy. A test that changes
     * its fields, as at 363, changes what the next detail dialog is given.
     */
    private static CommonCoupon served(String id) {
        for (CommonCoupon c : CommonCouponRepository.getInstance().getCommonCouponList()) {
            if (c.commonCouponId.equals(id)) {
                return c;
            }
        }
        // An id the server did not serve fails the test here, naming the id, instead of surfacing
        // later as a null.
        throw new AssertionError(id);
    }

    private static CommonCouponDetailDialog openDetail(CommonCouponActivity activity, CommonCoupon coupon) throws Exception {
        // Records the latest dialog before the tap, so a detail dialog opened earlier in the same
        // test is not taken for the new one.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.onSeeDetail(coupon);
        waitUntil("detail dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != before && d instanceof CommonCouponDetailDialog && d.isShowing();
            }
        });
        return (CommonCouponDetailDialog) ShadowDialog.getLatestDialog();
    }

    /** Which footer buttons show: d(ownload) e(xchange) n(ow use) b(ack) c(heck-in). */
    private static String buttons(Dialog d) {
        // Builds one letter per visible footer button in a fixed order. For example, "dn" means
        // download and use-now are both visible, and "b" means only back is visible.
        return (visible(d, R.id.button_download) ? "d" : "") + (visible(d, R.id.button_exchange) ? "e" : "")
                + (visible(d, R.id.button_download_and_exchange) ? "n" : "") + (visible(d, R.id.button_back) ? "b" : "")
                + (visible(d, R.id.button_check_in) ? "c" : "");
    }

    private static void tapOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs any work the button handler posted to the main looper before
        // the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a footer button and answers the use confirmation with this code (null: no code field expected). */
    private static Dialog use(Dialog detail, int buttonId, String code) throws Exception {
        // waitForDialogAfter(detail) ignores progress dialogs, so the dialog returned is the
        // confirmation shown after any progress dialog from the tap.
        detail.findViewById(buttonId).performClick();
        Dialog confirm = waitForDialogAfter(detail);
        EditText field = findEditText(confirm.getWindow().getDecorView());
        // A null code means the confirmation must have no text field, and any other code,
        // including "", means it must have one. For example, use(detail, id, "") expects a field
        // and leaves it empty.
        assertEquals(code == null, field == null);
        if (field != null) {
            field.setText(code);
        }
        tapOk(confirm);
        return confirm;
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Reads the device database, not the repository. It returns null when no row has the id, which
     * is what assertNull(stored("C999")) relies on.
     */
    private CommonCoupon stored(String id) {
        for (CommonCoupon c : new CommonCouponDao(ctx).selectDLCommonCouponAll()) {
            if (c.commonCouponId.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Builds a coupon of type "1", active, in category "10", that closes five days from now, so
     * only the exchange type and status passed in decide its buttons unless a test changes more
     * fields. In these tests status 0 is not downloaded, 1 is downloaded and 2 is used.
     */
    private static CommonCoupon coupon(String id, int exchangeType, int status) {
        CommonCoupon c = new CommonCoupon();
        c.commonCouponId = id;
        c.couponType = "1";
        c.exchangeType = exchangeType;
        c.status = status;
        c.active = "1";
        c.categoryId = "10";
        c.closeDate = MADateTimeUtil.convertToJSTyyyyMMddHHmmss(DateTime.now().plusDays(5));
        return c;
    }

    @Test
    public void tabsPerCategoryInOrder_pageSortedByType_pushTargetOpens() throws Exception {
        // before the refresh, the tabs come from the downloaded coupons on the device, one per category, by order
        CommonCouponDao dao = new CommonCouponDao(ctx);
        // L1 and the two E coupons carry categories the server does not serve, so the tabs before
        // and after the refresh can be told apart.
        CommonCoupon late = coupon("L1", 1, 1);
        late.categoryId = "50"; late.categoryName = "後"; late.categoryOrder = 9;
        CommonCoupon early = coupon("E1", 1, 1);
        early.categoryId = "40"; early.categoryName = "先"; early.categoryOrder = 0;
        CommonCoupon early2 = coupon("E2", 1, 1);
        early2.categoryId = "40"; early2.categoryName = "先"; early2.categoryOrder = 0;
        dao.insertDLCommonCoupon(early);
        dao.insertDLCommonCoupon(early2);
        dao.insertDLCommonCoupon(late);
        Intent push = new Intent(ctx, CommonCouponActivity.class)
                .putExtra("common_coupon_id", "C002").putExtra("coupon_type", "1");
        // Only create() runs here, so the tabs asserted next are the ones built from the device
        // rows before start and resume trigger the server refresh.
        ActivityController<CommonCouponActivity> controller = Robolectric.buildActivity(CommonCouponActivity.class, push).create();
        CommonCouponActivity activity = controller.get();
        // Categories are ordered by categoryOrder, so order 0 comes before order 9. E1 and E2
        // share category 40, so that category gets one tab.
        assertEquals(Arrays.asList("ダウンロード済み", "先", "後"), tabs(activity));
        controller.start().resume().visible();

        // The refresh and the push-target dialog both finish asynchronously, so the test waits for
        // four tabs and a detail dialog together.
        waitUntil("server categories", () -> tabs(activity).size() == 4 && ShadowDialog.getLatestDialog() instanceof CommonCouponDetailDialog);
        // the refresh rebuilds the device's rows from the server, so categories only the device had are gone
        assertEquals(Arrays.asList("ダウンロード済み", "食品", "カフェ", "その他"), tabs(activity));
        // Page 1 is the first server category, the one right after the downloaded tab.
        assertEquals(1, pager(activity).getCurrentItem());
        // A non-null last update date shows the refresh recorded when it completed.
        assertNotNull(com.lv.imanara.core.base.manager.PreferencesManager.getLastCommonCouponUpdateDate(null));
        // the coupon named by the push opens by itself
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_coupon_title);
        assertEquals("コーヒー1杯無料", title.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        View food = pageView(activity, 1);
        assertEquals(Arrays.asList("お買い物100円引き", "限定3名 お米10%引き"), texts(food, R.id.common_coupon_title));
        List<String> counts = texts(food, R.id.download_count);
        // The first coupon still has sheets left, so its count is "残り N枚" with any N. The second
        // has ended distribution, so its count is a fixed label.
        assertTrue(counts.get(0), counts.get(0).matches("残り \\d+枚"));
        assertEquals("配布終了", counts.get(1));
        // type 3 (check-in, shown inactive) before type 1; type 2 (for you) before type 1
        assertEquals(Arrays.asList("店舗でチェックインしてください", "コーヒー1杯無料"), texts(pageView(activity, 2), R.id.common_coupon_title));
        assertEquals(Arrays.asList("お誕生月 ポイント5倍", "会員様 入店で粗品進呈"), texts(pageView(activity, 3), R.id.common_coupon_title));
    }

    @Test
    public void leftBeforeTheCouponsCome_theClosingScreenOpensNothing() throws Exception {
        Intent push = new Intent(ctx, CommonCouponActivity.class)
                .putExtra("common_coupon_id", "C002").putExtra("coupon_type", "1");
        // The push extras would open C002, but the activity is finished before resume, so the
        // detail dialog must never open.
        ActivityController<CommonCouponActivity> controller = Robolectric.buildActivity(CommonCouponActivity.class, push).create().start();
        controller.get().finish();
        controller.resume();
        // Waiting for the repository to fill makes sure the load the push depends on has finished
        // before the test checks that no dialog was shown.
        waitUntil("coupons", () -> CommonCouponRepository.getInstance().getCommonCouponList().size() > 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void repository_mergeKeepsDeviceOnlyDefaultCoupons_clearedRefreshSendsNothing() throws Exception {
        // Only create() runs, so no refresh has started and the merge below sees the device row
        // alone.
        CommonCouponActivity activity = Robolectric.buildActivity(CommonCouponActivity.class).create().get();
        CommonCoupon own = coupon("D1", 1, 1);
        // Category "0" is the category under test for device-only coupons. The merged list must
        // keep this coupon and put it first.
        own.categoryId = "0";
        new CommonCouponDao(ctx).insertDLCommonCoupon(own);
        CommonCouponRepository repository = CommonCouponRepository.getInstance();
        assertEquals("D1", repository.getCommonCouponListMergeDLCoupon(activity).get(0).commonCouponId);

        // a refresh cleared while its time is on the way starts no request
        TrueTimeManager.getInstance().fetchTrueTime(null);
        // The time must be initialised before executeRefresh, so the refresh goes on to its time
        // step instead of stopping for lack of a time.
        waitUntil("time", TrueTimeRx::isInitialized);
        repository.executeRefresh(activity, ok -> { });
        // clear() is called before the looper runs, so it happens while the refresh's time step is
        // still pending.
        repository.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // After the pending work runs, the subscription field must still be null, meaning no
        // coupon-list request was started.
        assertNull(repository.mCouponListSubscription);
    }

    @Test
    public void downloadStoresDcc000AndDcc100_otherCodesOnlyAlert() throws Exception {
        CommonCouponActivity activity = startLoaded(new Intent(ctx, CommonCouponActivity.class));
        CommonCoupon c001 = served("C001");
        CommonCouponDetailDialog detail = openDetail(activity, c001);
        // A served coupon not yet downloaded offers download and use-now.
        assertEquals("dn", buttons(detail));

        detail.findViewById(R.id.button_download).performClick();
        Dialog ok = waitForDialogAfter(detail);
        assertEquals("クーポンをダウンロードしました", message(ok));
        tapOk(ok);
        // Tapping OK on the success alert also closes the detail dialog.
        assertFalse(detail.isShowing());
        assertEquals(1, stored("C001").status);
        String downloadId = stored("C001").downloadId;
        // The server assigns the download id, and the check at 369 depends on it keeping the same
        // value.
        assertTrue(downloadId.startsWith("D"));

        // the device forgot it but the server still has the download: DCC100 stores it again
        new CommonCouponDao(ctx).deleteDLCommonCoupon("C001", "1", null);
        // Resets the served object to look undownloaded, so its dialog offers download again.
        c001.status = 0;
        c001.downloadId = null;
        detail = openDetail(activity, c001);
        detail.findViewById(R.id.button_download).performClick();
        ok = waitForDialogAfter(detail);
        assertEquals("このクーポンはダウンロード済みです", message(ok));
        assertEquals(downloadId, stored("C001").downloadId);

        // a coupon the server does not serve: DCC999 alerts and stores nothing
        detail = openDetail(activity, coupon("C999", 1, 0));
        detail.findViewById(R.id.button_download).performClick();
        assertEquals("クーポンをダウンロードできませんでした", message(waitForDialogAfter(detail)));
        // Unlike a successful download, a failed one leaves the detail dialog open.
        assertTrue(detail.isShowing());
        assertNull(stored("C999"));
    }

    @Test
    public void useWithCode_wrongAndEmptyCodesRefused_thenTheDayWindowCountsDown() throws Exception {
        CommonCouponActivity activity = startLoaded(new Intent(ctx, CommonCouponActivity.class));
        CommonCouponDetailDialog detail = openDetail(activity, served("C002"));
        assertEquals("dn", buttons(detail));

        // "use now" downloads first without a message; an empty code then sends nothing
        Dialog confirm = use(detail, R.id.button_download_and_exchange, "");
        // the tapped button is the one held against double taps
        assertFalse(detail.findViewById(R.id.button_download_and_exchange).isEnabled());
        assertTrue(detail.findViewById(R.id.button_exchange).isEnabled());
        assertEquals("利用番号が入力されていません", message(waitForDialogAfter(confirm)));
        // The download part of "use now" stored status 1, even though the empty code stopped the
        // use.
        assertEquals(1, stored("C002").status);
        // Once the coupon is downloaded, the footer offers only the use button.
        assertEquals("e", buttons(detail));

        confirm = use(detail, R.id.button_exchange, "0000");
        assertEquals("利用番号が正しくありません", message(waitForDialogAfter(confirm)));
        assertEquals(1, stored("C002").status);

        use(detail, R.id.button_exchange, "1234");
        // Exchange finishes asynchronously, so the test waits for both the stored status 2 and the
        // barcode to appear.
        waitUntil("exchanged", () -> stored("C002").status == 2 && visible(detail, R.id.common_coupon_barcode_layout));
        assertEquals("b", buttons(detail));
        // A successful use opens a window that lasts for the current day, which
        // CouponExchangeManager now reports as current.
        assertTrue(CouponExchangeManager.getInstance().inTime(ctx, "C002", DateTime.now()));
        assertTrue(visible(detail, R.id.common_coupon_remaining_layout));
        assertEquals("本日のみ利用可", ((TextView) detail.findViewById(R.id.dialog_common_coupon_download_count)).getText().toString());
        // Advancing the looper 600 ms gives the countdown at least one tick before the test waits
        // for its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil("countdown", () -> ((TextView) detail.findViewById(R.id.common_coupon_expire_date)).getText().length() > 0);
    }

    @Test
    public void useWithoutCode_andUsedElsewhereIsEcc101() throws Exception {
        CommonCouponActivity activity = startLoaded(new Intent(ctx, CommonCouponActivity.class));
        CommonCouponDetailDialog detail = openDetail(activity, served("C001"));
        // Passing null asserts that this coupon's confirmation has no code field.
        use(detail, R.id.button_download_and_exchange, null);
        waitUntil("exchanged", () -> stored("C001") != null && stored("C001").status == 2);
        String downloadId = stored("C001").downloadId;

        // the same download used again (the device still thought it unused): ECC101 marks it used, no window
        CommonCoupon again = coupon("C001", 1, 1);
        again.downloadId = downloadId;
        new CommonCouponDao(ctx).updateExchangeCommonCoupon("C001", "1", null);
        detail = openDetail(activity, again);
        assertEquals("e", buttons(detail));
        Dialog confirm = use(detail, R.id.button_exchange, null);
        Dialog ok = waitForDialogAfter(confirm);
        assertEquals("このクーポンは使用済みです", message(ok));
        // The dialog writes status 2 into the coupon object it was given.
        assertEquals(2, again.status);
        tapOk(ok);
        assertFalse(detail.isShowing());
    }

    @Test
    public void buttonsAndLabelsFollowTheCouponState() throws Exception {
        CommonCouponActivity activity = Robolectric.buildActivity(CommonCouponActivity.class).setup().get();
        DateTime now = DateTime.now();
        // The listener does nothing, so these dialogs are checked only for the state they build
        // from their coupon and time.
        CommonCouponDetailDialog.OnCouponConditionUpdateListener none = () -> { };

        CommonCoupon inactive = coupon("I1", 1, 0);
        inactive.active = "0";
        // With active "0" and type "4", the footer shows only check-in and the individual icon is
        // INVISIBLE, not GONE.
        inactive.couponType = "4";
        CommonCouponDetailDialog d = new CommonCouponDetailDialog(activity, inactive, now, none);
        assertEquals("c", buttons(d));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.common_coupon_individual_icon).getVisibility());

        // Exchange type 0 offers no download or use. The dialog shows back and the barcode at
        // once.
        CommonCoupon showOnly = coupon("S1", 0, 0);
        showOnly.barcodeImageUrl = "http://127.0.0.1:18080/files/img/barcode_C001.png";
        d = new CommonCouponDetailDialog(activity, showOnly, now, none);
        assertEquals("b", buttons(d));
        assertTrue(visible(d, R.id.common_coupon_barcode_layout));

        CommonCoupon sold = coupon("O1", 1, 0);
        // With all 3 sheets handed out, no download is offered.
        sold.maxSheet = 3;
        sold.downloadCount = 3;
        assertEquals("b", buttons(new CommonCouponDetailDialog(activity, sold, now, none)));

        CommonCoupon expired = coupon("X1", 1, 1);
        // Closed yesterday, so only back shows even though the coupon is downloaded.
        expired.closeDate = MADateTimeUtil.convertToJSTyyyyMMddHHmmss(now.minusDays(1));
        assertEquals("b", buttons(new CommonCouponDetailDialog(activity, expired, now, none)));

        // used, and its day is over: the used cover, no barcode, the used label
        CommonCoupon used = coupon("U1", 1, 2);
        // The expire time recorded for U1 decides which view shows. Yesterday's time gives the
        // used cover, while the current time at 467 gives the barcode and the remaining time.
        CouponExchangeManager.getInstance().updateExpireTime(ctx, "U1", now.minusDays(1));
        d = new CommonCouponDetailDialog(activity, used, now, none);
        assertEquals("b", buttons(d));
        assertTrue(visible(d, R.id.exchange_after_imageView));
        assertFalse(visible(d, R.id.common_coupon_barcode_layout));
        assertEquals("使用済み", ((TextView) d.findViewById(R.id.dialog_common_coupon_download_count)).getText().toString());
        // still within its day: the barcode and the remaining time show
        CouponExchangeManager.getInstance().updateExpireTime(ctx, "U1", now);
        d = new CommonCouponDetailDialog(activity, used, now, none);
        assertTrue(visible(d, R.id.common_coupon_barcode_layout));
        assertTrue(visible(d, R.id.common_coupon_remaining_layout));
        assertFalse(visible(d, R.id.exchange_after_imageView));
        // its day runs out while shown: the barcode goes
        d = new CommonCouponDetailDialog(activity, used, now.withTimeAtStartOfDay().plusDays(1).minusSeconds(1), none);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(visible(d, R.id.common_coupon_barcode_layout));
    }
}
