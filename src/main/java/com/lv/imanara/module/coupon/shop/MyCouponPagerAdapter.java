/*
 * Builds the My Coupon pager's pages once, in the constructor, from module settings: a shop-coupon
 * page when the limit coupon setting exists and is in use, then a common-coupon page when the
 * common coupon list setting is. mPages holds the page kinds in that order, so its size is the
 * page count, from zero to two, and a position indexes it directly.
 */
package com.lv.imanara.module.coupon.shop;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.coupon.common.CommonCouponDownloadedListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * マイクーポンのページャー. 使用する設定のモジュールごとに1ページ:
 * 店舗クーポン (limit_coupon)、ダウンロード済み共通クーポン (common_coupon_list) の順。
 */
public class MyCouponPagerAdapter extends FragmentStatePagerAdapter {

    private static final int PAGE_SHOP_COUPON = 0;
    private static final int PAGE_COMMON_COUPON = 1;

    /**
     * Filled only in the constructor, so settings that change later do not alter this adapter's
     * pages.
     */
    private final List<Integer> mPages = new ArrayList<>();

    public MyCouponPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        ModuleSettingData limitSetting = ModuleSettingManager.getInstance().getLimitCoupon();
        ModuleSettingData commonSetting = ModuleSettingManager.getInstance().getCommonCouponList();
        if (limitSetting != null && limitSetting.getUse()) {
            mPages.add(PAGE_SHOP_COUPON);
        }
        if (commonSetting != null && commonSetting.getUse()) {
            mPages.add(PAGE_COMMON_COUPON);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The stored Integer is unboxed for the comparison; for example with only the common
        // setting in use mPages is [1] and position 0 gives the common coupon list.
        if (mPages.get(position) == PAGE_SHOP_COUPON) {
            return ShopCouponDownloadedListFragment.newInstance();
        }
        return CommonCouponDownloadedListFragment.newInstance();
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
