package com.lv.imanara.module.coupon.shop;

import android.view.View;


/**
 * Click listener bound to one activity; every click is passed, with the clicked view, to
 * switchToMapView on that activity.
 */
final class CouponMainActivity$$Lambda$2 implements View.OnClickListener {
    private final CouponMainActivity activity;

    private CouponMainActivity$$Lambda$2(CouponMainActivity couponMainActivity) {
        this.activity = couponMainActivity;
    }

    private static View.OnClickListener get$Lambda(CouponMainActivity couponMainActivity) {
        return new CouponMainActivity$$Lambda$2(couponMainActivity);
    }

    /**
     * Each call returns a new listener for the given activity; nothing is cached or reused.
     */
    public static View.OnClickListener lambdaFactory$(CouponMainActivity couponMainActivity) {
        return new CouponMainActivity$$Lambda$2(couponMainActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.switchToMapView(view);
    }
}
