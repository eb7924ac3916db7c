/*
 * Keeps three values between scroll events: the item count when the last page arrived, whether a
 * page is still awaited, and the last page number requested.
 */
package com.lv.imanara.core.base.logic;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView の末尾付近までスクロールしたら次のページの読み込み (onLoadMore) を求めるリスナー.
 * 読み込みを求めた後は、項目数が増えるまで次を求めない。項目数が減ったとき (再読み込み) は1ページ目から数え直す。
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /** 末尾から何項目手前で次を読み込むか */
    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager mLinearLayoutManager;
    private int mPreviousTotal = 0;
    /**
     * Starts true, so the first growth from 0 items counts as page 1 arriving instead of
     * triggering a load.
     */
    private boolean mLoading = true;
    private int mCurrentPage = 1;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // A smaller count means the list was reloaded. Counting restarts from page 1 at the new
        // size.
        if (totalItemCount < mPreviousTotal) {
            mCurrentPage = 1;
            mPreviousTotal = totalItemCount;
            // An empty list stays in loading state, so its next fill counts as page 1. A shorter
            // non-empty list can trigger page 2 in the same call.
            mLoading = totalItemCount == 0;
        }
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }
        // Example: 20 items, 8 visible and first visible position 9 give 20 - 8 = 12 <= 9 + 3, so
        // page mCurrentPage + 1 is requested.
        if (!mLoading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            mCurrentPage++;
            onLoadMore(mCurrentPage);
            mLoading = true;
        }
    }

    /**
     * @param currentPage 読み込むページ (2始まり)
     */
    public abstract void onLoadMore(int currentPage);
}
