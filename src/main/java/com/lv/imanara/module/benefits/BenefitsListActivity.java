/*
 * Shows benefits as tabbed pages, one per category, through a ViewPager backed by
 * BenefitsListSectionsPagerAdapter and a TabLayout bound to it. The category list comes from the
 * BenefitRepositoryImpl singleton. It is read in onCreateCalled, reread at every onResume and
 * after a successful fetchAll, and each time handed to the adapter followed by
 * notifyDataSetChanged. The adapter state and the selected page index are saved in
 * onSaveInstanceState and restored when the activity is recreated. onResume also stores the latest
 * release date, clears the new-benefits flag and refreshes the tab badges, and the toolbar
 * switches between a card registration button and a point display according to TokenUtil.hasCard.
 */
package com.lv.imanara.module.benefits;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.mv.tokai.R;
import com.mv.tokai.util.TokenUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Receives item and button callbacks from BenefitsListFragment through
 * OnListFragmentInteractionListener and routes them to BenefitsUtil, Logic or the repository.
 */
public class BenefitsListActivity extends MAActivity implements BenefitsListFragment.OnListFragmentInteractionListener {

    /**
     * GAスクリーンネーム。
     */
    private static final String SCREEN_NAME = "汎用コンテンツ一覧";

    /**
     * Bundle keys for the adapter's saved Parcelable and the current page index;
     * onSaveInstanceState writes them, and onCreateCalled and onRestoreInstanceState must read
     * them back under the same names.
     */
    private static final String INSTANCESTATE_BENEFITS_LIST_SECTIONS_PAGER_ADAPTER = "INSTANCESTATE_BENEFITS_LIST_SECTIONS_PAGER_ADAPTER";
    private static final String INSTANCESTATE_KEY_VIEWPAGER_CURRENT = "INSTANCESTATE_KEY_VIEWPAGER_CURRENT";

    private BenefitsListSectionsPagerAdapter mBenefitsListSectionsPagerAdapter;
    /**
     * Current category list; it is reassigned on create, on resume and after a successful fetch,
     * and passed to the adapter each time.
     */
    private List<BenefitCategory> mBenefitCategoryList;

    private ViewPager mViewPager;

    /**
     * Page index to select; it starts at 0, is overwritten from saved state in onCreateCalled, and
     * is captured from the pager in onPause.
     */
    private int viewPagerCurrent = 0;

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        this.setContentView(R.layout.benefitslist_activity);
        this.addTabBar();

        // ツールバー文字色設定
        this.setToolbarTitleTextColor();

        Toolbar toolbar = findViewById(R.id.tool_bar);
        String titleText = getStr("benefits_list_title");
        // A null or empty benefits_list_title string falls back to the navbarTitle intent extra,
        // which may itself be null.
        if (titleText == null || titleText.length() <= 0) {
            titleText = getIntent().getStringExtra("navbarTitle");
        }
        toolbar.setTitle(titleText);

        BenefitRepositoryImpl benefitRepositoryImpl = BenefitRepositoryImpl.getInstance(this);
        mBenefitCategoryList = benefitRepositoryImpl.getCategoryList();

        mBenefitsListSectionsPagerAdapter = new BenefitsListSectionsPagerAdapter(this.getSupportFragmentManager(), mBenefitCategoryList);

        mViewPager = this.findViewById(R.id.container);

        // 背景色
        mViewPager.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));

        // The adapter is set before setupWithViewPager below, because TabLayout builds its tabs
        // from the pager's adapter.
        mViewPager.setAdapter(mBenefitsListSectionsPagerAdapter);

        TabLayout tabLayout = this.findViewById(R.id.tabs);
        // 背景色
        tabLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_BACKGROUND));
        // 文字色
        tabLayout.setTabTextColors(CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT_SUB), CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT));
        // 下線色
        tabLayout.setSelectedTabIndicatorColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT));
        // 一行に収めようとするモード
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // 文字の配置
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        tabLayout.setupWithViewPager(mViewPager);

        // Restoring happens after the tabs are bound: the saved fragment state goes back into the
        // adapter, and the saved index replaces the default 0 before setCurrentItem.
        if (savedInstanceState != null) {
            LogUtil.d("BenefitsListActivity onCreateCalled savedInstanceState not null");
            mBenefitsListSectionsPagerAdapter.restoreState(savedInstanceState.getParcelable(INSTANCESTATE_BENEFITS_LIST_SECTIONS_PAGER_ADAPTER), this.getClassLoader());
            viewPagerCurrent = savedInstanceState.getInt(INSTANCESTATE_KEY_VIEWPAGER_CURRENT);
        }

        LogUtil.d("BenefitsListActivity onCreateCalled mViewPagerCurrent:" + mViewPager.getCurrentItem());
        mViewPager.setCurrentItem(viewPagerCurrent);

        setupToolbar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d("BenefitsListActivity onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        mBenefitsListSectionsPagerAdapter.restoreState(savedInstanceState.getParcelable(INSTANCESTATE_BENEFITS_LIST_SECTIONS_PAGER_ADAPTER), this.getClassLoader());
        mViewPager.setCurrentItem(savedInstanceState.getInt(BenefitsListActivity.INSTANCESTATE_KEY_VIEWPAGER_CURRENT));
    }

    @Override
    public void onSeeDetail(BenefitData item, ImageView imageView) {
        BenefitsUtil.seeDetail(this, item, imageView);
    }

    @Override
    public void onSearchShopAndAddToFavoriteButtonClick() {
        HashMap<String, String> params = new HashMap<>();

        Logic logic = new Logic(this);
        logic.transMap(params);
    }

    @Override
    public void onFetchAllButtonClick() {
        BenefitRepositoryImpl benefitRepositoryImpl = BenefitRepositoryImpl.getInstance(this);
        // On success the existing page fragments are destroyed before the new list is set, so no
        // page built from the old category list stays attached; on failure the callback does
        // nothing and the current pages remain.
        benefitRepositoryImpl.fetchAll(succeeded -> {
            if (succeeded) {
                mBenefitsListSectionsPagerAdapter.destroyAllItem(mViewPager);

                mBenefitCategoryList = benefitRepositoryImpl.getCategoryList();

                mBenefitsListSectionsPagerAdapter.setBenefitCategoryList(mBenefitCategoryList);
                mBenefitsListSectionsPagerAdapter.notifyDataSetChanged();
            }
        },this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ＧＡ用のカスタム画面タグ送信
        GoogleAnalyticsUtil.sendIfNeededCustomScreen(this.getApplicationContext(), SCREEN_NAME, "benefits_list");
    }

    @Override
    protected void onPause() {super.onPause();

        // ビューページャの現在のインデックス保持
        viewPagerCurrent = mViewPager.getCurrentItem();

        BenefitRepositoryImpl benefitRepositoryImpl = BenefitRepositoryImpl.getInstance(this);
        benefitRepositoryImpl.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // コンテンツカテゴリーリポジトリが返すカテゴリーリストを更新する
        BenefitRepositoryImpl br = BenefitRepositoryImpl.getInstance(this);
        mBenefitCategoryList = br.getCategoryList();

        mBenefitsListSectionsPagerAdapter.setBenefitCategoryList(mBenefitCategoryList);
        mBenefitsListSectionsPagerAdapter.notifyDataSetChanged();

        // 最新配信日を保存
        DateTime date = br.getLatestBenefitReleaseDate();
        PreferencesManager.setLastAppBenefitsUpdateDate(MADateTimeUtil.convertToJSTyyyyMMddHHmmss(date));

        PreferencesManager.setNewlyBenefitsFlag(false);
        tabBarController.refreshAllTabBarBadge();

        updateToolbarVisible();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d("BenefitsListActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Each value is written only when its field exists; a missing key makes getInt return 0
        // and getParcelable return null on restore.
        if (mViewPager != null) {
            outState.putInt(INSTANCESTATE_KEY_VIEWPAGER_CURRENT, mViewPager.getCurrentItem());
        }

        if (mBenefitsListSectionsPagerAdapter != null) {
            outState.putParcelable(INSTANCESTATE_BENEFITS_LIST_SECTIONS_PAGER_ADAPTER, mBenefitsListSectionsPagerAdapter.saveState());
        }
    }

    /**
     * Wires the two toolbar buttons, each creating a new Logic and passing null: the menu button
     * calls transSetting and the registration button calls transMemberRegister.
     */
    private void setupToolbar() {
        this.findViewById(R.id.menu).setOnClickListener((view) -> {
            Logic logic = new Logic(this);
            logic.transSetting(null);
        });

        this.findViewById(R.id.registration_card).setOnClickListener((view) -> {
            Logic logic = new Logic(this);
            logic.transMemberRegister(null);
        });

    }

    /**
     * Exactly one of the registration button and the point area is visible: hasCard true shows the
     * points, false shows the registration button.
     */
    private void updateToolbarVisible() {
        if (TokenUtil.hasCard()) {
            this.findViewById(R.id.registration_card).setVisibility(View.GONE);
            this.findViewById(R.id.waon_point).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.registration_card).setVisibility(View.VISIBLE);
            this.findViewById(R.id.waon_point).setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes visibility first, then writes the points with thousands grouping: 1234567 is shown
     * as 1,234,567 and 500 stays 500.
     */
    public void updateToolbar(int waonPoint) {
        updateToolbarVisible();

        TextView textView = this.findViewById(R.id.waon_point_text);
        DecimalFormat df = new DecimalFormat("###,###");
        textView.setText(df.format(waonPoint));
    }
}
