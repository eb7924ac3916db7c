/*
 * Shows the user's downloaded shop coupons as a ListView of shop cards. The host must implement
 * CouponListFragmentInteractionListener, which onAttach enforces, and taps pass the tapped item to
 * its onSeeDetail. onCreateView builds the adapter, and each onResume reloads the stored list from
 * User and shows the empty view when there is none, so the list reflects downloads made since the
 * last visit.
 */
package com.lv.imanara.module.coupon.shop;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;

import com.mv.tokai.R;

import java.util.List;

/**
 * ダウンロードした店舗クーポンの一覧 (マイクーポン). 表示のたびに保存済みのクーポンを読み直す。
 * タップしたクーポンはホストの onSeeDetail に渡す。
 */
public class ShopCouponDownloadedListFragment extends Fragment {

    public interface CouponListFragmentInteractionListener {
        void onSeeDetail(Shop entity);
    }

    private CouponListFragmentInteractionListener mListener;
    private FavoriteShopCouponAdapter mAdapter;
    private View mEmptyView;

    public static ShopCouponDownloadedListFragment newInstance() {
        return new ShopCouponDownloadedListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CouponListFragmentInteractionListener) {
            mListener = (CouponListFragmentInteractionListener) context;
        } else {
            // Fails at attach time when the host does not implement the callback, rather than at
            // the first tap.
            throw new RuntimeException(context.toString() + " must implement CouponListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the null check in the click handler then ignores taps.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_coupon_downloaded_list, container, false);
        mEmptyView = rootView.findViewById(R.id.shop_coupon_empty);
        ListView listView = (ListView) rootView.findViewById(R.id.shop_coupon_list);
        // Created here and used in onResume, which relies on onCreateView running before onResume.
        mAdapter = new FavoriteShopCouponAdapter(getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onSeeDetail(mAdapter.getItem(position));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The returned list must not be null, since size is called on it directly.
        List<Shop> coupons = User.getInstance().getDownloadedShopCouponList(getContext());
        LogUtil.d("ShopCouponDownloadedListFragment onResume:" + coupons.size());
        // Clearing before adding replaces the contents, so repeated resumes do not duplicate rows.
        mAdapter.clear();
        mAdapter.addAll(coupons);
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
