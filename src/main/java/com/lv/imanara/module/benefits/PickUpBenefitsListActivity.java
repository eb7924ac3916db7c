/*
 * Shows a list of benefits narrowed down by intent extras, either shop benefits or app benefits.
 * onCreateCalled reads the extras, chooses a BenefitCategory and gives an empty mBenefitDataList
 * to the RecyclerView adapter. onResume then calls one of two API methods, depending on that
 * category, and prepares the result through BenefitRepositoryImpl. It drops dummy and duplicate
 * entries, refills the same list instance in place and notifies the adapter. onStop unsubscribes
 * whichever fetch subscription has been assigned.
 */
package com.lv.imanara.module.benefits;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetShopBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiGetUserIndividualBenefitResult;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * 指定された特典の一覧を表示する画面
 *
 */
public class PickUpBenefitsListActivity extends MAActivity {

    /**
     * 店舗ID
     */
    public static final String EXTRA_KEY_SHOP_ID = "shopID";
    /**
     * 特典ID
     */
    public static final String EXTRA_KEY_BENEFIT_ID = "benefitID";
    /**
     * 特典タイプ
     */
    public static final String EXTRA_KEY_BENEFIT_TYPE = "benefitType";
    /**
     * アプリ特典・店舗特典別フラグ
     */
    public static final String EXTRA_KEY_IS_SHOP_BENEFIT = "isShopBenefit";
    /**
     * Screen name sent to analytics in onStart together with the "pickup_benefits_list" key.
     */
    private static final String SCREEN_NAME = "汎用コンテンツ絞り込み一覧";
    private BenefitCategory mBenefitCategory;
    /**
     * True only when the benefit type extra is exactly "2"; in the app-benefit fetch it decides
     * which query argument carries mBenefitID.
     */
    private boolean mIsIndividualBenefit = false;
    /**
     * Set only when the extra is the string "true"; any other value, or no extra at all, leaves it
     * false.
     */
    private boolean mIsShopBenefit = false;
    BenefitsListRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Created once in onCreateCalled and handed to the adapter; fetch callbacks clear and refill
     * this same object instead of replacing it, so the adapter keeps seeing the current data.
     */
    ArrayList<BenefitData> mBenefitDataList;
    /**
     * Each onResume assigns just one of these two subscriptions, chosen by the category; onStop
     * unsubscribes whichever is non-null.
     */
    Subscription mPickUpAppBenefitsSubscription;
    Subscription mPickUpShopBenefitsSubscription;

    private String mShopID;
    private String mBenefitID;

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pick_up_benefits_list);

        addTabBar();

        setToolbarTitleTextColor();
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("benefits_list_title"));

        Intent intent = getIntent();
        if(intent != null) {
            mShopID = intent.getStringExtra(EXTRA_KEY_SHOP_ID);
            mBenefitID = intent.getStringExtra(EXTRA_KEY_BENEFIT_ID);
            // Calling equals on the literal keeps a missing extra from throwing: "2" gives true,
            // while "1" or null gives false.
            mIsIndividualBenefit = ("2").equals(intent.getStringExtra(EXTRA_KEY_BENEFIT_TYPE));
            mIsShopBenefit = "true".equals(intent.getStringExtra(EXTRA_KEY_IS_SHOP_BENEFIT));
        }

        mBenefitDataList = new ArrayList<>();

        // A non-empty shop ID selects the shop category even without the shop flag; for example,
        // shopID "123" with isShopBenefit absent still shows shop benefits.
        if(mIsShopBenefit || !TextUtils.isEmpty(mShopID)) {
            mBenefitCategory = new BenefitCategory(BenefitRepositoryImpl.CATEGORY_ID_SHOP_BENEFIT, getStr("shop_benefits_list_tab_text"), 2);
        } else {
            mBenefitCategory = new BenefitCategory(BenefitRepositoryImpl.CATEGORY_ID_APP_BENEFIT, getStr("app_benefits_list_tab_text"), 0);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // Only detail taps do anything here: they are passed on to BenefitsUtil.seeDetail with the
        // tapped image view.
        final BenefitsListFragment.OnListFragmentInteractionListener listener = new BenefitsListFragment.OnListFragmentInteractionListener() {
            @Override
            public void onSeeDetail(BenefitData benefitData, ImageView imageView) {
                BenefitsUtil.seeDetail(PickUpBenefitsListActivity.this, benefitData, imageView);
            }

            @Override
            public void onSearchShopAndAddToFavoriteButtonClick() {

            }

            @Override
            public void onFetchAllButtonClick() {

            }
        };
        mRecyclerViewAdapter = new BenefitsListRecyclerViewAdapter(mBenefitCategory, mBenefitDataList, listener, false);
        recyclerView.setAdapter(mRecyclerViewAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so the screen is reported each time it becomes visible again.
        GoogleAnalyticsUtil.sendIfNeededCustomScreen(getApplicationContext(), SCREEN_NAME, "pickup_benefits_list");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs every time the activity returns to the foreground, so the fetch repeats;
        // because the list is cleared before each refill, repeated fetches do not pile up entries.
        if(mBenefitCategory.isShopBenefitCategory()) {
            // The shop fetch passes both mShopID and mBenefitID; the result arrives on the
            // observer below.
            mPickUpShopBenefitsSubscription = MaBaasApiUtil.execGetShopBenefit(mShopID, null, 0, 0, mBenefitID,
                    getWindowId(), getUserAgent(),
                    new Observer<MaBaasApiGetShopBenefitResult>() {
                        @Override
                        public void onCompleted() {
                            Log.d(this.getClass().getPackage().getName(), "onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(this.getClass().getPackage().getName(), "Error : " + e.toString());
                            // A stream error carries no result object, so null is passed and the
                            // failure handling is left to checkApiFailure.
                            MaBaasApiUtil.checkApiFailure(null, PickUpBenefitsListActivity.this, null);
                        }

                        @Override
                        public void onNext(MaBaasApiGetShopBenefitResult result) {
                            Log.d(this.getClass().getPackage().getName(), "onNext");
                            // Only a non-null result with stat "ok" is shown; anything else,
                            // including a null result, goes to checkApiFailure.
                            if(result != null && "ok".equals(result.stat)) {
                                LogUtil.d("fetchAll app benefitDataList:" + result.benefitDataList);
                                // The shop branch passes the flags false, true to
                                // prepareBenefitDataList, while the app branch passes true, false.
                                List<BenefitData> prepared = BenefitRepositoryImpl.getInstance(PickUpBenefitsListActivity.this).prepareBenefitDataList(result.benefitDataList, PickUpBenefitsListActivity.this, false, true);
                                LogUtil.d("fetchAll app prepared:" + prepared);
                                // If preparation returns null, the list and adapter are left
                                // untouched, so whatever was shown before stays visible.
                                if(prepared != null) {
                                    LogUtil.d("fetchAll app prepared:is not null");
                                    mBenefitDataList.clear();
                                    // With two or more items, dummy IDs are removed and the first
                                    // entry for each benefitId:benefitType key is kept. For
                                    // example, [A:1, A:1, A:2, dummy] becomes [A:1, A:2].
                                    // Observable.from runs synchronously, so toBlocking().single()
                                    // returns the one collected list right away.
                                    if (prepared.size() > 1) {
                                        // ダミー特典を除き、ID・タイプが重複する特典をまとめる
                                        mBenefitDataList.addAll(Observable.from(prepared)
                                                .filter(benefitData -> !BenefitRepositoryImpl.BENEFIT_ID_DUMMY_APP_BENEFIT.equals(benefitData.benefitId)
                                                        && !BenefitRepositoryImpl.BENEFIT_ID_DUMMY_SHOP_BENEFIT.equals(benefitData.benefitId))
                                                .distinct(benefitData -> (benefitData.benefitId + ":" + benefitData.benefitType))
                                                .toList()
                                                .toBlocking()
                                                .single());
                                    } else {
                                        // A list of zero or one item is copied as it is, without
                                        // the dummy filter.
                                        mBenefitDataList.addAll(prepared);
                                    }
                                    // Must follow the refill, or the RecyclerView would keep
                                    // drawing rows for the old contents.
                                    mRecyclerViewAdapter.notifyDataSetChanged();
                                }
                            } else {
                                MaBaasApiUtil.checkApiFailure(result, PickUpBenefitsListActivity.this, null);
                            }
                        }
                    }, error -> {
                        // Error-mapping function for the shop fetch; it logs and returns the same
                        // Throwable unchanged.
                        LogUtil.d("handleError");
                        return error;
                    });
        } else {
            // mBenefitID goes into one of two argument slots. When the type extra is "2" it is
            // sent in the later slot with the earlier one null; otherwise it is sent in the
            // earlier slot with the later one null.
            mPickUpAppBenefitsSubscription = MaBaasApiUtil.execGetUserIndividualBenefit(null, 1, 0,
                    mIsIndividualBenefit ? null : mBenefitID,
                    mIsIndividualBenefit ? mBenefitID : null,
                    null, null, getWindowId(), getUserAgent(),
                new Observer<MaBaasApiGetUserIndividualBenefitResult>() {
                    @Override
                    public void onCompleted() {
                        Log.d(this.getClass().getPackage().getName(), "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(this.getClass().getPackage().getName(), "Error : " + e.toString());
                        MaBaasApiUtil.checkApiFailure(null, PickUpBenefitsListActivity.this, null);
                    }

                    @Override
                    public void onNext(MaBaasApiGetUserIndividualBenefitResult result) {
                        Log.d(this.getClass().getPackage().getName(), "onNext");
                        if(result != null && "ok".equals(result.stat)) {
                            LogUtil.d("fetchAll app benefitDataList:" + result.benefitDataList);
                            // The prepared list then goes through the same null check, dummy
                            // filter and dedupe as the shop branch.
                            List<BenefitData> prepared = BenefitRepositoryImpl.getInstance(PickUpBenefitsListActivity.this).prepareBenefitDataList(result.benefitDataList, PickUpBenefitsListActivity.this, true, false);
                            LogUtil.d("fetchAll app prepared:" + prepared);
                            if(prepared != null) {
                                LogUtil.d("fetchAll app prepared:is not null");
                                mBenefitDataList.clear();
                                // Same rule as the shop branch: two or more items are filtered and
                                // deduplicated on benefitId:benefitType, while a single item is
                                // added as is.
                                if(prepared.size() > 1) {
                                    // ダミー特典を除き、ID・タイプが重複する特典をまとめる
                                    mBenefitDataList.addAll(Observable.from(prepared)
                                            .filter(benefitData -> !BenefitRepositoryImpl.BENEFIT_ID_DUMMY_APP_BENEFIT.equals(benefitData.benefitId)
                                                    && !BenefitRepositoryImpl.BENEFIT_ID_DUMMY_SHOP_BENEFIT.equals(benefitData.benefitId))
                                            .distinct(benefitData -> (benefitData.benefitId + ":" + benefitData.benefitType))
                                            .toList()
                                            .toBlocking()
                                            .single());
                                } else {
                                    mBenefitDataList.addAll(prepared);
                                }

                                // Refreshes the rows only after the list has been fully rebuilt.
                                mRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        } else {
                            MaBaasApiUtil.checkApiFailure(result, PickUpBenefitsListActivity.this, null);
                        }
                    }
                }, error -> {
                    // Passes the error through unchanged after logging, just like the shop branch.
                    LogUtil.d("handleError");
                    return error;
                });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unsubscribing once the screen is no longer visible stops late results from touching the
        // list and adapter; the next onResume starts a new fetch.
        if(mPickUpAppBenefitsSubscription != null) mPickUpAppBenefitsSubscription.unsubscribe();
        if(mPickUpShopBenefitsSubscription != null) mPickUpShopBenefitsSubscription.unsubscribe();
    }
}
