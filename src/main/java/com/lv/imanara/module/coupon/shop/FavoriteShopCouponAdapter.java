/*
 * ListView adapter that inflates the vertical-list shop card layout for each row and fills it
 * through ShopCardAdapter.bindShopCard, so rows match the RecyclerView shop cards.
 */
package com.lv.imanara.module.coupon.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lv.imanara.core.maapi.result.entity.Shop;

/**
 * お気に入り店舗の一覧 (店舗名・距離・クーポン数). 縦リスト用の店舗カードで表示する。
 */
public class FavoriteShopCouponAdapter extends ArrayAdapter<Shop> {

    private final int mLayoutId;

    public FavoriteShopCouponAdapter(Context context) {
        // Resource id 0 is passed because getView is overridden and inflates its own layout.
        super(context, 0);
        mLayoutId = new AdapterTypeManager().getAdapterValue(AdapterTypeManager.TYPE_VERTICAL_LIST).getLayoutId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as is; bindShopCard rewrites every field it shows, including
        // the coupon line's visibility, so no old content remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        ShopCardAdapter.bindShopCard(view, getItem(position));
        return view;
    }
}
