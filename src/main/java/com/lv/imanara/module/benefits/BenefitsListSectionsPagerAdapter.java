/*
 * Feeds a ViewPager one BenefitsListFragment per category, titled by category name.
 * instantiateItem records each live fragment by position so destroyAllItem can remove them all,
 * and getItemPosition always answers POSITION_NONE so a data change rebuilds every page. Changing
 * categories takes setBenefitCategoryList and destroyAllItem, after which notifyDataSetChanged
 * builds the new pages.
 */
package com.lv.imanara.module.benefits;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

/**
 * 特典一覧のページャー. カテゴリー1件につき1ページ (BenefitsListFragment)。
 */
public class BenefitsListSectionsPagerAdapter extends FragmentStatePagerAdapter {

    private List<BenefitCategory> mBenefitCategoryList;
    /** 生成済みのページ（位置→フラグメント）. */
    private final SparseArray<Fragment> mItems = new SparseArray<>();

    public BenefitsListSectionsPagerAdapter(FragmentManager fm, List<BenefitCategory> benefitCategoryList) {
        super(fm);
        mBenefitCategoryList = benefitCategoryList;
    }

    public void setBenefitCategoryList(List<BenefitCategory> benefitCategoryList) {
        mBenefitCategoryList = benefitCategoryList;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment gets its position and its category.
        return BenefitsListFragment.newInstance(position, mBenefitCategoryList.get(position));
    }

    @Override
    public int getCount() {
        return mBenefitCategoryList == null ? 0 : mBenefitCategoryList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mBenefitCategoryList.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // カテゴリーが入れ替わるので、更新時は全ページを作り直す
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Recorded so destroyAllItem can reach every live page.
        mItems.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // destroyAllItem で破棄済みのページは二重に破棄しない
        if (mItems.get(position) != object) {
            return;
        }
        // Removed before the base call so the loop in destroyAllItem sees the array shrink.
        mItems.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * 生成済みのページをすべて破棄し、保存していたページ状態も捨てる.
     * 次の notifyDataSetChanged で新しいカテゴリーのページが作られる。
     */
    public void destroyAllItem(ViewPager pager) {
        // startUpdate and finishUpdate bracket the removals so the base class commits them as one
        // fragment transaction.
        startUpdate(pager);
        while (mItems.size() > 0) {
            // Always index 0, because each destroyItem removes that entry.
            destroyItem(pager, mItems.keyAt(0), mItems.valueAt(0));
        }
        finishUpdate(pager);
        // An empty Bundle clears the states saved for the destroyed pages, so new pages at the
        // same positions start fresh.
        restoreState(new Bundle(), getClass().getClassLoader());
    }
}
