/*
 * Shows one benefit category as a scrolling list, with pull-to-refresh and page-by-page loading at
 * the end of the list, both served by the BenefitRepositoryImpl singleton. The field
 * mBenefitDataList is shared by the first load, refresh, load-more and the adapter: after each
 * repository call the list is read again from the repository and handed to the adapter. On
 * recreation, the category and scroll position come back from the saved Bundle, while the list
 * comes back from a SharedPreferences JSON cache keyed per section. The host must implement
 * OnListFragmentInteractionListener, which onAttach checks.
 */
package com.lv.imanara.module.benefits;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.lv.imanara.core.base.logic.EndlessScrollListener;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.List;

public class BenefitsListFragment extends Fragment {

    /**
     * Argument and saved-state keys; STATE_BENEFIT_DATA_LIST is a SharedPreferences key prefix,
     * not a Bundle key.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_BENEFIT_CATEGORY = "benefit_category";
    private static final String STATE_BENEFIT_CATEGORY = "STATE_BENEFIT_CATEGORY";
    private static final String STATE_RECYCLER_CURRENT = "STATE_RECYCLER_CURRENT";
    private static final String STATE_BENEFIT_DATA_LIST = "STATE_BENEFIT_DATA_LIST";

    /**
     * Taken from the arguments in onCreateView; it makes the list cache key unique per tab, so
     * section 2 uses "STATE_BENEFIT_DATA_LIST2".
     */
    private int sectionNumber;
    BenefitCategory mBenefitCategory;
    ArrayList<BenefitData> mBenefitDataList;

    RecyclerView mRecyclerView;
    /**
     * Scroll position shared across lifecycle calls: onPause and onSaveInstanceState record it,
     * and onCreateView, onViewCreated and onResume scroll back to it.
     */
    private int mFirstVisibleItemPosition;
    /**
     * Captured in onAttach and compared with ORIENTATION_LANDSCAPE before the scroll position is
     * recorded.
     */
    private int currentOrientation;

    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    Snackbar snackbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public BenefitsListFragment() {
        LogUtil.d("BenefitsListFragment const called");
    }

    /**
     * The category must be non-null because its name is read for logging before it is stored as a
     * Parcelable argument.
     */
    public static Fragment newInstance(int sectionNumber, @NonNull BenefitCategory aBenefitCategory) {
        LogUtil.d("BenefitsListFragment newInstance called position:" + sectionNumber + " benefitCategory:" + aBenefitCategory.getName());
        BenefitsListFragment fragment = new BenefitsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putParcelable(ARG_BENEFIT_CATEGORY, aBenefitCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("BenefitsListFragment onSaveInstanceState called");
        outState.putParcelable(STATE_BENEFIT_CATEGORY, mBenefitCategory);
        // The list goes to SharedPreferences as JSON rather than into the Bundle; onCreateView
        // reads it back under the same section-specific key.
        SharedPreferencesUtil.saveCacheByJson(STATE_BENEFIT_DATA_LIST + sectionNumber, mBenefitDataList);
        // The position is recorded unless the screen_orientation_unspecified resource is "true"
        // and the device was landscape at attach time; in that one case the previously recorded
        // value is saved unchanged.
        if(!"true".equals(getString(R.string.screen_orientation_unspecified)) || Configuration.ORIENTATION_LANDSCAPE != currentOrientation) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if(layoutManager != null) {
                LogUtil.d("BenefitsListFragment onSaveInstanceState layoutManager not null");
                mFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            }
        }
        // Saved even when the branch above was skipped, so the value from the last onPause or
        // restore is kept.
        outState.putInt(STATE_RECYCLER_CURRENT, mFirstVisibleItemPosition);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d("BenefitsListFragment onViewCreated called savedInstanceState:" + savedInstanceState);
        if (savedInstanceState != null) {
            LogUtil.d("BenefitsListFragment onViewCreated savedInstanceState not null");
            // onViewCreated runs after onCreateView, so this restores and reapplies the same saved
            // position once the view is fully set up.
            mFirstVisibleItemPosition = savedInstanceState.getInt(STATE_RECYCLER_CURRENT);
        }
        if(mRecyclerView != null){
            LogUtil.d("BenefitsListFragment onViewCreated mRecyclerView not null");
            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("BenefitsListFragment onDestroy called");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("BenefitsListFragment onPause called");
        // Stops pending repository requests while the screen is not in the foreground.
        BenefitRepositoryImpl.getInstance(getActivity()).cancel();
        // Same orientation rule as onSaveInstanceState, so the position onResume scrolls back to
        // is current.
        if(!"true".equals(getString(R.string.screen_orientation_unspecified)) || Configuration.ORIENTATION_LANDSCAPE != currentOrientation) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (layoutManager != null) {
                mFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            }
        }
        // A load-more snackbar is LENGTH_INDEFINITE and would otherwise stay on screen after
        // leaving.
        if(snackbar != null){
            snackbar.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.d("BenefitsListFragment onCreateView called savedInstanceState:" + savedInstanceState);

        // Falls back to section 0 when no arguments were set.
        sectionNumber = getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 0;
        // A fresh start reads the list from the repository; a recreation uses the cached copy
        // written in onSaveInstanceState.
        if(savedInstanceState == null) {
            mBenefitCategory = getArguments().getParcelable(ARG_BENEFIT_CATEGORY);
            mBenefitDataList = BenefitRepositoryImpl.getInstance(getActivity()).getListByCategory(mBenefitCategory);
        } else {
            mBenefitCategory = savedInstanceState.getParcelable(STATE_BENEFIT_CATEGORY);
            mBenefitDataList = (ArrayList<BenefitData>) SharedPreferencesUtil.loadCacheByEntity(STATE_BENEFIT_DATA_LIST + sectionNumber, new TypeToken<List<BenefitData>>() {});
        }
        LogUtil.d("BenefitsListFragment onCreateView benefitCategory:" + mBenefitCategory.getName());
        LogUtil.d("BenefitsListFragment onCreateView mBenefitDataList size:" + mBenefitDataList.size());

        View view = inflater.inflate(R.layout.fragment_benefitslist, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean noContents = false;
                // Scans for either dummy benefit id and stops at the first match; a single dummy
                // entry is enough to treat the list as having no contents.
                for(BenefitData benefitData : mBenefitDataList) {
                    if(BenefitRepositoryImpl.BENEFIT_ID_DUMMY_SHOP_BENEFIT.equals(benefitData.benefitId) ||
                        BenefitRepositoryImpl.BENEFIT_ID_DUMMY_APP_BENEFIT.equals(benefitData.benefitId)) {
                        noContents = true;
                        break;
                    }
                }
                // コンテンツなし
                if(noContents) {
                    // With no real contents, refreshing is handed to the host instead of the
                    // repository.
                    if(mOnListFragmentInteractionListener != null) {
                        mOnListFragmentInteractionListener.onFetchAllButtonClick();
                    }
                } else {
                    // The repository refreshes this category; the callback then stops the spinner
                    // and rebuilds the adapter data from the repository's updated list.
                    BenefitRepositoryImpl.getInstance(getActivity()).executeRefresh(mBenefitCategory, new BenefitRepository.OnRefreshFinishListener() {
                        @Override
                        public void onRefreshFinished(boolean refreshed) {
                            LogUtil.d("BenefitListFragment onRefreshFinished called");
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            // The field is replaced, not mutated, so the adapter must be given the
                            // new reference.
                            mBenefitDataList = BenefitRepositoryImpl.getInstance(getActivity()).getListByCategory(mBenefitCategory);
                            BenefitsListRecyclerViewAdapter adapter = (BenefitsListRecyclerViewAdapter) mRecyclerView.getAdapter();
                            adapter.setBenefitDataList(mBenefitDataList);
                            adapter.notifyDataSetChanged();
                            // The earlier listener goes first, so the end of the list loads the next page once.
                            mRecyclerView.clearOnScrollListeners();
                            // Only this new listener remains, because clearOnScrollListeners
                            // removed every listener, including the one added in onCreateView.
                            mRecyclerView.addOnScrollListener(createScrollListener((LinearLayoutManager) mRecyclerView.getLayoutManager()));
                            LogUtil.d("BenefitListFragment onRefreshFinished true");
                        }
                    }, (MAActivity)getActivity());
                }
            }
        });

        mRecyclerView = view.findViewById(R.id.recycler);

        // onRefresh and load-more later cast the layout manager to LinearLayoutManager and the
        // adapter to BenefitsListRecyclerViewAdapter, relying on these two lines.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        // The adapter gets the host listener as well, so item actions reach the activity directly.
        mRecyclerView.setAdapter(new BenefitsListRecyclerViewAdapter(mBenefitCategory, mBenefitDataList, mOnListFragmentInteractionListener, true));
        mRecyclerView.addOnScrollListener(createScrollListener((LinearLayoutManager) mRecyclerView.getLayoutManager()));
        // The saved position overrides the value held from before, then is applied at once so the
        // restored list opens where it was left.
        if(savedInstanceState != null) {
            mFirstVisibleItemPosition = savedInstanceState.getInt(STATE_RECYCLER_CURRENT);
        }
        if(mRecyclerView != null){
            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }

        // The background colour is built from a module setting value rather than taken from the
        // layout.
        view.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_BACKGROUND));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d("BenefitsListFragment onDestroy called");
        // Scrolls back to the position recorded in onPause, for example after returning from a
        // detail screen.
        if(mRecyclerView != null){
            mRecyclerView.scrollToPosition(mFirstVisibleItemPosition);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException if the host cannot receive list callbacks.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        // Read once per attach; onPause and onSaveInstanceState use this stored value rather than
        // the live configuration.
        currentOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps the detached fragment from holding the activity;
        // onLoadMore creates a new snackbar on the next use.
        mOnListFragmentInteractionListener = null;
        snackbar = null;
    }

    /**
     * The listener works with the given LinearLayoutManager and calls onLoadMore with a page
     * number once the end of the list is reached.
     */
    private EndlessScrollListener createScrollListener(LinearLayoutManager linearLayoutManager) {
        return new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                LogUtil.d("BenefitListFragment onLoadMore current_page:" + current_page);
                // One snackbar is reused across page loads and only shown if it is not already
                // visible, so repeated triggers do not stack messages.
                if(snackbar == null) {
                    snackbar = Snackbar.make(mRecyclerView, "Loading", Snackbar.LENGTH_INDEFINITE);
                }
                if(!snackbar.isShown()) {
                    snackbar.show();
                }
                // When added is true, the whole category list is read again and pushed to the
                // adapter; the snackbar is dismissed whether or not anything was added.
                BenefitRepositoryImpl.getInstance(getActivity()).executeAddNext(mBenefitCategory, added -> {
                    if (added) {
                        mBenefitDataList = BenefitRepositoryImpl.getInstance(getActivity()).getListByCategory(mBenefitCategory);
                        BenefitsListRecyclerViewAdapter adapter = (BenefitsListRecyclerViewAdapter) mRecyclerView.getAdapter();
                        adapter.setBenefitDataList(mBenefitDataList);
                        adapter.notifyDataSetChanged();
                    }
                    if(snackbar != null) {
                        snackbar.dismiss();
                    }
                }, (MAActivity) getActivity());
            }
        };
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Carries the tapped benefit and its image view to the host for a detail screen.
         */
        void onSeeDetail(BenefitData benefitData, ImageView zoomableImageView);

        void onSearchShopAndAddToFavoriteButtonClick();

        /**
         * Also called by pull-to-refresh when the list holds only dummy entries.
         */
        void onFetchAllButtonClick();
    }
}
