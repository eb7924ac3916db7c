/*
 * Shows the coupons of one CommonCouponCategory as a two-column card grid, or a placeholder panel
 * when the category has none. The category and a connected flag come from newInstance's arguments
 * and are kept in the saved state across recreation. Each display re-reads
 * CommonCouponRepository.getListByCategory through updateListItem, which runs when the view is
 * created, on restore, on every onResume and whenever a CommonCouponActivity or MyCouponActivity
 * host reports an update through the listener registered in onAttach. The connected flag decides
 * whether onResume shows the progress layout; onPause hides it again, records the scroll position
 * and unsubscribes mCouponListSubscription when it is set.
 */
package com.lv.imanara.module.coupon.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import rx.Subscription;

public class CommonCouponListFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read in onCreateView on first creation.
     */
    private static final String ARG_COMMON_COUPON_CATEGORY = "benefit_category";
    private static final String ARG_COMMON_COUPON_CONNECT = "common_connect";

    /**
     * Saved-state keys, separate from the argument keys above; onCreateView prefers these when a
     * saved state exists.
     */
    private static final String STATE_COMMON_COUPON_CATEGORY = "STATE_BENEFIT_CATEGORY";
    private static final String STATE_COMMON_COUPON_CONNECT = "STATE_BENEFIT_CONNECT";
    private static final String STATE_LIST_POSITION = "STATE_LIST_POSITION";
    private static final String STATE_COMMON_COUPON_LIST = "STATE_COMMON_COUPON_LIST";
    private static final String STATE_RECYCLER_CURRENT = "STATE_RECYCLER_CURRENT";
    /**
     * Taken from the arguments or the saved state in onCreateView; onResume shows the progress
     * layout only while it is true.
     */
    private boolean connected;

    private CommonCouponListFragmentInteractionListener mCommonCouponListFragmentInteractionListener;

    private CommonCouponCategory mCommonCouponCategory;

    private RecyclerView mRecyclerView;
    private LinearLayout mNoCouponLayout;
    private int mFirstVisibleItemPosition = 0;
    private View mProgressLayout = null;
    /**
     * Package-visible; onPause unsubscribes it when it is set, and onDestroy clears the reference.
     */
    Subscription mCouponListSubscription;
    /**
     * The update listener added to the host in onAttach, removed again in onDetach.
     */
    private CommonCouponActivity.CouponsUpdatedListener mCouponsUpdatedListener;
    /**
     * Counterpart of the field above for a MyCouponActivity host; onAttach sets at most one of the
     * two.
     */
    private MyCouponActivity.CommonCouponsUpdatedListener mCommonCouponsUpdatedListener;

    public CommonCouponListFragment() {
    }

    /**
     * postion is only logged. The category must not be null because getName is called on it, and
     * it is stored as a Parcelable together with the connected flag.
     */
    public static CommonCouponListFragment newInstance(int postion, @NonNull CommonCouponCategory commonCouponCategory, boolean connected) {
        LogUtil.e("CommonCouponListFragment newInstance:" + postion + ":" + commonCouponCategory.getName());
        CommonCouponListFragment fragment = new CommonCouponListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_COMMON_COUPON_CATEGORY, commonCouponCategory);
        args.putBoolean(ARG_COMMON_COUPON_CONNECT, connected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtil.e("CommonCouponListFragment onCreateView:" + savedInstanceState);
        // Reads the flag from the arguments first; the branch below then sets it again from the
        // arguments or from the saved state.
        connected = getArguments().getBoolean(ARG_COMMON_COUPON_CONNECT);
        // First creation takes the category and flag from the arguments. After recreation the
        // saved values win, so a fragment created with connected = true and saved with false comes
        // back with false.
        if (savedInstanceState == null) {
            mCommonCouponCategory = getArguments().getParcelable(ARG_COMMON_COUPON_CATEGORY);
            connected = getArguments().getBoolean(ARG_COMMON_COUPON_CONNECT);
        } else {
            mCommonCouponCategory = savedInstanceState.getParcelable(STATE_COMMON_COUPON_CATEGORY);
            connected = savedInstanceState.getBoolean(STATE_COMMON_COUPON_CONNECT);
        }
        // Initial contents for the adapter; updateListItem below reads the repository again and
        // decides between the grid and the placeholder.
        ArrayList<CommonCoupon> commonCouponList = CommonCouponRepository.getInstance().getListByCategory(getContext(), mCommonCouponCategory);

        View rootView = inflater.inflate(R.layout.fragment_coupon_card_list, container, false);
        mProgressLayout = rootView.findViewById(R.id.progress_layout);
        mProgressLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));

        mNoCouponLayout = (LinearLayout) rootView.findViewById(R.id.no_coupon);
        mNoCouponLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        mNoCouponLayout.setVisibility(View.VISIBLE);

        TextView noItemTips = (TextView) mNoCouponLayout.findViewById(R.id.no_coupon_title);
        noItemTips.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT));
        noItemTips.setText(LiteralManager.getInstance().getStr("label_common_coupon_list_non_item_tips"));

        TextView noItemDescription = (TextView) mNoCouponLayout.findViewById(R.id.no_coupon_description);
        noItemDescription.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT));
        noItemDescription.setText(LiteralManager.getInstance().getStr("label_common_coupon_list_non_item_description"));

        LogUtil.d("CommonCouponListFragment onCreateView called savedInstanceState:" + savedInstanceState);

        if (savedInstanceState != null) {
            mFirstVisibleItemPosition = savedInstanceState.getInt(STATE_LIST_POSITION);
        }

        hideProgressBar();
        LogUtil.d("CommonCouponListFragment onCreateView mCommonCouponList:" + commonCouponList);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        mRecyclerView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        // Two-column grid; GridLayoutManager extends LinearLayoutManager, which is why the later
        // LinearLayoutManager casts succeed.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 2));
        mRecyclerView.setAdapter(new CommonCouponListRecyclerViewAdapter(commonCouponList, new CommonCouponListRecyclerViewAdapter.CouponListRecyclerViewAdapterInteractionListener() {
            @Override
            public void onSeeDetailCommonCoupon(CommonCoupon commonCoupon) {

                // The listener is null after onDetach or onDestroy, so taps arriving then are
                // ignored.
                if (mCommonCouponListFragmentInteractionListener != null) {
                    mCommonCouponListFragmentInteractionListener.onSeeDetail(commonCoupon);
                }
            }
        }, (MAActivity) getActivity()));
        // Runs after the adapter is set, because updateListItem casts and updates mRecyclerView's
        // adapter.
        updateListItem();

        rootView.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));

        return rootView;
    }

    public interface CommonCouponListFragmentInteractionListener {
        void onSeeDetail(CommonCoupon commonCoupon);
        /**
         * Part of the contract that a host must implement to attach, alongside onSeeDetail.
         */
        void onLoaded(ArrayList<CommonCoupon> commonCouponList);
    }

    /**
     * Does nothing until onCreateView has set mRecyclerView. A null or empty repository result
     * shows the placeholder; one or more coupons, e.g. 3, are handed to the adapter and fill two
     * rows of the two-column grid. Either way it ends by scrolling to the recorded position.
     */
    private void updateListItem() {
        LogUtil.e("CommonCouponListFragment updateListItem");
        if(mRecyclerView != null) {
            ArrayList<CommonCoupon> commonCouponList = CommonCouponRepository.getInstance().getListByCategory(getContext(), mCommonCouponCategory);
            if (commonCouponList != null && commonCouponList.size() >= 1) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mNoCouponLayout.setVisibility(View.GONE);

                ((CommonCouponListRecyclerViewAdapter) (mRecyclerView.getAdapter())).setCouponList(commonCouponList);
                mRecyclerView.getAdapter().notifyDataSetChanged();
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mNoCouponLayout.setVisibility(View.VISIBLE);
            }

            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("CommonCouponListFragment onSaveInstanceState called:" + connected);
        // The category and flag are saved so that the else branch in onCreateView can restore them
        // after recreation.
        outState.putParcelable(STATE_COMMON_COUPON_CATEGORY, mCommonCouponCategory);
        outState.putBoolean(STATE_COMMON_COUPON_CONNECT, connected);

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            LogUtil.d("CommonCouponListFragment onSaveInstanceState layoutManager not null");
            // May be RecyclerView.NO_POSITION (-1) when no card is fully visible; the value is
            // stored as is.
            mFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }

        outState.putInt(STATE_LIST_POSITION, mFirstVisibleItemPosition);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d("CommonCouponListFragment onViewCreated called savedInstanceState:" + savedInstanceState);
        if (savedInstanceState != null) {
            LogUtil.d("CommonCouponListFragment onViewCreated savedInstanceState not null");
            mFirstVisibleItemPosition = savedInstanceState.getInt(STATE_LIST_POSITION);

            updateListItem();
            hideProgressBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d("CommonCouponListFragment onResume called");
        // Scrolls before the reload, and updateListItem scrolls to the same position again
        // afterwards.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }
        // With connected set, the progress layout covers the list from resume until onPause hides
        // it; nothing else in this class hides it.
        if(connected) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
        updateListItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d("CommonCouponListFragment onPause called");

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            mFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }

        // Stops the subscription when the fragment leaves the foreground.
        if (mCouponListSubscription != null) {
            mCouponListSubscription.unsubscribe();
        }

        hideProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.d("CommonCouponListFragment onDestroy called");
        // Dropping these references means that after onDestroy, updateListItem's mRecyclerView
        // check turns any late update callback into a no-op.
        if(mCouponListSubscription != null) {
            mCouponListSubscription = null;
        }

        if(mRecyclerView != null) {
            mRecyclerView = null;
        }

        if(mNoCouponLayout != null) {
            mNoCouponLayout = null;
        }

        if(mCommonCouponListFragmentInteractionListener != null) {
            mCommonCouponListFragmentInteractionListener = null;
        }

        if(mProgressLayout != null) {
            mProgressLayout = null;
        }

        // The category is read again in onCreateView from the arguments or the saved state, so
        // clearing it here does not lose it for a new view.
        if(mCommonCouponCategory != null) {
            mCommonCouponCategory = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction listener; any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof CommonCouponListFragmentInteractionListener) {
            mCommonCouponListFragmentInteractionListener = (CommonCouponListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }

        // The host type decides which update listener is created and registered; a host of neither
        // type gets no update callback.
        if(context instanceof CommonCouponActivity) {
            mCouponsUpdatedListener = new CommonCouponActivity.CouponsUpdatedListener() {
                @Override
                public void onUpdated() {
                    updateListItem();
                }
            };
            ((CommonCouponActivity)context).addCouponsUpdatedListener(mCouponsUpdatedListener);
        } else if(context instanceof MyCouponActivity) {
            mCommonCouponsUpdatedListener = new MyCouponActivity.CommonCouponsUpdatedListener() {
                @Override
                public void onUpdated() {
                    updateListItem();
                }
            };
            ((MyCouponActivity)context).addCouponsUpdatedListener(mCommonCouponsUpdatedListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCommonCouponListFragmentInteractionListener = null;
        // Removes the same listener instance registered in onAttach, matching on the host type.
        if(getActivity() instanceof CommonCouponActivity) {
            ((CommonCouponActivity)getActivity()).removeCouponsUpdatedListener(mCouponsUpdatedListener);
        } else if(getActivity() instanceof MyCouponActivity) {
            ((MyCouponActivity)getActivity()).removeCouponsUpdatedListener(mCommonCouponsUpdatedListener);
        }
    }

    /* Using Progress Layout*/

    private void showProgressBar() {
        // Called from onResume only while connected is true; the null check allows calls before
        // onCreateView has found the layout.
        LogUtil.e("CommonCouponListFragment showProgressBar");
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        // Called from onCreateView, onViewCreated, onResume and onPause, so the progress layout is
        // hidden whenever the fragment leaves the foreground.
        LogUtil.e("CommonCouponListFragment hideProgressBar");
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }
    }
}
