/*
 * Shows common coupons in a tabbed ViewPager with one page per category from
 * CommonCouponRepository, and opens a coupon's detail dialog when a list item is tapped or when
 * the screen was started for a coupon named in the intent. onCreateCalled clears the repository
 * and wires the pager and tabs. When onResume finds the repository's coupon list empty, it
 * refreshes, rebuilds the adapter, selects the first non-download tab and opens the requested
 * coupon. Opening a detail dialog first fetches an exact time behind a blocking progress dialog.
 * The requested coupon id, type and exchange id survive recreation through the saved state, and
 * they are cleared when a detail dialog is dismissed so the same coupon is not opened twice.
 */
package com.lv.imanara.module.coupon.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.mv.tokai.R;
import com.mv.tokai.coupon.TrueTimeManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements both fragment listener interfaces, so the list fragments report taps through
 * onSeeDetail and finished loads through onLoaded, and both paths lead to the same detail dialog.
 */
public class CommonCouponActivity extends MAActivity
    implements CommonCouponListFragment.CommonCouponListFragmentInteractionListener,
        CommonCouponDownloadedListFragment.DownloadedCommonCouponListFragmentInteractionListener {

    /**
     * 共通クーポンID定数
     */
    public static final String KEY_NAME_COMMON_COUPON_ID = "common_coupon_id";
    /**
     * クーポンタイプ定数
     */
    public static final String KEY_NAME_COMMON_COUPON_TYPE = "coupon_type";
    /**
     * 交換ID定数
     */
    public static final String KEY_NAME_COMMON_COUPON_EXCHANGE_ID = "exchangeId";

    /**
     * Bundle keys for the saved state: onSaveInstanceState writes them, and both onCreateCalled
     * and onRestoreInstanceState read them back.
     */
    private static final String STATE_SECTIONS_PAGER_ADAPTER = "STATE_SECTIONS_PAGER_ADAPTER";
    private static final String STATE_VIEWPAGER_CURRENT = "STATE_VIEWPAGER_CURRENT";
    private static final String STATE_DETAIL_DIALOG_COUPON_ID="STATE_DETAIL_DIALOG_COUPON_ID";
    private static final String STATE_DETAIL_DIALOG_COUPON_TYPE="STATE_DETAIL_DIALOG_COUPON_TYPE";
    private static final String STATE_DETAIL_DIALOG_COUPON_EXCHANGE_ID ="STATE_DETAIL_DIALOG_COUPON_EXCHANGE_ID";

    /**
     * Screen name sent to Google Analytics on each onStart.
     */
    private static final String SCREEN_NAME = "共通クーポン一覧";

    /**
     * The detail dialog shown last; a new one replaces it only after the old one is dismissed, and
     * onDestroy dismisses it.
     */
    private CommonCouponDetailDialog mCommonCouponDetailDialog;
    /**
     * The progress dialog of the pending time fetch, dismissed in onDestroy if still showing.
     */
    private ProgressDialog mProgressDialog;


    private CommonCouponPagerAdapter mCommonCouponPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Pager page index cached so that onPause, onSaveInstanceState and the refresh callback can
     * carry the selected tab across pauses and recreation.
     */
    private int mViewPagerCurrent;

    /**
     * Category list taken from the repository after the last refresh finished.
     */
    private List<CommonCouponCategory> mCommonCouponCategoryList;

    /**
     * Coupon requested by the launching intent; a null or empty id or type means there is no
     * request, and dismissing a detail dialog resets all three fields to "".
     */
    private String mCouponIdFromPushNotification =null;
    private String mCouponTypeFromPushNotification =null;
    private String mExchangeIdFromPushNotification = null;

    /**
     * Listeners told when a detail dialog reports a coupon condition change, called in the order
     * they were added.
     */
    private ArrayList<CouponsUpdatedListener> mCouponsUpdatedListeners = new ArrayList<>();

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_coupon_card);
        LogUtil.d("CommonCouponActivity onCreateCalled");

        addTabBar();
        setToolbarTitleTextColor();
        //タイトル用
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_common_coupon_list_title"));
        //Repositoryをクリア
        CommonCouponRepository.getInstance().clear();

        // Create the adapter that will return a fragment for each category.
        mCommonCouponPagerAdapter = new CommonCouponPagerAdapter(getSupportFragmentManager(), CommonCouponRepository.getInstance().getCategoryList(this));
        mCommonCouponPagerAdapter.setConnected(true);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        mViewPager.setAdapter(mCommonCouponPagerAdapter);
        // タブの色を設定
        mTabLayout = (TabLayout)findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_BACKGROUND));
        mTabLayout.setTabTextColors(CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT_SUB), CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT));
        mTabLayout.setSelectedTabIndicatorColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_MAIN_TEXT));
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        //フラグメントと紐づけ
        mTabLayout.setupWithViewPager(mViewPager);
        //一旦非表示
        mTabLayout.setVisibility(View.GONE);

        //画面回転時、restoreStateされるのを考慮
        if (savedInstanceState != null) {
            LogUtil.d("CommonCouponActivity onCreateCalled savedInstanceState not null");
            //adapterの状態を復元
            mCommonCouponPagerAdapter.restoreState(savedInstanceState
                            .getParcelable(STATE_SECTIONS_PAGER_ADAPTER),
                    getClassLoader());
            // A recreated activity takes the request from the bundle instead of the intent, so a
            // request already cleared by a dismissed dialog stays cleared.
            mViewPagerCurrent = savedInstanceState.getInt(STATE_VIEWPAGER_CURRENT);
            mCouponIdFromPushNotification = savedInstanceState.getString(STATE_DETAIL_DIALOG_COUPON_ID);
            mCouponTypeFromPushNotification = savedInstanceState.getString(STATE_DETAIL_DIALOG_COUPON_TYPE);
            mExchangeIdFromPushNotification = savedInstanceState.getString(STATE_DETAIL_DIALOG_COUPON_EXCHANGE_ID);
        } else {
            mViewPagerCurrent = 0;
            Intent intent = getIntent();
            if (intent == null) {
                // Empty strings make the TextUtils.isEmpty check in showDialogFromGCM skip the
                // lookup; a missing extra gives null, which that check also skips.
                mCouponIdFromPushNotification="";
                mCouponTypeFromPushNotification="";
                mExchangeIdFromPushNotification= "";
            } else {
                mCouponIdFromPushNotification = intent.getStringExtra(KEY_NAME_COMMON_COUPON_ID);
                mCouponTypeFromPushNotification = intent.getStringExtra(KEY_NAME_COMMON_COUPON_TYPE);
                mExchangeIdFromPushNotification= intent.getStringExtra(KEY_NAME_COMMON_COUPON_EXCHANGE_ID);
            }
        }
        // Logs the pager position before the cached index is applied on the next line.
        LogUtil.d("CommonCouponActivity onCreateCalled mViewPagerCurrent:"+mViewPager.getCurrentItem());
        mViewPager.setCurrentItem(mViewPagerCurrent);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        LogUtil.d("CommonCouponActivity onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreateCalled has already restored the same values, and the adapter state
        // and pager page are applied again from the bundle.
        mCommonCouponPagerAdapter.restoreState(
                savedInstanceState
                        .getParcelable(STATE_SECTIONS_PAGER_ADAPTER),
                getClassLoader());
        mViewPagerCurrent = savedInstanceState.getInt(STATE_VIEWPAGER_CURRENT);
        mCouponIdFromPushNotification = savedInstanceState.getString(STATE_DETAIL_DIALOG_COUPON_ID);
        mCouponTypeFromPushNotification = savedInstanceState.getString(STATE_DETAIL_DIALOG_COUPON_TYPE);
        mExchangeIdFromPushNotification = savedInstanceState.getString(STATE_DETAIL_DIALOG_COUPON_EXCHANGE_ID);
        mViewPager.setCurrentItem(mViewPagerCurrent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d("CommonCouponActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The live pager position is preferred; the cached index is used only when no pager
        // exists.
        if (mViewPager != null) {
            outState.putInt(STATE_VIEWPAGER_CURRENT, mViewPager.getCurrentItem());
        } else {
            outState.putInt(STATE_VIEWPAGER_CURRENT, mViewPagerCurrent);
        }
        if (mCommonCouponPagerAdapter != null) {
            outState.putParcelable(STATE_SECTIONS_PAGER_ADAPTER, mCommonCouponPagerAdapter.saveState());
        }
        // After a dismissed dialog these are "", so a recreated activity will not reopen that
        // coupon.
        outState.putString(STATE_DETAIL_DIALOG_COUPON_ID, mCouponIdFromPushNotification);
        outState.putString(STATE_DETAIL_DIALOG_COUPON_TYPE, mCouponTypeFromPushNotification);
        outState.putString(STATE_DETAIL_DIALOG_COUPON_EXCHANGE_ID, mExchangeIdFromPushNotification);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated gives this screen an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Caches the page index so the saved state holds the tab the user left on.
        if(mViewPager!=null){
            mViewPagerCurrent = mViewPager.getCurrentItem();
        }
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
    protected void onStart(){
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(),SCREEN_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh runs only while the repository holds no coupons, so a resume with coupons
        // already loaded keeps the current pages.
        if (CommonCouponRepository.getInstance().getCommonCouponList().size() == 0) {

            CommonCouponRepository.getInstance().executeRefresh(CommonCouponActivity.this, new CommonCouponRepository.OnAllFetchFinishListener() {
                @Override
                public void onAllFetchFinished(boolean isSucceed) {
                    // A screen that is closing or gone gets no adapter, tab or dialog work.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    //Adapterを再作成
                    mCommonCouponPagerAdapter = new CommonCouponPagerAdapter(getSupportFragmentManager(), CommonCouponRepository.getInstance().getCategoryList(CommonCouponActivity.this));
                    mViewPager.setAdapter(mCommonCouponPagerAdapter);

                    mCommonCouponPagerAdapter.destroyAllItem(mViewPager);
                    mCommonCouponPagerAdapter.setConnected(false);

                    mCommonCouponCategoryList = CommonCouponRepository.getInstance().getCategoryList(CommonCouponActivity.this);

                    mCommonCouponPagerAdapter.setmCommonCouponCategoryList(mCommonCouponCategoryList);
                    mCommonCouponPagerAdapter.notifyDataSetChanged();

                    // 取得したカテゴリから表示するタブのインデックスを決めてビューページャーに反映する
                    mViewPagerCurrent = getCategoryIndex(mCommonCouponCategoryList);
                    mViewPager.setCurrentItem(mViewPagerCurrent);

                    // The requested coupon is looked up only after a successful fetch, in the list
                    // that merges downloaded coupons into the common coupons.
                    if(isSucceed) {
                        showDialogFromGCM(CommonCouponRepository.getInstance().getCommonCouponListMergeDLCoupon(CommonCouponActivity.this));
                    }

                    // The last-update date and the batch flag are saved only if the activity is
                    // not finishing.
                    if (isFinishing()) {
                        return;
                    }
                    // The latest release date is stored as a JST yyyyMMddHHmmss string and the
                    // common coupon badge flag is turned off.
                    DateTime lastUpdateDate = CommonCouponRepository.getInstance().getLatestReleaseDate();
                    //共通クーポンの最後取得時刻を保存。
                    PreferencesManager.setLastCommonCouponUpdateDate(MADateTimeUtil.convertToJSTyyyyMMddHHmmss(lastUpdateDate));
                    PreferencesManager.setCommonCouponBadge(false);
                }
            });
        }

    }

    /**
     * Scans in order and returns the index of the first category whose id differs from
     * DOWNLOAD_CATEGORY_ID. For [download, A, B] the download entry is skipped and the result is
     * 1, and for [A, download] it is 0. An empty list, or one holding only the download category,
     * falls back to 0.
     */
    private int getCategoryIndex(List<CommonCouponCategory> categoryList) {
        int returnIndex = 0;
        CommonCouponCategory item;
        for (int index=0; index < categoryList.size(); index++) {
            item = categoryList.get(index);
            if (CommonCouponRepository.DOWNLOAD_CATEGORY_ID.equals(item.getId())) continue;
            returnIndex = index;
            break;
        }
        return returnIndex;
    }

    @Override
    public void onReloadContents() {
        // Looks the pager up again and attaches a fresh adapter built from the repository's
        // current categories; the tab layout is left as it was.
        super.onReloadContents();
        //Adapterを作成
        mCommonCouponPagerAdapter = new CommonCouponPagerAdapter(getSupportFragmentManager(), CommonCouponRepository.getInstance().getCategoryList(this));
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        mViewPager.setAdapter(mCommonCouponPagerAdapter);

    }

    @Override
    public void onSeeDetail(CommonCoupon commonCoupon) {
        // The event label joins type and id with an underscore; for example, couponType "2" and
        // commonCouponId "15" give "2_15".
        GoogleAnalyticsUtil.send(getApplicationContext(), "TAPPED_C_COUPON_LIST_ITEM", commonCoupon.couponType + "_" + commonCoupon.commonCouponId);
        showCouponDetailDialog(CommonCouponActivity.this, commonCoupon);
    }

    /**
     * 読み込み終わった時に通知からの起動かどうか確認。
     * @param commonCouponList
     */
    @Override
    public void onLoaded(ArrayList<CommonCoupon> commonCouponList) {
        // Each finished fragment load checks whether the requested coupon is in the loaded list.
        showDialogFromGCM(commonCouponList);
    }

    /**
     * クーポン詳細ダイアログ表示
     * 正確な時刻を取得して、その後詳細画面を作成
     * @param targetActivity 対象のActivity
     * @param entity クーポン
     */
    public void showCouponDetailDialog(final MAActivity targetActivity, final CommonCoupon entity) {
        // Dismissing the earlier dialog also fires its dismiss listener, which clears the
        // requested coupon fields.
        if (mCommonCouponDetailDialog != null) {
            mCommonCouponDetailDialog.dismiss();
        }

        // The non-cancelable progress dialog blocks input until the time fetch reports back. Both
        // callbacks dismiss it, or onDestroy does when the screen closes first.
        final ProgressDialog progressDialog = new ProgressDialog(CommonCouponActivity.this);
        progressDialog.setMessage("通信中");
        progressDialog.setCancelable(false);
        progressDialog.show();
        mProgressDialog = progressDialog;

        TrueTimeManager.getInstance().fetchTrueTime(new TrueTimeManager.TrueTimeListener() {
            /**
             * 取得成功時
             * @param dateTime
             */
            @Override
            public void onSuccess(DateTime dateTime) {
                // A closing screen shows nothing; its onDestroy dismisses the progress dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                //クーポン詳細ダイアログ表示
                showCouponDetailDialog(targetActivity, entity, dateTime);
                progressDialog.dismiss();
            }

            /**
             * 取得失敗時
             */
            @Override
            public void onFailure() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                //クーポン詳細ダイアログ表示
                showCouponDetailDialog(targetActivity, entity, null);
                DialogUtil.showNoNetworkDialog(targetActivity);
                progressDialog.dismiss();

            }
        });


    }

    /**
     * クーポン詳細ダイアログ表示
     * @param targetActivity 対象のActivity
     * @param entity クーポン
     * @param trueTime 正確な時刻
     */
    private void showCouponDetailDialog(final MAActivity targetActivity, final CommonCoupon entity, DateTime trueTime) {

        // Builds and shows the dialog and stores it in mCommonCouponDetailDialog. When the dialog
        // reports a condition change, every tab bar badge on the target activity is refreshed and
        // each registered CouponsUpdatedListener is called.
        mCommonCouponDetailDialog = new CommonCouponDetailDialog(targetActivity, entity, trueTime, new CommonCouponDetailDialog.OnCouponConditionUpdateListener() {
            @Override
            public void onUpdated() {
                targetActivity.tabBarController.refreshAllTabBarBadge();
                for (CouponsUpdatedListener listener : mCouponsUpdatedListeners) {
                    listener.onUpdated();
                }
            }
        });

        mCommonCouponDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing clears the notification target so later loads, or a recreated
                // activity (the cleared values are what get saved), do not open the same coupon
                // again. The dismiss of an earlier dialog in showCouponDetailDialog also fires it.
                mCouponIdFromPushNotification="";
                mCouponTypeFromPushNotification="";
                mExchangeIdFromPushNotification="";

            }
        });

        mCommonCouponDetailDialog.show();
    }

    /**
     * Callback for parties that need to know a coupon's condition changed through the detail
     * dialog.
     */
    public interface CouponsUpdatedListener {
        /**
         * クーポン更新されたときに実行されるリスナ
         */
        void onUpdated();
    }

    /**
     * クーポンが更新されたときのリスナを登録
     * @param couponsUpdatedListener リスナ
     */
    public void addCouponsUpdatedListener(CouponsUpdatedListener couponsUpdatedListener) {
        // The list allows duplicates: a listener added twice is called twice, and one removal
        // takes away only one entry.
        mCouponsUpdatedListeners.add(couponsUpdatedListener);
    }

    /**
     * 登録したリスナを外す
     * @param couponsUpdatedListener リスナ
     */
    public void removeCouponsUpdatedListener(CouponsUpdatedListener couponsUpdatedListener) {
        // Removes the first matching entry; removing a listener that was never added does nothing.
        mCouponsUpdatedListeners.remove(couponsUpdatedListener);
    }

    /**
     * 通知で指定された共通クーポンが一覧にあれば詳細ダイアログを表示する。
     */
    private void showDialogFromGCM(List<CommonCoupon> commonCouponList) {

        LogUtil.d("showDialogFromGCM: mCouponIdFromPushNotification: "+ mCouponIdFromPushNotification);
        LogUtil.d("showDialogFromGCM: mCouponTypeFromPushNotification: "+mCouponTypeFromPushNotification);
        LogUtil.d("showDialogFromGCM: mExchangeIdFromPushNotification: "+mExchangeIdFromPushNotification);

        // The id and the type must both be non-empty and equal to the coupon's values. The
        // exchange id is compared only when one was given: with id "15", type "2" and an empty
        // exchange id, any coupon with id 15 and type 2 matches. The loop stops at the first
        // match, so at most one dialog opens.
        if (!TextUtils.isEmpty(mCouponIdFromPushNotification)&&!TextUtils.isEmpty(mCouponTypeFromPushNotification)){
            for(CommonCoupon coupon:commonCouponList){
                if(coupon.commonCouponId.equals(mCouponIdFromPushNotification)
                        &&coupon.couponType.equals(mCouponTypeFromPushNotification)
                        &&(TextUtils.isEmpty(mExchangeIdFromPushNotification)||mExchangeIdFromPushNotification.equals(coupon.exchangeId))){
                    showCouponDetailDialog(CommonCouponActivity.this, coupon);
                    break;
                }
            }
        }

    }
}
