/*
 * Robolectric tests for the shop screens: nearby and benefit shop lists, shop search with its list
 * and map toggle, favourite shops, My coupons, the shop map, and the HTML shop detail and shop
 * coupon pages. Each test starts from newUser and a fixed current location. The HTML pages are
 * checked through the last HTML string their WebView loaded, and their buttons are driven by
 * calling the "MANative" JavaScript interface directly. Results are read from started intents,
 * from User's selected entities and from AppServerHandler's record of shop coupons per install id.
 */
package com.lv.imanara.module.coupon.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lv.imanara.core.base.device.db.dao.CommonCouponDao;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.module.coupon.common.CommonCouponDetailDialog;
import com.mv.tokai.R;
import com.mv.tokai.stubserver.AppServerHandler;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.util.Arrays;

import static com.lv.imanara.module.coupon.CouponTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My coupons, favourite shops, shop search, shop list, shop map and the shop detail / shop coupon pages. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {

    /**
     * The application context shared with newUser and User's storage, so all of them read the same
     * device state.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        newUser(ctx);
        // The same coordinates the shopCoupon XML gives shop S001. The nearby lists are built from
        // this location.
        User.getInstance().setCurrentLocation(new LVLocation("35.1709", "136.9084"));
    }

    private static Shop shopCoupon() throws Exception {
        // Parses the XML with the simpleframework Persister into a Shop with a shop coupon. A test
        // selects it through User before starting ShopCouponHtmlActivity.
        return new Persister().read(Shop.class, "<shop><shop_id>S001</shop_id><shop_name>中央店</shop_name>"
                + "<company_name>東海マート</company_name><tel>052-000-0001</tel><lat>35.1709</lat><lon>136.9084</lon>"
                + "<coupon_id>SC1</coupon_id><coupon_title>レジで10%引き</coupon_title><coupon_close_date>20991231235959</coupon_close_date></shop>");
    }

    private static String page(MACommonResourceHtmlActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the page finish loading. The returned string is the HTML from the
        // WebView's last loadDataWithBaseURL call, not what a browser would render.
        return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // The loop condition checks that v is a ViewGroup on each pass, so a leaf view that is not
        // a WebView returns null without casting.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private static Intent route(MACommonResourceHtmlActivity activity, String name) {
        ((MACommonResourceHtmlActivity.JsBridge) shadowOf(webView(activity.getWindow().getDecorView())).getJavascriptInterface("MANative")).callRoute(name, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's getNextStartedActivity removes the intent it returns and gives null when
        // the route started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shopCoupon_gotOnTheShopPage_listedInMyCoupons_openedOnItsPage_closedOneRefused() throws Exception {
        ShopListActivity nearby = Robolectric.buildActivity(ShopListActivity.class).setup().get();
        final RecyclerView near = (RecyclerView) nearby.findViewById(R.id.shop_list);
        // Both nearby shops must be bound before the first row is clicked.
        waitUntil("nearby shops", () -> near.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        near.getChildAt(0).performClick();
        // The shop detail page is built from the intent the row click started, so it shows the
        // shop that was tapped.
        ShopDetailHtmlActivity detail = Robolectric.buildActivity(ShopDetailHtmlActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
        String html = page(detail);
        assertTrue(html.contains("クーポンを取得する<br>レジで10%引き"));
        // The coupon id appears in the page's script data, which the getCoupon route uses.
        assertTrue(html.contains("coupon: 'SC1'"));

        route(detail, "getCoupon");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("このクーポンを取得しますか？", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog got = waitForDialogAfter(confirm);
        assertEquals("クーポンを取得しました。マイクーポンからご利用いただけます。", message(got));
        // The server recorded exactly one shop coupon for this install id.
        assertEquals(Arrays.asList("SC1"), AppServerHandler.shopCoupons(PreferencesManager.getInstallId()));

        MyCouponActivity myCoupons = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        ViewPager pager = (ViewPager) myCoupons.findViewById(R.id.container);
        // My coupons page 0 holds the shop coupon list.
        ListView shopCoupons = (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.shop_coupon_list);
        assertEquals(1, shopCoupons.getAdapter().getCount());
        shopCoupons.performItemClick(null, 0, 0);
        ShopCouponHtmlActivity couponPage = Robolectric.buildActivity(ShopCouponHtmlActivity.class, shadowOf(myCoupons).getNextStartedActivity()).setup().get();
        String coupon = page(couponPage);
        assertTrue(coupon.contains("<h1>レジで10%引き</h1>"));
        assertTrue(coupon.contains("この画面をレジでお見せください<BR>1会計1回限り"));
        assertTrue(coupon.matches("(?s).*有効期限 \\d{4}/\\d{2}/\\d{2}.*"));
        assertTrue(coupon.contains("<h2>中央店</h2>"));
        // The share route starts a chooser. The shared text is in the intent wrapped in
        // EXTRA_INTENT.
        Intent share = route(couponPage, "showShareMenuBySelectedDownloadedCouponData").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("レジで10%引き"));

        // 掲載期間の過ぎたクーポン (ページを開いた後に終わったもの) はサーバが断り, その理由を出す
        User.getInstance().setSelectedShopEntity(ctx, new Persister().read(Shop.class,
                "<shop><shop_id>S001</shop_id><coupon_id>SC2</coupon_id><coupon_title>秋の野菜セール 5%引き</coupon_title></shop>"));
        route(detail, "getCoupon");
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("このクーポンは掲載期間外です", message(waitForDialogAfter(confirm)));
        // The refusal left the server's record unchanged: SC1 only.
        assertEquals(Arrays.asList("SC1"), AppServerHandler.shopCoupons(PreferencesManager.getInstallId()));
    }

    @Test
    public void myCoupons_commonCouponOpensTheDialog() throws Exception {
        CommonCoupon common = new CommonCoupon();
        common.commonCouponId = "C001";
        common.couponType = "1";
        common.status = 1;
        common.active = "1";
        common.exchangeType = 1;
        common.commonCouponTitle = "お買い物100円引き";
        common.closeDate = MADateTimeUtil.convertToJSTyyyyMMddHHmmss(DateTime.now().plusDays(3));
        // Stored directly in the device database, so My coupons lists it without a download.
        new CommonCouponDao(ctx).insertDLCommonCoupon(common);

        ActivityController<MyCouponActivity> controller = Robolectric.buildActivity(MyCouponActivity.class).setup();
        MyCouponActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // My coupons has two pages, shop coupons and common coupons.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View commonPage = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals(Arrays.asList("お買い物100円引き"), texts(commonPage, R.id.common_coupon_title));
        ((RecyclerView) commonPage.findViewById(R.id.recycler)).getChildAt(0).performClick();
        waitUntil("detail", () -> ShadowDialog.getLatestDialog() instanceof CommonCouponDetailDialog);

        // tapped again, and the screen closes before the time comes: its dialogs close and no detail opens
        ((RecyclerView) commonPage.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The second tap shows a progress dialog while the detail is still loading.
        Dialog progress = ShadowDialog.getLatestDialog();
        activity.finish();
        controller.pause().stop().destroy();
        // Destroying the screen must close its progress dialog.
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the progress dialog is still the latest, so no detail dialog
        // opened once the screen was gone.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shopCouponPage_fillsTheCoupon_andItsRoutesCallAndMap() throws Exception {
        // The coupon page builds its HTML from the selected downloaded coupon, so it must be set
        // before the activity starts.
        User.getInstance().setSelectedDownloadedCoupon(ctx, shopCoupon());
        ShopCouponHtmlActivity activity = Robolectric.buildActivity(ShopCouponHtmlActivity.class).setup().get();
        String html = page(activity);
        assertTrue(html.contains("<h1>レジで10%引き</h1>"));
        // The close date from the XML, shown as year/month/day.
        assertTrue(html.contains("有効期限 2099/12/31"));

        Intent dial = route(activity, "callTelephoneToSelectedMyCoupon");
        // The dial intent's data is "tel:" followed by the tel field from the XML.
        assertEquals("tel:052-000-0001", dial.getDataString());
        Intent map = route(activity, "transMyCouponMap");
        // The map intent names which selected entity the map should show, and ShopMapActivity
        // reads it below.
        assertEquals("SHOW_MAP_TARGET_SELECTED_DOWNLOADED_COUPON", map.getStringExtra(Logic.PARAM_KEY_SHOW_MAP_TARGET));

        ShopMapActivity mapScreen = Robolectric.buildActivity(ShopMapActivity.class, map).setup().get();
        assertTrue(((TextView) mapScreen.findViewById(R.id.shop_map_pane)).getText().toString().startsWith("地図: 中央店"));
    }

    @Test
    public void favouriteShops_newestFirstWithCouponCounts_toShopDetailPage() throws Exception {
        FavoriteShopListActivity empty = Robolectric.buildActivity(FavoriteShopListActivity.class).setup().get();
        // With no favourites, the empty layout shows and the My coupons action is hidden.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favorite_layout2).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.action_show_my_coupon).getVisibility());

        User.getInstance().addFavorite(ctx, "S001");
        // S003 is added last and is expected first, since the list is newest first.
        User.getInstance().addFavorite(ctx, "S003");
        FavoriteShopListActivity activity = Robolectric.buildActivity(FavoriteShopListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.favorite_list);
        waitUntil("favourite shops", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The small progress bar must be hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_small).getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("港店", ((TextView) first.findViewById(R.id.shop_card_name)).getText().toString());
        assertEquals("クーポン 1件", ((TextView) first.findViewById(R.id.shop_card_coupon_count)).getText().toString());

        // A tap both stores the shop as User's selected shop and starts the detail page.
        list.performItemClick(first, 0, 0);
        assertEquals(ShopDetailHtmlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("S003", User.getInstance().getSelectedShopEntity(ctx).getShopId());

        // Built without an intent, so the page reads the selected shop set by the tap above.
        ShopDetailHtmlActivity detail = Robolectric.buildActivity(ShopDetailHtmlActivity.class).setup().get();
        String html = page(detail);
        assertTrue(html.contains("<h1>港店</h1>"));
        // The page's script data marks the shop as a favourite.
        assertTrue(html.contains("favorite: 'true'"));
        assertEquals("SHOW_MAP_TARGET_SELECTED_SHOP", route(detail, "transShopMap").getStringExtra(Logic.PARAM_KEY_SHOW_MAP_TARGET));
        assertEquals("tel:052-000-0003", route(detail, "callTelephonetoSelectedShop").getDataString());
    }

    @Test
    public void shopSearch_togglesListAndMap_andOpensAShop() throws Exception {
        // A false result-view state starts the search on the map view. A false condition-view
        // state starts with the condition hidden.
        PreferencesManager.setCurrentStateOfShopSearchResultView(false);
        PreferencesManager.setCurrentStateOfShopSearchConditionView(false);
        CouponMainActivity activity = Robolectric.buildActivity(CouponMainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.shop_search_list);
        waitUntil("nearby shops", () -> list.getAdapter().getItemCount() == 2);
        View listView = list, mapView = activity.findViewById(R.id.shop_search_map);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // The map carries its own card list with the same two shops.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.shop_search_map_cards)).getAdapter().getItemCount());

        activity.findViewById(R.id.shop_search_list_button).performClick();
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.GONE, mapView.getVisibility());
        // The toggle also saves the list or map choice in preferences.
        assertTrue(PreferencesManager.getCurrentStateOfShopSearchResultView());
        activity.findViewById(R.id.shop_search_map_button).performClick();
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertFalse(PreferencesManager.getCurrentStateOfShopSearchResultView());

        TextView condition = (TextView) activity.findViewById(R.id.shop_search_condition);
        activity.findViewById(R.id.shop_search_condition_button).performClick();
        assertEquals(View.VISIBLE, condition.getVisibility());
        // With nothing selected, the condition text reads "条件なし".
        assertEquals("条件なし", condition.getText().toString());
        activity.findViewById(R.id.shop_search_condition_button).performClick();
        assertEquals(View.GONE, condition.getVisibility());

        activity.findViewById(R.id.shop_search_list_button).performClick();
        // Switching back to the list and idling lays out its rows, so getChildAt(0) is not null.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        assertEquals(ShopDetailHtmlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("S001", User.getInstance().getSelectedShopEntity(ctx).getShopId());
    }

    @Test
    public void shopList_ofABenefitShowsItsShops_otherwiseNearbyShops() throws Exception {
        // With benefit extras, the list shows only the shops that belong to that benefit.
        Intent benefit = new Intent(ctx, ShopListActivity.class).putExtra("EXTRA_KEY_BENEFIT_ID", "B102").putExtra("EXTRA_KEY_BENEFIT_TYPE", "1");
        ShopListActivity activity = Robolectric.buildActivity(ShopListActivity.class, benefit).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.shop_list);
        waitUntil("benefit shops", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("港店"), texts(list, R.id.shop_card_name));

        ShopListActivity nearby = Robolectric.buildActivity(ShopListActivity.class).setup().get();
        final RecyclerView near = (RecyclerView) nearby.findViewById(R.id.shop_list);
        waitUntil("nearby shops", () -> near.getAdapter().getItemCount() == 2);
        // Idling lays out the bound rows, so texts() finds their names in list order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("中央店", "駅前店"), texts(near, R.id.shop_card_name));
    }
}
