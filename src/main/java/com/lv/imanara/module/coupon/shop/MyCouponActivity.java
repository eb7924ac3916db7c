/*
 * Shows the user's downloaded coupons as pages of a ViewPager driven by MyCouponPagerAdapter, with
 * the tab strip hidden. Fragments in the pager call back through the two interaction listener
 * interfaces. A shop coupon opens ShopCouponHtmlActivity. A common coupon first fetches the
 * current time from TrueTimeManager behind a modal progress dialog, then opens
 * CommonCouponDetailDialog with that time. When the dialog reports a change, tab bar badges
 * refresh and every registered CommonCouponsUpdatedListener is notified, while the pager adapter's
 * state and current page are saved and restored across recreation.
 */
package com.lv.imanara.module.coupon.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.coupon.common.CommonCouponDetailDialog;
import com.lv.imanara.module.coupon.common.CommonCouponDownloadedListFragment;
import com.mv.tokai.R;
import com.mv.tokai.coupon.TrueTimeManager;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class MyCouponActivity extends MAActivity implements ShopCouponDownloadedListFragment.CouponListFragmentInteractionListener
        , CommonCouponDownloadedListFragment.DownloadedCommonCouponListFragmentInteractionListener{

    private static final String SCREEN_NAME = "マイクーポン一覧";

    /**
     * Bundle key for the page index that onPause records.
     */
    private static final String STATE_VIEWPAGER_CURRENT = "STATE_VIEWPAGER_CURRENT";
    private static final String STATE_COUPON_SECTIONS_PAGER_ADAPTER
            = "STATE_COUPON_SECTIONS_PAGER_ADAPTER";

    private MyCouponPagerAdapter mMyCouponPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * The last known pager page. It is updated in onPause and from saved state, so while the
     * screen is active it can differ from the page actually shown.
     */
    private int mViewPagerCurrent;
    /**
     * Fragments add their listener on attach and remove it on detach. All of them run whenever a
     * detail dialog reports an update.
     */
    private ArrayList<CommonCouponsUpdatedListener>
            mCommonCouponsUpdatedListeners = new ArrayList<>();
    /**
     * The detail dialog shown most recently. Each new detail request dismisses it before a
     * replacement is built.
     */
    private CommonCouponDetailDialog mCommonCouponDetailDialog;
    /**
     * The progress dialog of the pending time fetch, dismissed in onDestroy if still showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The callback takes no arguments, so each listener has to re-read its own coupon data when
     * notified.
     */
    public interface CommonCouponsUpdatedListener {

        public void onUpdated();
    }

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_coupon_card);

        LogUtil.d("MyCouponActivity onCreateCalled");

        addTabBar();

        setToolbarTitleTextColor();
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_my_coupon"));
        // Both settings must be present, since their getUse values are read without checks on a
        // fresh start.
        ModuleSettingData limitSetting = ModuleSettingManager.getInstance().getLimitCoupon();
        ModuleSettingData commonSetting = ModuleSettingManager.getInstance().getCommonCouponList();



        // Create the adapter that will return a fragment for each section of the activity.
        mMyCouponPagerAdapter = new MyCouponPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);

        mViewPager.setBackgroundColor(
                CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));

        mViewPager.setAdapter(mMyCouponPagerAdapter);

        mTabLayout = findViewById(R.id.tabs);

        mTabLayout.setBackgroundColor(
                CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_BACKGROUND));
        mTabLayout.setTabTextColors(
                CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT_SUB),
                CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT));
        mTabLayout.setSelectedTabIndicatorColor(
                CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT));
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);


        // Set up the ViewPager with the sections adapter.
        mTabLayout.setupWithViewPager(mViewPager);
        //　タブ非表示
        mTabLayout.setVisibility(View.GONE);


        // The condition acts as an exclusive-or. Exactly one of limit and common coupons in use
        // (true/false or false/true) hides the tabs and pins the toolbar; both or neither leaves
        // the layout as set above.
        if (savedInstanceState == null) {
            // savedInstanceStateがnullであれば、新規で画面を作ったことになり、
            // savedInstanceStateは何もBundleを受け取っていないことになる
            if ((limitSetting.getUse()) && !(commonSetting.getUse())
                    || (!(limitSetting.getUse()) && commonSetting.getUse())) {
                //　タブ非表示

                findViewById(R.id.tabs).setVisibility(View.GONE);

                //バーが動かないようにする
                AppBarLayout.LayoutParams barLayout
                        = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
                barLayout.setScrollFlags(0);

            }
        } else {
            LogUtil.d("MyCouponActivity onCreateCalled savedInstanceState not null");

            // The adapter's saved fragment state is restored before the saved page is selected, so
            // the selection applies to the restored content.
            mMyCouponPagerAdapter.restoreState(savedInstanceState.getParcelable(
                    STATE_COUPON_SECTIONS_PAGER_ADAPTER), getClassLoader());
            mViewPagerCurrent = savedInstanceState.getInt(STATE_VIEWPAGER_CURRENT);
            mViewPager.setCurrentItem(mViewPagerCurrent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d("MyCouponActivity onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
        mMyCouponPagerAdapter.restoreState(
                savedInstanceState.getParcelable(STATE_COUPON_SECTIONS_PAGER_ADAPTER),
                getClassLoader()
        );
        mViewPagerCurrent = savedInstanceState.getInt(STATE_VIEWPAGER_CURRENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d("MyCouponActivity onSaveInstanceState");

        super.onSaveInstanceState(outState);
        // The adapter is assigned only in onCreateCalled and onReloadContents, hence the guard.
        // The page index is written either way and defaults to 0.
        if (mMyCouponPagerAdapter != null) {
            outState.putParcelable(
                    STATE_COUPON_SECTIONS_PAGER_ADAPTER, mMyCouponPagerAdapter.saveState());
        }
        outState.putInt(STATE_VIEWPAGER_CURRENT, mViewPagerCurrent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so this screen contributes no options menu entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible page is captured here because onSaveInstanceState writes mViewPagerCurrent
        // rather than reading the pager.
        mViewPagerCurrent = mViewPager.getCurrentItem();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still open on this screen are closed with it, so no window outlives it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mCommonCouponDetailDialog != null) {
            mCommonCouponDetailDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onReloadContents() {
        super.onReloadContents();

        // A new adapter is built and attached, so all pages are recreated. The tab layout is not
        // set up again and the saved page is not reselected here.
        mMyCouponPagerAdapter = new MyCouponPagerAdapter(getSupportFragmentManager() , this);

        mViewPager = findViewById(R.id.container);

        mViewPager.setBackgroundColor(
                CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));

        mViewPager.setAdapter(mMyCouponPagerAdapter);
    }

    @Override
    public void onSeeDetail(CommonCoupon commonCoupon) {
        GoogleAnalyticsUtil.send(getApplicationContext(),
                "TAPPED_C_COUPON_LIST_ITEM",
                commonCoupon.couponType + "_" + commonCoupon.commonCouponId
        );
        showCouponDetailDialog(this, commonCoupon);
    }

    public void showCouponDetailDialog(final MAActivity targetActivity, final CommonCoupon entity) {
        // 表示中のダイアログがあれば閉じる
        if (mCommonCouponDetailDialog != null) {
            mCommonCouponDetailDialog.dismiss();
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("通信中");
        // Non-cancelable, so the screen stays blocked until the time fetch ends in one of the two
        // callbacks.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Kept in a field so onDestroy can dismiss it. A later request overwrites this reference
        // with its own dialog.
        mProgressDialog = progressDialog;

        // The detail opens only if the time fetch succeeds. On failure the progress dialog closes
        // and nothing else appears. A closing screen shows nothing; its onDestroy dismisses the
        // progress dialog.
        TrueTimeManager.getInstance().fetchTrueTime(new TrueTimeManager.TrueTimeListener() {
            @Override
            public void onSuccess(DateTime dateTime) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                showCouponDetailDialog(targetActivity, entity, dateTime);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
            }
        });
    }

    private void showCouponDetailDialog(final MAActivity targetActivity
            , final CommonCoupon entity, DateTime dateTime) {
        // Each call builds a new dialog for the given coupon and time and overwrites the field, so
        // only the latest dialog is reachable for dismissal.
        mCommonCouponDetailDialog = new CommonCouponDetailDialog(
                targetActivity
                , entity
                , dateTime
                , new CommonCouponDetailDialog.OnCouponConditionUpdateListener() {

            @Override
            public void onUpdated() {
                // Badges refresh on the activity passed in; onSeeDetail passes this screen.
                targetActivity.tabBarController.refreshAllTabBarBadge();

                // Listeners run in the order they were added.
                for (CommonCouponsUpdatedListener listener : mCommonCouponsUpdatedListeners) {
                    listener.onUpdated();
                }
            }
        });

        mCommonCouponDetailDialog.show();
    }

    public void addCouponsUpdatedListener(CommonCouponsUpdatedListener commonCouponsUpdatedListener) {
        // There is no duplicate check. Adding the same listener twice makes it run twice per
        // update, and one remove call drops only the first copy.
        mCommonCouponsUpdatedListeners.add(commonCouponsUpdatedListener);
    }

    public void removeCouponsUpdatedListener(CommonCouponsUpdatedListener commonCouponsUpdatedListener) {
        mCommonCouponsUpdatedListeners.remove(commonCouponsUpdatedListener);
    }

    @Override
    public void onSeeDetail(Shop entity) {
        // The shop is handed over through the User singleton; the intent carries only the RESPONSE
        // extra of 1.
        User.getInstance().setSelectedDownloadedCoupon(getApplicationContext(), entity);
        Intent intent = new Intent(this, ShopCouponHtmlActivity.class);
        intent.putExtra("RESPONSE", 1);
        startActivityForResult(intent, 0);
    }

}
