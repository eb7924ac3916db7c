/*
 * Shop search screen that lists shops around the user's current location, switching between a
 * vertical list and a map area that shows the search centre coordinates above a horizontal strip
 * of the same shop cards. The list-or-map choice and the condition panel's open flag are kept in
 * PreferencesManager, and updateResultView and updateConditionView redraw from them after each
 * button press. Each onResume starts a new search tagged with a timestamp request id, results
 * carrying an older id are ignored, and onPause stops the executor. Tapping any card selects that
 * shop on User and opens ShopDetailHtmlActivity.
 */
package com.lv.imanara.module.coupon.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.ShopSearchExecutor;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.manager.ShopSearchConditionUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.core.module.data.ShopSearchCondition;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 店舗検索画面. 現在地周辺の店舗をリストと地図で切り替えて表示する。
 * 地図SDKは無いので、地図面は検索の中心座標と横並びの店舗カードで代える。
 */
public class CouponMainActivity extends MAActivity {

    private static final String SCREEN_NAME = "店舗検索";
    /**
     * Passed to ShopSearchExecutor.fetch as the limit, so at most 20 shops are asked for per
     * search.
     */
    private static final int SEARCH_LIMIT = 20;

    private ShopSearchExecutor mShopSearchExecutor;
    private ShopCardAdapter mListAdapter;
    private ShopCardAdapter mMapAdapter;
    private View mListView;
    private View mMapView;
    private View mEmptyView;
    private View mProgress;
    private TextView mMapCenter;
    private TextView mConditionView;
    /**
     * Timestamp of the latest search; onFetched compares against it so only that search's result
     * is shown.
     */
    private long mRequestId;

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_coupon_main);
        addTabBar();
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_shop_search"));

        // One listener serves both adapters, so a tap in the list or in the map strip leads to the
        // same detail screen.
        ShopCardAdapter.OnShopSelectedListener listener = new ShopCardAdapter.OnShopSelectedListener() {
            @Override
            public void onShopSelected(Shop shop) {
                User.getInstance().setSelectedShopEntity(CouponMainActivity.this, shop);
                Intent intent = new Intent(CouponMainActivity.this, ShopDetailHtmlActivity.class);
                intent.putExtra("RESPONSE", 1);
                startActivityForResult(intent, 0);
            }
        };
        RecyclerView list = (RecyclerView) findViewById(R.id.shop_search_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters receive the same shop list; they differ only in the card layout chosen by
        // the AdapterTypeManager type.
        mListAdapter = new ShopCardAdapter(AdapterTypeManager.TYPE_VERTICAL_LIST, listener);
        list.setAdapter(mListAdapter);
        RecyclerView mapCards = (RecyclerView) findViewById(R.id.shop_search_map_cards);
        mapCards.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mMapAdapter = new ShopCardAdapter(AdapterTypeManager.TYPE_HORIZONTAL_LIST, listener);
        mapCards.setAdapter(mMapAdapter);

        // The list mode is the RecyclerView itself, so hiding it hides list mode.
        mListView = list;
        mMapView = findViewById(R.id.shop_search_map);
        mMapCenter = (TextView) findViewById(R.id.shop_search_map_center);
        mEmptyView = findViewById(R.id.shop_search_empty);
        mProgress = findViewById(R.id.shop_search_progress);
        mConditionView = (TextView) findViewById(R.id.shop_search_condition);

        // Listeners are bound first, then the views are drawn from the stored flags, so the screen
        // opens in the mode and panel state last chosen.
        initializeListMapToggle();
        updateResultView();
        updateConditionView();
    }

    /**
     * リスト・地図の切り替えボタンと検索条件の開閉ボタンを設定する.
     */
    private void initializeListMapToggle() {
        findViewById(R.id.shop_search_list_button).setOnClickListener(ListButtonClickListener.create(this));
        findViewById(R.id.shop_search_map_button).setOnClickListener(MapButtonClickListener.create(this));
        findViewById(R.id.shop_search_condition_button).setOnClickListener(ConditionButtonClickListener.create(this));
    }

    /** リスト表示に切り替える. */
    void switchToListView(View view) {
        // true means list mode; updateResultView reads the flag back from PreferencesManager
        // rather than from a field.
        PreferencesManager.setCurrentStateOfShopSearchResultView(true);
        updateResultView();
    }

    /** 地図表示に切り替える. */
    void switchToMapView(View view) {
        PreferencesManager.setCurrentStateOfShopSearchResultView(false);
        updateResultView();
    }

    /** 検索条件の表示を開閉する. */
    void toggleConditionView(View view) {
        // Inverts the stored flag, so each press alternates between open and closed.
        PreferencesManager.setCurrentStateOfShopSearchConditionView(!PreferencesManager.getCurrentStateOfShopSearchConditionView());
        updateConditionView();
    }

    private void updateResultView() {
        boolean isList = PreferencesManager.getCurrentStateOfShopSearchResultView();
        mListView.setVisibility(isList ? View.VISIBLE : View.GONE);
        mMapView.setVisibility(isList ? View.GONE : View.VISIBLE);
        // The button for the mode already shown is disabled; for example in list mode the list
        // button is disabled and the map button enabled.
        findViewById(R.id.shop_search_list_button).setEnabled(!isList);
        findViewById(R.id.shop_search_map_button).setEnabled(isList);
    }

    private void updateConditionView() {
        boolean isOpen = PreferencesManager.getCurrentStateOfShopSearchConditionView();
        mConditionView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        // The text is rebuilt from the current search condition on every toggle, even when the
        // panel is being hidden.
        mConditionView.setText(describe(ShopSearchConditionUtil.getCurrentShopSearchCondition()));
    }

    /** 検索条件の表示文字列 (指定の無い項目は出さない). */
    private static String describe(ShopSearchCondition condition) {
        List<String> items = new ArrayList<>();
        // Parts appear in this fixed order: prefecture, municipality, business category, place
        // name, keyword; TextUtils.isEmpty treats null as empty, so unset parts are skipped.
        for (String s : new String[]{condition.prefectureName, condition.municipalityName,
                condition.businessCategoryName, condition.nameOfPlace, condition.keyword}) {
            if (!TextUtils.isEmpty(s)) {
                items.add(s);
            }
        }
        if (condition.couponOnlySearch) {
            items.add("クーポンのある店舗");
        }
        // Example: prefecture and keyword set with couponOnlySearch true gives the two values and
        // the coupon-only label joined by " / "; with nothing set the result is "条件なし".
        return items.isEmpty() ? "条件なし" : TextUtils.join(" / ", items);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Searching on every resume means returning from the detail screen reruns the search with
        // the current condition and location.
        searchShops();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mShopSearchExecutor != null) {
            // Stops the running search when the screen leaves the foreground; the next onResume
            // creates a new executor.
            mShopSearchExecutor.stop();
        }
    }

    /**
     * 現在地を中心に、現在の検索条件で店舗を検索する.
     */
    private void searchShops() {
        // Held final so onFetched computes distances from the same centre the search used, even if
        // the user's location changes meanwhile.
        final LVLocation center = User.getInstance().getCurrentLocation();
        ModuleSettingData setting = ModuleSettingManager.getInstance().getShopCouponSearchSetting();
        // With no module setting the span is 0.
        double span = setting == null ? 0 : setting.getDouble("shop_search_map_default_span_longtitude");
        mMapCenter.setText(getString(R.string.coupon_map_center, center.getLatToDouble(), center.getLonToDouble()));
        mProgress.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        // The new id is set before fetch, so any callback from an earlier search now carries a
        // different id.
        mRequestId = System.currentTimeMillis();
        mShopSearchExecutor = new ShopSearchExecutor(this);
        // The span is multiplied by 1000 and truncated to int, for example 0.02 becomes 20 and no
        // setting gives 0.
        mShopSearchExecutor.fetch(center, (int) (span * 1000), ShopSearchConditionUtil.getCurrentShopSearchCondition(),
                SEARCH_LIMIT, 0, null, null, mRequestId, new ShopSearchExecutor.SearchShopListFetcherListener() {
                    @Override
                    public void onFetched(List<Shop> shopEntities, long requestId) {
                        // 後から始めた検索の結果だけを表示する
                        if (requestId != mRequestId) {
                            return;
                        }
                        List<Shop> shops = new ArrayList<>();
                        // A null result is treated as an empty list, which shows the empty view
                        // below.
                        if (shopEntities != null) {
                            for (Shop shop : shopEntities) {
                                // Distances are computed from the search centre before the cards
                                // are bound, since bindShopCard shows distance only when it is
                                // available.
                                shop.calculateDistance(center.getLatToDouble(), center.getLonToDouble());
                                shops.add(shop);
                            }
                        }
                        LogUtil.d("CouponMainActivity onFetched:" + shops.size());
                        // Both adapters hold the same list instance.
                        mListAdapter.setShopList(shops);
                        mMapAdapter.setShopList(shops);
                        mProgress.setVisibility(View.GONE);
                        // The empty view appears only when the search returned zero shops.
                        mEmptyView.setVisibility(shops.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Click listener bound to one activity; every click is passed, with the clicked view, to
     * switchToListView on that activity.
     */
    static final class ListButtonClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        private ListButtonClickListener(CouponMainActivity couponMainActivity) {
            this.activity = couponMainActivity;
        }

        private static View.OnClickListener newInstance(CouponMainActivity couponMainActivity) {
            return new ListButtonClickListener(couponMainActivity);
        }

        /**
         * Each call returns a new listener for the given activity; nothing is cached or reused.
         */
        public static View.OnClickListener create(CouponMainActivity couponMainActivity) {
            return new ListButtonClickListener(couponMainActivity);
        }

        @Override
        public void onClick(View view) {
            this.activity.switchToListView(view);
        }
    }

    /**
     * Click listener bound to one activity; every click is passed, with the clicked view, to
     * switchToMapView on that activity.
     */
    static final class MapButtonClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        private MapButtonClickListener(CouponMainActivity couponMainActivity) {
            this.activity = couponMainActivity;
        }

        private static View.OnClickListener newInstance(CouponMainActivity couponMainActivity) {
            return new MapButtonClickListener(couponMainActivity);
        }

        /**
         * Each call returns a new listener for the given activity; nothing is cached or reused.
         */
        public static View.OnClickListener create(CouponMainActivity couponMainActivity) {
            return new MapButtonClickListener(couponMainActivity);
        }

        @Override
        public void onClick(View view) {
            this.activity.switchToMapView(view);
        }
    }

    /**
     * Click listener bound to one activity; every click is passed, with the clicked view, to
     * toggleConditionView on that activity.
     */
    static final class ConditionButtonClickListener implements View.OnClickListener {
        private final CouponMainActivity activity;

        private ConditionButtonClickListener(CouponMainActivity couponMainActivity) {
            this.activity = couponMainActivity;
        }

        private static View.OnClickListener newInstance(CouponMainActivity couponMainActivity) {
            return new ConditionButtonClickListener(couponMainActivity);
        }

        /**
         * Each call returns a new listener for the given activity; nothing is cached or reused.
         */
        public static View.OnClickListener create(CouponMainActivity couponMainActivity) {
            return new ConditionButtonClickListener(couponMainActivity);
        }

        @Override
        public void onClick(View view) {
            this.activity.toggleConditionView(view);
        }
    }
}
