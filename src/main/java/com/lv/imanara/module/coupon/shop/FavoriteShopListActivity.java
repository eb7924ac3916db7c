/*
 * Shows the user's favorite shops as a list, or an empty-state panel when none are registered.
 * onCreateCalled sets up views, colors and listeners once. onResume then chooses between the list
 * and the empty panel each time the screen returns. For the list, it starts a
 * FavoriteShopDetailFetcher whose callback refills both shopList and the adapter in the same
 * order, so a tapped row position indexes shopList directly. onPause stops any running fetch, and
 * a tap stores the chosen shop on the User singleton before opening ShopDetailHtmlActivity.
 */
package com.lv.imanara.module.coupon.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.FavoriteShopDetailFetcher;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.coupon.common.CommonCouponUtils;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class FavoriteShopListActivity extends MAActivity {

    private static final String SCREEN_NAME = "お気に入り店舗";


    /**
     * Holds the same rows as the adapter, in the same order. ItemClick reads it by row position,
     * so it must always change together with the adapter.
     */
    private List<Shop> shopList;

    private FavoriteShopCouponAdapter adapter;
    private ListView listView;
    private LinearLayout favoriteLayoutNonItem;
    private View progress;
    /**
     * Assigned only when startShopSearch runs and null until then, which is why onPause checks it
     * before stopping.
     */
    private FavoriteShopDetailFetcher mFavoriteShopDetailFetcher;
    private AppCompatButton favoriteAddButton;

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.favorite_activity);
        addTabBar();

        setToolbarTitleTextColor();
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_favorite"));

        findViewById(R.id.action_show_my_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logic logic = new Logic(FavoriteShopListActivity.this);
                logic.transMyCoupon(null);
            }

        });

        findViewById(R.id.favorite_layout).setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        TextView nonItemTips = findViewById(R.id.favorite_non_item_tips);
        TextView nonItemDescription = findViewById(R.id.favorite_non_item_description);
        nonItemTips.setText(getStr("label_favorite_non_item_tips"));
        nonItemDescription.setText(getStr("label_favorite_non_item_description"));
        nonItemTips.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT));
        nonItemDescription.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT));
        // Created empty here so that onFetched and ItemClick never meet a null list, even before
        // the first fetch.
        this.shopList = new ArrayList<Shop>();
        favoriteLayoutNonItem = findViewById(R.id.favorite_layout2);
        favoriteLayoutNonItem.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        progress = findViewById(R.id.progressbar_small);
        listView = findViewById(R.id.favorite_list);
        listView.setOnItemClickListener(new ItemClick());

        initTransMapButton();
    }

    /**
     * マップ画面遷移ボタン初期化
     *
     * モジュール設定に応じて、画面遷移ボタンを表示します。
     */
    private void initTransMapButton() {
        ModuleSettingData setting = ModuleSettingManager.getInstance().getModuleSetting("favorite");
        // 地図画面へのショートカット表示が設定で有効な場合のみ、ボタンを表示して動作をつけます。
        if (setting != null && setting.getBoolean("show_shortcut_to_map")) {
            favoriteAddButton = findViewById(R.id.favorite_add_button2);
            favoriteAddButton.setVisibility(View.VISIBLE);

            favoriteAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.favorite_add_button2){
                        Logic logic = new Logic(FavoriteShopListActivity.this);
                        logic.transMap(new HashMap<>());
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();

        // マイクーポン画面への遷移導線を設定します。
        // ユーザがDLCoupon持っているか、または、未使用のクーポンを持っているなら、それが表示されます。
        View showMyCouponNew = findViewById(R.id.action_show_my_coupon);

        // The shortcut is hidden only when both checks fail: the user has no downloaded-coupon
        // flag and no unused coupon in the local database. Either one alone is enough to show it.
        if (User.getInstance().isDLCoupon() == false && !CommonCouponUtils.existsUnusedCouponsInDB(this)) {
            showMyCouponNew.setVisibility(View.GONE);
        } else {
            showMyCouponNew.setVisibility(View.VISIBLE);
        }

        listView.setVisibility(View.GONE);

        // This is rechecked on every resume. A return from the detail screen after the last
        // favorite was removed switches to the empty panel, and a new fetch runs whenever
        // favorites exist.
        if (User.getInstance().isRegisteringFavorites(getApplicationContext())) {
            listView.setVisibility(View.VISIBLE);
            favoriteLayoutNonItem.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            this.startShopSearch();
        } else {
            listView.setVisibility(View.GONE);
            favoriteLayoutNonItem.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            User user;
            user = User.getInstance();
            // お気に入り店舗のクーポン件数を0で更新します
            user.setFavoriteShopCouponNum(0);

        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // Stops the fetcher made by the last startShopSearch. onResume builds a fresh one if
        // favorites still exist.
        if(mFavoriteShopDetailFetcher != null) {
            mFavoriteShopDetailFetcher.stop();
        }
    }

    /**
     * リスト表示
     */
    private void startShopSearch() {
        LogUtil.e("店舗のクーポンを検索する");
        // A fresh adapter is attached on each search, which drops rows from any earlier resume.
        // The progress bar stays visible until onFetched runs.
        this.adapter = new FavoriteShopCouponAdapter(this);
        listView.setAdapter(this.adapter);

        mFavoriteShopDetailFetcher = new FavoriteShopDetailFetcher(this);
        mFavoriteShopDetailFetcher.setFavoriteShopDetailFetcherListener(new FavoriteShopDetailFetcher.FavoriteShopDetailFetcherListener() {
            @Override
            public void onFetched(List<Shop> resList) {
                // Both collections are cleared first, so a repeated callback replaces the rows
                // rather than appending to them.
                shopList.clear();
                adapter.clear();
                if (resList != null) {
                    // Walks resList from its last element back to the first, so a response of A,
                    // B, C is shown as C, B, A. Null entries are skipped in both collections,
                    // which keeps shopList and the adapter aligned.
                    for (ListIterator<Shop> ite = resList.listIterator(resList.size()); ite.hasPrevious();) {
                        Shop sh = ite.previous();
                        if (sh != null) {
                            // 店舗ごとに現在地からの距離を計算する。
                            sh.calculateDistance(User.getInstance().getCurrentLocation().getLatToDouble(), User.getInstance().getCurrentLocation().getLonToDouble());
                            shopList.add(sh);
                            adapter.add(sh);
                        }
                    }
                    FavoriteShopListActivity.this.adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                }
            }
        });
        mFavoriteShopDetailFetcher.fetch();
    }

    private class ItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Intent intent = new Intent(FavoriteShopListActivity.this, ShopDetailHtmlActivity.class);
            // The row position maps straight into shopList because the list was filled in step
            // with the adapter.
            Shop entity = FavoriteShopListActivity.this.shopList.get(position);
            GoogleAnalyticsUtil.send(getApplicationContext(), "TAPPED_FAVORITE_LIST_ITEM", entity.getShopId());
            // The chosen shop is stored on the User singleton. The intent itself carries only the
            // RESPONSE extra of 1 and is started with request code 0.
            User.getInstance().setSelectedShopEntity(FavoriteShopListActivity.this, entity);

            intent.putExtra("RESPONSE", 1);

            startActivityForResult(intent, 0);
        }

    }
}
