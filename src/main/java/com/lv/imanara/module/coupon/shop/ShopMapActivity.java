/*
 * Shows a text pane in place of a map for one shop. onCreateCalled reads the target kind from the
 * intent extra, and getTarget resolves it to a Shop held by the User singleton. The pane then
 * shows either that shop's name, address and coordinates, or a no-target message. The screen view
 * is reported to analytics on each start.
 */
package com.lv.imanara.module.coupon.shop;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.mv.tokai.R;

/**
 * 店舗の地図. Logic が PARAM_KEY_SHOW_MAP_TARGET で表示対象 (選択中の店舗 / 選択中のダウンロード済みクーポンの店舗) を渡す。
 * 地図SDKは無いので、地図面は対象の名前・住所・座標を示す面で代える。
 */
public class ShopMapActivity extends MAActivity {

    private static final String SCREEN_NAME = "店舗地図";

    /**
     * These are the only extra values getTarget accepts; any other value, or none, leaves the
     * screen without a target.
     */
    static final String SHOW_MAP_TARGET_SELECTED_SHOP = "SHOW_MAP_TARGET_SELECTED_SHOP";
    static final String SHOW_MAP_TARGET_SELECTED_DOWNLOADED_COUPON = "SHOW_MAP_TARGET_SELECTED_DOWNLOADED_COUPON";

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shop_map);
        addTabBar();
        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_shop_map"));

        TextView pane = (TextView) findViewById(R.id.shop_map_pane);
        Shop target = getTarget(getIntent().getStringExtra(Logic.PARAM_KEY_SHOW_MAP_TARGET));
        // Null here covers an absent or unrecognised extra as well as a null result from User.
        if (target == null) {
            pane.setText(R.string.coupon_map_no_target);
        } else {
            // A null address becomes an empty string so the format does not print the word null;
            // latitude and longitude go into the format string as they are.
            pane.setText(getString(R.string.coupon_map_target, target.getShopName(),
                    target.getAddress() == null ? "" : target.getAddress(), target.getLat(), target.getLon()));
        }
    }

    /** 表示対象の店舗. 対象の指定が無いか、その対象が選ばれていなければ null */
    private Shop getTarget(String showMapTarget) {
        // equals is called on the constant, so a missing extra (null) just falls through to the
        // final return null.
        if (SHOW_MAP_TARGET_SELECTED_SHOP.equals(showMapTarget)) {
            return User.getInstance().getSelectedShopEntity(getApplicationContext());
        } else if (SHOW_MAP_TARGET_SELECTED_DOWNLOADED_COUPON.equals(showMapTarget)) {
            return User.getInstance().getSelectedDownloadedCoupon(getApplicationContext());
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }
}
