/*
 * Drives the HTML top page: the header is shown or hidden from the "top" module setting, and
 * native state is pushed to the page with executeJavaScriptFunction. Badge updates send one map of
 * badge values, location fixes start a NearestShopFetcher whose shop is sent as "nearest_shop",
 * point results go out as "point_card", and finished page loads send the card flag under HAS_CARD.
 * The fetcher field is shared by onLocationFound, which replaces it, and onPause, which stops it.
 */
package com.lv.imanara.module.basic;

import android.location.Location;
import android.os.Bundle;
import android.webkit.WebView;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.logic.NearestShopFetcher;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.coupon.common.CommonCouponUtils;
import com.mv.tokai.util.TokenUtil;

import java.util.HashMap;
import java.util.Map;

public class TopActivity extends MACommonResourceHtmlActivity {
    /**
     * Google Analytics screen name
     */
    private static final String SCREEN_NAME = "トップ画面";

    private NearestShopFetcher mNearestShopFetcher;

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        super.onCreateCalled(savedInstanceState);

        setToolbarTitle(getStr("header_top"));

        ModuleSettingData topSetting = null;

        // Reads the "top" module setting; its show_header boolean decides whether the toolbar is
        // shown.
        topSetting = ModuleSettingManager.getInstance().getModuleSetting("top");

        LogUtil.d("TopActivity onCreateCalled show_header:" + topSetting.getBoolean("show_header"));

        setToolbarVisible(topSetting.getBoolean("show_header"));
    }


    @Override
    protected void onAddingKeywords() {
    }

    @Override
    public void onBadgeUpdated() {
        super.onBadgeUpdated();
        // All badges go to the page in one call, as a map of seven entries keyed by page item,
        // each wrapping its value under "badge": counts for lastpos, news and favorite_shop, flags
        // for benefits, common_coupon, push_box and mycoupon.
        Map<String,Object> keyValueMap = new HashMap<String,Object>();
        /*
         * 直近の店舗の周りにあるクーポン
         */
        LogUtil.i("最終地点の周りにあるクーポン");

        Map<String,Integer> lastPosBadge = new HashMap<String,Integer>();
        lastPosBadge.put("badge", PreferencesManager.getLastPosBadgeNum());
        keyValueMap.put("lastpos", lastPosBadge);
        /*
         * 新着ニュース
         */
        LogUtil.i("新着ニュース");
        Map<String,Integer> newsBadge = new HashMap<String,Integer>();
        newsBadge.put("badge", PreferencesManager.getNewsBadgeNum());
        keyValueMap.put("news", newsBadge);

        /*
         * お気に入り店舗
         */
        LogUtil.i("お気に入りが発行しているクーポン枚数");
        Map<String,Integer> favoriteShopBadge = new HashMap<String,Integer>();
        favoriteShopBadge.put("badge", PreferencesManager.getFavoriteCount());
        keyValueMap.put("favorite_shop", favoriteShopBadge);
        /*
         * Benefit
         */
        Map<String,Boolean> benefitsBadge = new HashMap<String,Boolean>();
        benefitsBadge.put("badge", PreferencesManager.getNewlyBenefitsFlag());
        keyValueMap.put("benefits", benefitsBadge);

        Map<String,Boolean> commonCouponBadge = new HashMap<String,Boolean>();

        commonCouponBadge.put("badge", PreferencesManager.isCommonCouponBadge());
        keyValueMap.put("common_coupon", commonCouponBadge);
        /*
         * 配信ボックス
         */
        Map<String,Boolean> pushBoxBadge = new HashMap<String,Boolean>();

        pushBoxBadge.put("badge", PreferencesManager.getNewlyPushHistoryFlag());
        keyValueMap.put("push_box", pushBoxBadge);

        /*
         * マイクーポン
         */
        Map<String,Boolean> myCouponBadge = new HashMap<String,Boolean>();
        // The my-coupon badge is on when the user has a downloaded coupon or the database holds an
        // unused common coupon; the database check runs only when the first is false.
        myCouponBadge.put("badge", User.getInstance().isDLCoupon() || CommonCouponUtils.existsUnusedCouponsInDB(this));
        keyValueMap.put("mycoupon", myCouponBadge);
        executeJavaScriptFunction(keyValueMap);

    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the keyword each time the screen returns to the front.
        clearKeyWord();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null until the first location fix arrives in onLocationFound.
        if (mNearestShopFetcher != null) {
            mNearestShopFetcher.stop();
        }
    }


    @Override
    public void onLocationFound(Location location) {
        super.onLocationFound(location);

        // A new fetcher is created for every location fix. The previous one is stopped first, so
        // onPause only has the latest one to stop.
        if (mNearestShopFetcher != null) {
            mNearestShopFetcher.stop();
        }
        mNearestShopFetcher = new NearestShopFetcher(this);
        mNearestShopFetcher.setNearestShopFetcherListener(new NearestShopFetcher.NearestShopFetcherListener() {
            @Override
            public void onFetched(Shop shop) {
                // A null shop means nothing is sent and the stored nearest shop is left as it was.
                if(shop != null) {
                    // Distance is computed from the location stored on User, not from the fix
                    // passed to fetch, and the shop with its distance is saved on User before
                    // being sent as "nearest_shop".
                    double lat = User.getInstance().getCurrentLocation().getLatToDouble();
                    double lon = User.getInstance().getCurrentLocation().getLonToDouble();

                    shop.calculateDistance(lat, lon);

                    User.getInstance().setNearestShopEntity(getApplicationContext(), shop);

                    executeJavaScriptFunction("nearest_shop", shop.toMap());
                    
                    LogUtil.i("最寄り店舗："+shop.getAddress());
                }
            }
        });
        mNearestShopFetcher.fetch(location);
    }
    
    @Override
    public void onCurrentPointFetched(MaBaasApiGetPointHistoryTotalResult result) {
        // A null result sends nothing to the page.
        if (result != null) {
            HashMap<String, Object> pointMap = new HashMap<String, Object>();
            // current_point is always sent; the two expiration entries are added only when
            // pointNewestExpiration is present, so the page must handle their absence.
            pointMap.put("current_point", result.pointBarance);

            if (result.pointNewestExpiration != null) {
                pointMap.put("point_newest_expiration_count", result.pointNewestExpiration.pointCount);
                // The expiration date arrives as a JST yyyyMMddHHmmss string, is parsed, then
                // re-formatted for display.
                pointMap.put("point_newest_expiration_date", MADateTimeUtil.convertToJSTPresentationDateString(
                        MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(result.pointNewestExpiration.pointExpirationDate)));
            }
            executeJavaScriptFunction("point_card", pointMap);
        }
    }


    /**
     * Basicページ読み込み完了時に呼び出される
     */
    @Override
    public void onWebViewLoadFinished(WebView view, String url) {
        super.onWebViewLoadFinished(view, url);

        // Sent on each finished load, so every reload gets the current card state.
        executeJavaScriptFunction(HAS_CARD, TokenUtil.hasCard());
    }
}
