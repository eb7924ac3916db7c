/*
 * RecyclerView adapter that shows shops as cards whose layout comes from the AdapterTypeValue
 * resolved for the type given at construction. setShopList replaces the list and redraws
 * everything; each bound card passes taps to the OnShopSelectedListener with that row's shop.
 * bindShopCard is static so FavoriteShopCouponAdapter can fill the same card layout in a ListView.
 */
package com.lv.imanara.module.coupon.shop;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lv.imanara.core.maapi.result.entity.Shop;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 店舗カードの一覧. カードのレイアウトは AdapterTypeManager の表示タイプで決まる。
 */
class ShopCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnShopSelectedListener {
        void onShopSelected(Shop shop);
    }

    private final AdapterTypeValue mAdapterTypeValue;
    private final OnShopSelectedListener mListener;
    /**
     * Starts empty so getItemCount returns 0 before the first setShopList.
     */
    private List<Shop> mShopList = new ArrayList<>();

    ShopCardAdapter(int adapterType, OnShopSelectedListener listener) {
        mAdapterTypeValue = new AdapterTypeManager().getAdapterValue(adapterType);
        mListener = listener;
    }

    void setShopList(List<Shop> shopList) {
        // The list is held as given, not copied, and must not be null because getItemCount calls
        // size on it.
        mShopList = shopList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mAdapterTypeValue.getLayoutId(), parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used; binding
        // works only through itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Shop shop = mShopList.get(position);
        bindShopCard(holder.itemView, shop);
        // A new listener capturing this position's shop is set on every bind, so a recycled view
        // always reports the shop it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShopSelected(shop);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mShopList.size();
    }

    /**
     * 店舗カードに店舗の内容を表示する. 距離は計算済みの場合のみ、クーポン数は1件以上の場合のみ表示する。
     */
    static void bindShopCard(View card, Shop shop) {
        ((TextView) card.findViewById(R.id.shop_card_company)).setText(shop.getCompanyName());
        ((TextView) card.findViewById(R.id.shop_card_name)).setText(shop.getShopName());
        ((TextView) card.findViewById(R.id.shop_card_address)).setText(shop.getAddress());
        TextView coupon = (TextView) card.findViewById(R.id.shop_card_coupon);
        coupon.setText(shop.getCouponTitle());
        // The coupon line is hidden when the title is null or empty.
        coupon.setVisibility(TextUtils.isEmpty(shop.getCouponTitle()) ? View.GONE : View.VISIBLE);
        // A null distance shows as empty text; the coupon count line below is filled only when the
        // count is above 0, for example 3 is formatted into the count string and 0 leaves it
        // blank.
        String distance = shop.getDistanceForPresentation();
        ((TextView) card.findViewById(R.id.shop_card_distance)).setText(distance == null ? "" : distance);
        ((TextView) card.findViewById(R.id.shop_card_coupon_count)).setText(shop.getCouponCount() > 0
                ? card.getContext().getString(R.string.coupon_shop_coupon_count, shop.getCouponCount()) : "");
    }
}
