/*
 * Shows a list of shop cards whose source is chosen on every onResume by the EXTRA_KEY_BENEFIT_ID
 * extra. With no id, ShopSearchExecutor searches around the current location with the current
 * search condition; with an id, the benefit API call collects distinct shop ids and a second shop
 * detail call fetches those shops. Each success and failure callback here ends in showShops, which
 * attaches distances from the current location, fills the adapter, hides the progress view and
 * shows the empty view when nothing came back. onPause stops the executor and unsubscribes both
 * API calls.
 */
package com.lv.imanara.module.coupon.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.ShopSearchExecutor;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.ShopSearchConditionUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetShopBenefitResult;
import com.lv.imanara.core.maapi.result.MaBaasApiShopDetailResult;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import rx.Observer;
import rx.Subscription;

/**
 * 店舗一覧. 特典 (EXTRA_KEY_BENEFIT_ID) を渡されたときはその特典を扱う店舗、
 * 渡されないときは現在地周辺で現在の検索条件に合う店舗を、近い順に表示する。
 */
public class ShopListActivity extends MAActivity {

    private static final String SCREEN_NAME = "店舗一覧";
    private static final String EXTRA_KEY_BENEFIT_ID = "EXTRA_KEY_BENEFIT_ID";
    /**
     * The benefit type is only written to the log.
     */
    private static final String EXTRA_KEY_BENEFIT_TYPE = "EXTRA_KEY_BENEFIT_TYPE";
    /**
     * Applies only to the nearby search; the benefit path passes no limit here.
     */
    private static final int SEARCH_LIMIT = 20;

    private ShopCardAdapter mAdapter;
    private View mEmptyView;
    private View mProgress;
    private ShopSearchExecutor mShopSearchExecutor;
    /**
     * Both subscriptions are kept so onPause can cancel calls still running.
     */
    private Subscription mBenefitSubscription;
    private Subscription mShopDetailSubscription;

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shop_list);
        addTabBar();
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_shop_list"));

        RecyclerView list = (RecyclerView) findViewById(R.id.shop_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ShopCardAdapter(AdapterTypeManager.TYPE_VERTICAL_LIST, new ShopCardAdapter.OnShopSelectedListener() {
            @Override
            public void onShopSelected(Shop shop) {
                User.getInstance().setSelectedShopEntity(ShopListActivity.this, shop);
                Intent intent = new Intent(ShopListActivity.this, ShopDetailHtmlActivity.class);
                intent.putExtra("RESPONSE", 1);
                startActivityForResult(intent, 0);
            }
        });
        list.setAdapter(mAdapter);
        mEmptyView = findViewById(R.id.shop_list_empty);
        mProgress = findViewById(R.id.shop_list_progress);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress view is shown and the empty view hidden before each load; showShops
        // reverses both.
        mProgress.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        String benefitId = getIntent().getStringExtra(EXTRA_KEY_BENEFIT_ID);
        LogUtil.d("ShopListActivity benefit:" + benefitId + " type:" + getIntent().getStringExtra(EXTRA_KEY_BENEFIT_TYPE));
        // TextUtils.isEmpty treats a missing extra (null) like an empty one, so either leads to
        // the nearby search.
        if (TextUtils.isEmpty(benefitId)) {
            searchNearShops();
        } else {
            fetchBenefitShops(benefitId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mShopSearchExecutor != null) {
            mShopSearchExecutor.stop();
        }
        if (mBenefitSubscription != null) {
            mBenefitSubscription.unsubscribe();
        }
        if (mShopDetailSubscription != null) {
            mShopDetailSubscription.unsubscribe();
        }
    }

    private void searchNearShops() {
        ModuleSettingData setting = ModuleSettingManager.getInstance().getShopCouponSearchSetting();
        // With no module setting the span is 0; it is scaled by 1000 and truncated to int as in
        // CouponMainActivity.
        double span = setting == null ? 0 : setting.getDouble("shop_search_map_default_span_longtitude");
        mShopSearchExecutor = new ShopSearchExecutor(this);
        mShopSearchExecutor.fetch(User.getInstance().getCurrentLocation(), (int) (span * 1000),
                ShopSearchConditionUtil.getCurrentShopSearchCondition(), SEARCH_LIMIT, 0, null, null,
                System.currentTimeMillis(), new ShopSearchExecutor.SearchShopListFetcherListener() {
                    @Override
                    public void onFetched(List<Shop> shopEntities, long requestId) {
                        // The request id is not compared here, so each result this listener
                        // receives is shown.
                        showShops(shopEntities);
                    }
                });
    }

    /** 特典を扱う店舗の ID を集め、その店舗の詳細を取得する. */
    private void fetchBenefitShops(String benefitId) {
        // The result arrives through the Observer; the returned Subscription is kept for onPause.
        mBenefitSubscription = MaBaasApiUtil.execGetShopBenefit(null, null, 0, 0, benefitId, getWindowId(), getUserAgent(),
                new Observer<MaBaasApiGetShopBenefitResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the failure is reported with a null result and an empty list is
                        // shown.
                        MaBaasApiUtil.checkApiFailure(null, ShopListActivity.this, null);
                        showShops(null);
                    }

                    @Override
                    public void onNext(MaBaasApiGetShopBenefitResult result) {
                        // A null result or any stat other than "ok" is reported as a failure and
                        // shown as an empty list.
                        if (result == null || !"ok".equals(result.stat)) {
                            MaBaasApiUtil.checkApiFailure(result, ShopListActivity.this, null);
                            showShops(null);
                            return;
                        }
                        List<String> shopIds = new ArrayList<>();
                        if (result.benefitDataList != null) {
                            for (BenefitData benefit : result.benefitDataList) {
                                // Null and repeated shop ids are dropped while first-seen order is
                                // kept; for example ids A, null, A, B give [A, B].
                                if (benefit.shopId != null && !shopIds.contains(benefit.shopId)) {
                                    shopIds.add(benefit.shopId);
                                }
                            }
                        }
                        // With no ids the detail call is skipped and the empty list is shown
                        // directly.
                        if (shopIds.isEmpty()) {
                            showShops(new ArrayList<Shop>());
                        } else {
                            fetchShopDetails(shopIds);
                        }
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        // Returns the RetrofitError unchanged as the error to report.
                        return cause;
                    }
                });
    }

    private void fetchShopDetails(List<String> shopIds) {
        mShopDetailSubscription = MaBaasApiUtil.execShopDetail(shopIds, getWindowId(), getUserAgent(),
                new Observer<MaBaasApiShopDetailResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        MaBaasApiUtil.checkApiFailure(null, ShopListActivity.this, null);
                        showShops(null);
                    }

                    @Override
                    public void onNext(MaBaasApiShopDetailResult result) {
                        if (result == null || !"ok".equals(result.stat)) {
                            MaBaasApiUtil.checkApiFailure(result, ShopListActivity.this, null);
                            showShops(null);
                        } else {
                            // A null shop list here is shown as empty by showShops.
                            showShops(result.getShopList());
                        }
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                });
    }

    /** 現在地からの距離を付けて表示する. null (取得失敗) と0件は「店舗が見つかりません」。 */
    private void showShops(List<Shop> shopEntities) {
        // Distances use the location at display time, not at request time.
        LVLocation current = User.getInstance().getCurrentLocation();
        List<Shop> shops = new ArrayList<>();
        if (shopEntities != null) {
            for (Shop shop : shopEntities) {
                shop.calculateDistance(current.getLatToDouble(), current.getLonToDouble());
                shops.add(shop);
            }
        }
        // Replaces the adapter's list with the new one on every call.
        mAdapter.setShopList(shops);
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(shops.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
