/*
 * Exercises the benefits feature against StubServer: BenefitRepositoryImpl fetching all
 * categories, paging per category, refreshing and building dummy rows, plus the list, detail and
 * pick-up screens that show its data. setUp sets the static page size VIEW_COUNT to 2 before
 * taking the repository singleton. Results arrive asynchronously, so the await and respond helpers
 * poll a condition while idling the main looper. One test redirects Rx IO work into a held list so
 * server answers can be released one at a time and in a chosen order.
 */
package com.lv.imanara.module.benefits;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.module.basic.LicensesActivity;
import com.mv.tokai.R;
import com.mv.tokai.stubserver.StubServer;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 特典: カテゴリー別一覧 (全件取得・ページ送り・更新), 特典なしの行, 詳細, ピックアップ一覧. スタンドインの MA BaaS に対して. */
@RunWith(RobolectricTestRunner.class)
public class BenefitsTest {

    private Context ctx;
    private BenefitRepositoryImpl repo;

    @Before
    public void setUp() {
        StubServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // VIEW_COUNT is static and the expected page contents depend on it, so it is reset before
        // every test, since one test changes it.
        BenefitRepositoryImpl.VIEW_COUNT = 2;
        repo = BenefitRepositoryImpl.getInstance(ctx);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about ten seconds, idling the main looper each round so
        // posted callbacks run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static List<String> ids(List<BenefitData> list) {
        List<String> ids = new ArrayList<>();
        for (BenefitData b : list) {
            ids.add(b.benefitId);
        }
        return ids;
    }

    private List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (BenefitCategory c : repo.getCategoryList()) {
            names.add(c.getName());
        }
        return names;
    }

    private BenefitCategory category(String id) {
        for (BenefitCategory c : repo.getCategoryList()) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    private BenefitsListActivity fetchAllOnList() throws InterruptedException {
        BenefitsListActivity a = Robolectric.buildActivity(BenefitsListActivity.class).setup().get();
        a.onFetchAllButtonClick();
        // The click leaves a finish listener registered while the fetch runs; waiting for its
        // removal waits for the fetch to complete.
        assertTrue(repo.hasOnAllFetchFinishListener());
        await(() -> !repo.hasOnAllFetchFinishListener());
        return a;
    }

    @Test
    public void listByCategoryWithFetchAllPagingAndRefresh() throws Exception {
        // With a favourite shop, the shop-benefit category gets a real row rather than the dummy.
        User.getInstance().addFavorite(ctx, "S001");
        BenefitsListActivity a = fetchAllOnList();
        // 全カテゴリーの1ページ目 (2件) のカテゴリーがタブになる
        assertEquals(Arrays.asList("毎日のおトク", "あなたへの特典", "店舗特典"), categoryNames());
        assertEquals(Arrays.asList("B101"), ids(repo.getListByCategory(category(BenefitRepositoryImpl.CATEGORY_ID_SHOP_BENEFIT))));
        TabLayout tabs = a.findViewById(R.id.tabs);
        // One tab per category.
        assertEquals(3, tabs.getTabCount());
        // 一覧は画面に収まるので, タブのスクロールリスナーがそのカテゴリーの次のページを読む
        BenefitCategory app = category("1");
        // With two rows per page, category 1 reaches B006 only after its tab loads the next page.
        await(() -> ids(repo.getListByCategory(app)).equals(Arrays.asList("B001", "B002", "B006")));
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            BenefitsListFragment page = (BenefitsListFragment) f;
            // Each tab's adapter must end up holding exactly the rows the repository has for its
            // category; the cast assumes every fragment is a BenefitsListFragment.
            await(() -> repo.getListByCategory(page.mBenefitCategory).size() == page.mRecyclerView.getAdapter().getItemCount());
        }

        // 一覧を開くと最新の配信日を既読にし, 新着なしになる
        DateTime latest = repo.getLatestBenefitReleaseDate();
        // With no stored date, or one a second before the latest release, there is new content.
        assertTrue(repo.hasNewContents(null));
        assertTrue(repo.hasNewContents(latest.minusSeconds(1)));
        // Opening the list stores the latest release date as read.
        Robolectric.buildActivity(BenefitsListActivity.class).setup();
        assertEquals(MADateTimeUtil.convertToJSTyyyyMMddHHmmss(latest), PreferencesManager.getLastAppBenefitsUpdateDate(null));
        // Converting the stored string back gives the latest date itself, which no longer counts
        // as new.
        assertFalse(repo.hasNewContents(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(PreferencesManager.getLastAppBenefitsUpdateDate(null))));

        // 更新はそのカテゴリーの1ページ目から取り直す
        Boolean[] refreshed = new Boolean[1];
        repo.executeRefresh(app, x -> refreshed[0] = x, a);
        await(() -> refreshed[0] != null);
        assertTrue(refreshed[0]);
        // The refresh drops the later page, leaving only the first two rows.
        assertEquals(Arrays.asList("B001", "B002"), ids(repo.getListByCategory(app)));
    }

    private Boolean addNext(BenefitCategory category, MAActivity activity) throws InterruptedException {
        Boolean[] added = new Boolean[1];
        // Wraps the asynchronous executeAddNext so it returns whether rows were added.
        repo.executeAddNext(category, x -> added[0] = x, activity);
        await(() -> added[0] != null);
        return added[0];
    }

    /** ページ送りはカテゴリーごと: 別のタブが先に末尾まで来ても, そのタブの次のページは残る. */
    @Test
    public void eachTabPagesItsOwnCategory() throws Exception {
        // LicensesActivity is only an MAActivity to pass to the repository calls.
        MAActivity a = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        Boolean[] fetched = new Boolean[1];
        // After fetchAll alone, category 1 holds just its row from the first page.
        repo.fetchAll(ok -> fetched[0] = ok, a);
        await(() -> fetched[0] != null);
        assertEquals(Arrays.asList("B001"), ids(repo.getListByCategory(category("1"))));
        // Category 3 has no further page, so false, and its row is kept.
        assertFalse(addNext(category("3"), a));
        assertEquals(Arrays.asList("B201"), ids(repo.getListByCategory(category("3"))));
        // Category 1 still pages on, one row per page, past the end category 3 reached.
        assertTrue(addNext(category("1"), a));
        assertEquals(Arrays.asList("B001", "B002"), ids(repo.getListByCategory(category("1"))));
        assertTrue(addNext(category("1"), a));
        assertEquals(Arrays.asList("B001", "B002", "B006"), ids(repo.getListByCategory(category("1"))));
        // 最後のページの後は追加なし
        assertFalse(addNext(category("1"), a));
    }

    private static BenefitsListFragment tab(BenefitsListActivity a, String categoryId) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Finds the fragment showing the given category, or returns null when that tab is
            // absent.
            if (f instanceof BenefitsListFragment && ((BenefitsListFragment) f).mBenefitCategory.getId().equals(categoryId)) {
                return (BenefitsListFragment) f;
            }
        }
        return null;
    }

    private static List<String> shown(BenefitsListActivity a, String categoryId) {
        BenefitsListFragment tab = tab(a, categoryId);
        // Reads the fragment's own list, which is what it displays, not the repository's list.
        return tab == null ? Collections.emptyList() : ids(tab.mBenefitDataList);
    }

    /** 保留した通信を古い順に1件ずつ始めて主スレッドを回す, until が成り立つまで (保留が無ければ待つだけ) */
    private static void respond(List<Runnable> held, BooleanSupplier until) throws InterruptedException {
        // At most 200 rounds of 20 ms, each releasing the oldest held task and then idling; it
        // ends silently on timeout, so callers assert afterwards.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            if (!held.isEmpty()) {
                held.remove(0).run();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * 一覧をスクロールするとタブは次のページを読む: 全カテゴリーの1ページ目で保持済みの行だけのページは飛ばし,
     * 次のページの読み込み中に引っ張って更新しても行は抜けず, アプリ特典 (カテゴリーなし) のタブも続きを読み,
     * 隣のタブを引っ張って更新しても自分の続きを読む.
     */
    @Test
    public void tabsBringTheirNextPagesPastHeldRowsRefreshesAndNoCategory() throws Exception {
        // Synchronized because Rx hands tasks in from its own threads while the test removes them.
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        // Every IO-scheduler task is only added to held, so no request runs until respond or the
        // test runs it.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.from(held::add));
        try {
            // 1件ずつ: 全カテゴリーの1ページ目は B001 だけ, アプリ特典タブの1ページ目もそれだけ
            BenefitRepositoryImpl.VIEW_COUNT = 1;
            BenefitsListActivity a = Robolectric.buildActivity(BenefitsListActivity.class).setup().get();
            a.onFetchAllButtonClick();
            // Done when the tab shows two rows and the request for its third page is held
            // unstarted.
            respond(held, () -> shown(a, "1").equals(Arrays.asList("B001", "B002")) && held.size() == 1);
            assertEquals(Arrays.asList("B001", "B002"), shown(a, "1"));
            // 3ページ目を読み込み中に引っ張って更新: 更新が先に届き, 遅れた3ページ目は捨てられる
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab(a, "1").getView().findViewById(R.id.swipe_refresh))).onRefresh();
            // Index 1 is the refresh request, queued behind the held third page, so running it
            // first makes the refresh answer arrive before that page.
            held.remove(1).run();
            // An empty list releases nothing; this only idles until the refresh result is shown.
            respond(new ArrayList<>(), () -> shown(a, "1").equals(Arrays.asList("B001")));
            // Releasing the remaining held work lets the tab page forward again to all three rows.
            respond(held, () -> shown(a, "1").equals(Arrays.asList("B001", "B002", "B006")));
            assertEquals(Arrays.asList("B001", "B002", "B006"), shown(a, "1"));

            // 4件ずつ: 1ページ目に入ったカテゴリーなしの B004 のタブが B005 を読む
            BenefitRepositoryImpl.VIEW_COUNT = 4;
            // A new fetch-all with four rows per page.
            a.onFetchAllButtonClick();
            respond(held, () -> shown(a, BenefitRepositoryImpl.CATEGORY_ID_APP_BENEFIT).equals(Arrays.asList("B004", "B005")));
            assertEquals(Arrays.asList("B004", "B005"), shown(a, BenefitRepositoryImpl.CATEGORY_ID_APP_BENEFIT));

            // 2件ずつ: 自分の1ページ目 (B001, B002) を出したタブは, 隣のタブが引っ張って更新されても末尾の B006 まで読む
            BenefitRepositoryImpl.VIEW_COUNT = 2;
            a.onFetchAllButtonClick();
            // With two per page the no-category tab is gone and category 1 shows its own first
            // page.
            respond(held, () -> tab(a, BenefitRepositoryImpl.CATEGORY_ID_APP_BENEFIT) == null && shown(a, "1").equals(Arrays.asList("B001", "B002")));
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab(a, "3").getView().findViewById(R.id.swipe_refresh))).onRefresh();
            RecyclerView beside = tab(a, "1").mRecyclerView;
            respond(held, () -> {
                // Scrolling to the last row each round is what makes the tab ask for its next
                // page.
                beside.scrollToPosition(beside.getAdapter().getItemCount() - 1);
                return shown(a, "1").size() == 3;
            });
            assertEquals(Arrays.asList("B001", "B002", "B006"), shown(a, "1"));
            assertEquals(Arrays.asList("B201"), shown(a, "3"));
            // 引っ張って更新した後の続きの読み込み中は「Loading」が出たまま (スクロールリスナーは1つ)
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab(a, "1").getView().findViewById(R.id.swipe_refresh))).onRefresh();
            // Waits until the refreshed first page is shown and its follow-up page request is
            // held.
            respond(held, () -> shown(a, "1").equals(Arrays.asList("B001", "B002")) && held.size() == 1);
            // Advances the main-looper clock by one second so a delayed snackbar can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(tab(a, "1").snackbar.isShown());
        } finally {
            // Restores the default schedulers even after a failed assertion, so later tests run IO
            // normally.
            RxJavaHooks.reset();
        }
    }

    /** 特典が無い種類はダミー1件: 店舗特典 (お気に入りなし) は「店舗を探す」, アプリ特典は「全件取得」の行. */
    @Test
    public void dummyEntriesAndTheirButtons() throws Exception {
        // No favourite shop, so the shop-benefit category gets the dummy row.
        User.getInstance().deleteFavorite(ctx, "S001");
        BenefitsListActivity a = fetchAllOnList();
        assertEquals(Collections.singletonList(BenefitRepositoryImpl.BENEFIT_ID_DUMMY_SHOP_BENEFIT),
                ids(repo.getListByCategory(category(BenefitRepositoryImpl.CATEGORY_ID_SHOP_BENEFIT))));
        // An empty list with these flags yields one app-benefit dummy row carrying the app-benefit
        // category id.
        List<BenefitData> appDummy = repo.prepareBenefitDataList(new ArrayList<>(), a, true, false);
        assertEquals(Collections.singletonList(BenefitRepositoryImpl.BENEFIT_ID_DUMMY_APP_BENEFIT), ids(appDummy));
        assertEquals(BenefitRepositoryImpl.CATEGORY_ID_APP_BENEFIT, appDummy.get(0).categoryId);
        // A list that already has a row gets no dummy added.
        assertEquals(Collections.singletonList("B1"), ids(repo.prepareBenefitDataList(Collections.singletonList(benefit("B1")), a, true, false)));

        List<String> calls = new ArrayList<>();
        BenefitsListFragment.OnListFragmentInteractionListener listener = new BenefitsListFragment.OnListFragmentInteractionListener() {
            @Override public void onSeeDetail(BenefitData b, ImageView v) { calls.add("detail:" + b.benefitId); }
            @Override public void onSearchShopAndAddToFavoriteButtonClick() { calls.add("search"); }
            @Override public void onFetchAllButtonClick() { calls.add("fetchAll"); }
        };
        // Null input with the other flags yields the shop dummy, so rows are shop dummy, app
        // dummy, B1 in that order.
        List<BenefitData> rows = new ArrayList<>(repo.prepareBenefitDataList(null, a, false, true));
        rows.addAll(appDummy);
        rows.add(benefit("B1"));
        FrameLayout parent = new FrameLayout(a);
        // The last argument decides whether dummy rows show their button.
        BenefitsListRecyclerViewAdapter withButtons = new BenefitsListRecyclerViewAdapter(null, rows, listener, true);
        for (int i = 0; i < rows.size(); i++) {
            RecyclerView.ViewHolder h = withButtons.onCreateViewHolder(parent, withButtons.getItemViewType(i));
            withButtons.onBindViewHolder(h, i);
            // Dummy rows are clicked through their button, normal rows through the whole item.
            View button = h.itemView.findViewById(R.id.no_contents_button);
            (button != null ? button : h.itemView).performClick();
        }
        // The click order matches the row order: the shop dummy searches, the app dummy fetches
        // all, the real row opens its detail.
        assertEquals(Arrays.asList("search", "fetchAll", "detail:B1"), calls);
        BenefitsListRecyclerViewAdapter noButtons = new BenefitsListRecyclerViewAdapter(null, rows, listener, false);
        RecyclerView.ViewHolder h = noButtons.onCreateViewHolder(parent, noButtons.getItemViewType(0));
        noButtons.onBindViewHolder(h, 0);
        // With buttons off, the shop dummy row still has the button view but hides it.
        assertEquals(View.GONE, h.itemView.findViewById(R.id.no_contents_button).getVisibility());

        // 一覧画面の「店舗を探す」は地図 (店舗検索) へ
        a.onSearchShopAndAddToFavoriteButtonClick();
        assertEquals("com.lv.imanara.module.coupon.shop.CouponMainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // カード未登録ならツールバーにカード登録ボタン (ポイント表示はなし)
        assertEquals(View.GONE, a.findViewById(R.id.waon_point).getVisibility());
        a.findViewById(R.id.registration_card).performClick();
        assertEquals("com.mv.tokai.memberregister.MemberRegisterActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static BenefitData benefit(String id) {
        BenefitData b = new BenefitData();
        b.benefitId = id;
        b.benefitType = "1";
        b.benefitTitle = "title " + id;
        return b;
    }

    @Test
    public void detailShowsSelectedBenefit() throws Exception {
        BenefitsListActivity a = fetchAllOnList();
        BenefitData b001 = repo.getListByCategory(category("1")).get(0);
        // seeDetail stores the selection on User and starts the detail screen with a header-title
        // extra.
        BenefitsUtil.seeDetail(a, b001, null);
        assertEquals("B001", User.getInstance().getSelectedBenefitData(ctx).benefitId);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BenefitsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("特典詳細", next.getStringExtra("HeaderBarTitle"));

        BenefitsDetailActivity detail = Robolectric.buildActivity(BenefitsDetailActivity.class, next).setup().get();
        // Idles so the detail screen's content load runs before the WebView is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last loadDataWithBaseURL call is checked; its data is the detail HTML built
        // from the benefit.
        String html = shadowOf(findWebView(detail.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>アプリ会員限定 毎月5日はポイント2倍</h1>"));
        // 本文の "\n" は改行タグに
        assertTrue(html.contains("アプリ会員様は毎月5日に<BR>ポイント2倍"));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private List<String> pickUp(String... extras) throws InterruptedException {
        // Extras come as key/value pairs; the screen is started and the helper waits until it
        // shows at least one row.
        Intent intent = new Intent(ctx, PickUpBenefitsListActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        PickUpBenefitsListActivity a = Robolectric.buildActivity(PickUpBenefitsListActivity.class, intent).setup().get();
        // Even a request with no match shows one row, the dummy, so this wait still ends.
        await(() -> !a.mBenefitDataList.isEmpty());
        return ids(a.mBenefitDataList);
    }

    /** プッシュ・URLの特典指定: アプリ特典, 個別特典, 店舗特典 (ID指定なしなら全件), 該当なしはダミー1件のまま. */
    @Test
    public void pickUpListByPushCommand() throws Exception {
        assertEquals(Arrays.asList("B001"), pickUp("benefitID", "B001", "benefitType", "1", "isShopBenefit", "false"));
        assertEquals(Arrays.asList("B201"), pickUp("benefitID", "B201", "benefitType", "2", "isShopBenefit", "false"));
        assertEquals(Arrays.asList("B101"), pickUp("benefitID", "B101", "benefitType", "1", "isShopBenefit", "true"));
        // A shop-benefit request with no id lists every shop benefit.
        assertEquals(Arrays.asList("B101", "B102"), pickUp("isShopBenefit", "true"));
        // An unknown id leaves only the app-benefit dummy row.
        assertEquals(Arrays.asList(BenefitRepositoryImpl.BENEFIT_ID_DUMMY_APP_BENEFIT), pickUp("benefitID", "B999", "benefitType", "1"));
    }
}
