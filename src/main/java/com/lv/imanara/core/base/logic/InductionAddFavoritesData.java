/*
 * Holds one shop row's name and distance text for data binding. The name is fixed and only the
 * distance can change.
 */
package com.lv.imanara.core.base.logic;

import android.databinding.BaseObservable;

/**
 * お気に入り登録誘導ダイアログの店舗 1 行分 (nearest_shop_item にバインドする)
 */
public class InductionAddFavoritesData extends BaseObservable {

    private final String mShopName;
    private String mShopDistance;

    public InductionAddFavoritesData(String shopName, String shopDistance) {
        mShopName = shopName;
        mShopDistance = shopDistance;
    }

    public String getShopName() {
        return mShopName;
    }

    public String getShopDistance() {
        return mShopDistance;
    }

    public void setShopDistance(String shopDistance) {
        mShopDistance = shopDistance;
        // notifyChange refreshes every bound property of this object, not only the distance,
        // whenever a new distance is set.
        notifyChange();
    }
}
