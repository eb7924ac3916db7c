/*
 * Shows the active downloaded coupons stored in the local database as a two-column card grid, or a
 * placeholder panel when there are none. onAttach requires the host to implement the interaction
 * listener and, for a CommonCouponActivity or MyCouponActivity host, registers an update callback
 * that reloads the list through updateListItem; onDetach removes it again. updateListItem reads
 * and sorts the coupons through CommonCouponUtils, and runs on every onResume and after a state
 * restore. The first fully visible card position is recorded in onPause and onSaveInstanceState
 * and reapplied with scrollToPosition after each reload.
 */
package com.lv.imanara.module.coupon.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.lv.imanara.module.coupon.shop.MyCouponActivity;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

public class CommonCouponDownloadedListFragment extends Fragment {

    /**
     * Bundle key under which the scroll position is kept across recreation; it is read back in
     * both onCreateView and onViewCreated.
     */
    private static final String STATE_LIST_POSITION = "STATE_LIST_POSITION";

    /**
     * Host activity cast in onAttach; card taps are forwarded to it, and it is set to null in
     * onDetach.
     */
    private DownloadedCommonCouponListFragmentInteractionListener mDownloadedCommonCouponListFragmentInteractionListener;

    /**
     * Sorted list last loaded by updateListItem; on the first onCreateView it has not been loaded
     * yet, so the adapter starts with the field's current value.
     */
    private ArrayList<CommonCoupon> mDownloadedCommonCouponList;
    private RecyclerView mRecyclerView;
    private LinearLayout mNoCouponLayout;
    /**
     * Adapter index of the first completely visible card, 0 meaning the top.
     * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no card is
     * fully on screen, and that value is stored as is.
     */
    private int mFirstVisibleItemPosition = 0;
    private View mProgressLayout = null;
    /**
     * The update listener added to the host in onAttach, removed again in onDetach.
     */
    private CommonCouponActivity.CouponsUpdatedListener mCouponsUpdatedListener;
    /**
     * Counterpart of the field above for a MyCouponActivity host; onAttach sets at most one of the
     * two, depending on the host type.
     */
    private MyCouponActivity.CommonCouponsUpdatedListener mCommonCouponsUpdatedListener;

    public CommonCouponDownloadedListFragment() {
    }

    /**
     * The arguments bundle is empty; the fragment needs no parameters because its data comes from
     * the database.
     */
    public static CommonCouponDownloadedListFragment newInstance() {
        CommonCouponDownloadedListFragment fragment = new CommonCouponDownloadedListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_coupon_card_list, container, false);
        mProgressLayout = rootView.findViewById(R.id.progress_layout);
        mProgressLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));

        mNoCouponLayout = (LinearLayout) rootView.findViewById(R.id.no_coupon);
        mNoCouponLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        // The placeholder starts visible and stays so until updateListItem finds active coupons.
        mNoCouponLayout.setVisibility(View.VISIBLE);

        TextView noItemTips = (TextView) mNoCouponLayout.findViewById(R.id.no_coupon_title);
        noItemTips.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT));
        noItemTips.setText(LiteralManager.getInstance().getStr("label_my_common_coupon_list_non_item_tips"));

        TextView noItemDescription = (TextView) mNoCouponLayout.findViewById(R.id.no_coupon_description);
        noItemDescription.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT));
        noItemDescription.setText(LiteralManager.getInstance().getStr("label_my_common_coupon_list_non_item_description"));

        LogUtil.d("DownloadedListFragment onCreateView called savedInstanceState:" + savedInstanceState);

        hideProgressBar();
        // Restores the recorded position; it only takes effect once updateListItem or onResume
        // calls scrollToPosition.
        if (savedInstanceState != null) {
            mFirstVisibleItemPosition = savedInstanceState.getInt(STATE_LIST_POSITION);
        }

        LogUtil.d("DownloadedListFragment onCreateView mDownloadedCommonCouponList:" + mDownloadedCommonCouponList);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        mRecyclerView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        // Two-column grid. GridLayoutManager extends LinearLayoutManager, which is why the
        // LinearLayoutManager casts in onPause and onSaveInstanceState succeed.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 2));
        mRecyclerView.setAdapter(new CommonCouponListRecyclerViewAdapter(mDownloadedCommonCouponList, new CommonCouponListRecyclerViewAdapter.CouponListRecyclerViewAdapterInteractionListener() {

            @Override
            public void onSeeDetailCommonCoupon(CommonCoupon commonCoupon) {

                // Uses the listener that onAttach guarantees is set; it is cleared only in
                // onDetach.
                mDownloadedCommonCouponListFragmentInteractionListener.onSeeDetail(commonCoupon);
            }

        }, (MAActivity) getActivity()));

        rootView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));

        return rootView;
    }

    public interface DownloadedCommonCouponListFragmentInteractionListener {
        void onSeeDetail(CommonCoupon commonCoupon);
    }

    /**
     * Does nothing until onCreateView has set mRecyclerView. If the database holds active coupons,
     * it swaps in a fresh sorted list and shows the grid; otherwise it hides the grid and shows
     * the placeholder. Either way it scrolls to the recorded position, e.g. 4 = the fifth card, at
     * the start of the third row of two.
     */
    private void updateListItem() {

        if (mRecyclerView != null) {
            if (CommonCouponUtils.existsActiveCouponsInDB(getContext())) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mNoCouponLayout.setVisibility(View.GONE);

                // The field is replaced before being passed to the adapter, so the field and the
                // adapter refer to the same newly built list.
                mDownloadedCommonCouponList = getCouponsForView();

                ((CommonCouponListRecyclerViewAdapter) (mRecyclerView.getAdapter())).setCouponList(mDownloadedCommonCouponList);
                mRecyclerView.getAdapter().notifyDataSetChanged();

            } else {
                mRecyclerView.setVisibility(View.GONE);
                mNoCouponLayout.setVisibility(View.VISIBLE);
            }

            // Runs in both branches, so the recorded position is reapplied after every reload.
            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }
    }

    /**
     * Copies the active database coupons into a working list, sorts it with
     * CommonCouponUtils.sortCouponList and copies the result into a new ArrayList, so every call
     * returns a separate list.
     */
    public ArrayList<CommonCoupon> getCouponsForView() {

        List<CommonCoupon> resultCoupons = new ArrayList<>();
        List<CommonCoupon> activeCouponsInDB = CommonCouponUtils.getActiveCouponsFromDB(getContext());

        resultCoupons.addAll(activeCouponsInDB);
        ArrayList<CommonCoupon> resultCouponList = new ArrayList<>();
        resultCouponList.addAll(CommonCouponUtils.sortCouponList(resultCoupons));

        return resultCouponList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("DownloadedListFragment onSaveInstanceState called");

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            LogUtil.d("DownloadedListFragment onSaveInstanceState layoutManager not null");
            // The position taken at save time overwrites the one taken in onPause, so the most
            // recent scroll state is what goes into the bundle.
            mFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }

        outState.putInt(STATE_LIST_POSITION, mFirstVisibleItemPosition);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d("DownloadedListFragment onViewCreated called savedInstanceState:" + savedInstanceState);
        // On recreation the list is reloaded here, so the grid or the placeholder is chosen before
        // onResume runs.
        if (savedInstanceState != null) {
            LogUtil.d("DownloadedListFragment onViewCreated savedInstanceState not null");
            mFirstVisibleItemPosition = savedInstanceState.getInt(STATE_LIST_POSITION);
            updateListItem();
            hideProgressBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d("DownloadedListFragment onDestroy called");
        // Reloading on every resume shows coupon changes made to the database while this fragment
        // was not in the foreground.
        updateListItem();
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("DownloadedListFragment onPause called");

        // Records the position when the fragment leaves the foreground, so onResume can scroll
        // back to it.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            mFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }

        hideProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("DownloadedListFragment onDestroy called");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction listener; any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof DownloadedCommonCouponListFragmentInteractionListener) {
            mDownloadedCommonCouponListFragmentInteractionListener = (DownloadedCommonCouponListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }

        // The host type decides which update listener is created and registered; for a host of
        // neither type, no update callback is registered.
        if (context instanceof CommonCouponActivity) {
            mCouponsUpdatedListener = new CommonCouponActivity.CouponsUpdatedListener() {
                @Override
                public void onUpdated() {
                    updateListItem();
                }
            };
            ((CommonCouponActivity) context).addCouponsUpdatedListener(mCouponsUpdatedListener);
        } else if (context instanceof MyCouponActivity) {
            mCommonCouponsUpdatedListener = new MyCouponActivity.CommonCouponsUpdatedListener() {
                @Override
                public void onUpdated() {
                    updateListItem();
                }
            };
            ((MyCouponActivity) context).addCouponsUpdatedListener(mCommonCouponsUpdatedListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDownloadedCommonCouponListFragmentInteractionListener = null;
        // Removes the same listener instance that onAttach registered, choosing the field that
        // matches the host type.
        if (getActivity() instanceof CommonCouponActivity) {
            ((CommonCouponActivity) getActivity()).removeCouponsUpdatedListener(mCouponsUpdatedListener);
        } else if (getActivity() instanceof MyCouponActivity) {
            ((MyCouponActivity) getActivity()).removeCouponsUpdatedListener(mCommonCouponsUpdatedListener);
        }
    }

    /**
     * The null checks here and in hideProgressBar allow both to be called before onCreateView has
     * found the progress layout.
     */
    private void showProgressBar() {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }
    }
}
