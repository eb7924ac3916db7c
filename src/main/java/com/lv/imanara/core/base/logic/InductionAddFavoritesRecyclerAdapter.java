/*
 * Binds nearby shops to list rows that show the company name and distance, and reports the
 * position of a tapped row through ShopSelectCallback. Each bind builds an
 * InductionAddFavoritesData from the Shop, blanks the distance and hides its icon when the Shop
 * has no distance to show, and sets it on the row binding.
 */
package com.lv.imanara.core.base.logic;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lv.imanara.core.maapi.result.entity.Shop;
import com.dortalor.databinding.NearestShopItemBinding;
import com.mv.tokai.R;

import java.util.List;

// Adapter
public class InductionAddFavoritesRecyclerAdapter extends RecyclerView.Adapter<InductionAddFavoritesRecyclerAdapter.ViewHolder> {

    // コールバック
    private ShopSelectCallback mCallback;

    // 表示する店舗の一覧（現在地から近い順）
    private List<Shop> mShopList;

    // Adapter構成
    public InductionAddFavoritesRecyclerAdapter(List<Shop> shopList, InductionAddFavoritesRecyclerAdapter.ShopSelectCallback callback) {
        // The list is kept as given, so its order is the row order and the order of positions
        // passed to the callback.
        this.mShopList = shopList;
        this.mCallback = callback;
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are simply positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return mShopList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_shop_item, parent, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

            // ポジションに対応する店舗を取得
            Shop shopEntity = mShopList.get(position);

            InductionAddFavoritesData inductionAddFavoritesData = new InductionAddFavoritesData(shopEntity.getCompanyName(), shopEntity.getDistanceForPresentation());

            // holderに店舗情報をバインド
            if (shopEntity != null) {
                // 距離を表示するか否か
                if (shopEntity.getDistanceForPresentation() != null){
                    // VISIBLE is set explicitly because holders are reused and may come back with
                    // the icon hidden.
                    holder.mBinding.distanceIcon.setVisibility(View.VISIBLE);
                }
                else{
                    // A null distance becomes an empty string so no distance text shows, and GONE
                    // also removes the icon's space from the layout.
                    inductionAddFavoritesData.setShopDistance("");
                    holder.mBinding.distanceIcon.setVisibility(View.GONE);
                }
                // holderへ店舗情報をセット
                holder.mBinding.setVariable(1, inductionAddFavoritesData);

                // holderにタッチ時のイベントを設定
                holder.mBinding.nearestShopLayout.setOnClickListener(
                        new View.OnClickListener() {

                            // position is captured when the row is bound, so it matches the list
                            // index only while the list stays unchanged.
                            @Override
                            public void onClick(View v) {
                                //店舗選択
                                mCallback.onSelected(position);
                            }
                        }
                );
            }

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private NearestShopItemBinding mBinding;

        public ViewHolder(View v) {
        super(v);
            // The binding is created once per holder and reused on every bind.
            mBinding = DataBindingUtil.bind(v);
        }

        public ViewDataBinding getBinding() {
            return mBinding;
        }
    }

    public interface ShopSelectCallback {
        void onSelected(int position);
    }
}
