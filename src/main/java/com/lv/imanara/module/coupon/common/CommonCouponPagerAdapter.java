/*
 * Supplies one pager page per coupon category: the category whose id equals
 * CommonCouponRepository.DOWNLOAD_CATEGORY_ID gets the downloaded-coupons fragment, every other
 * one a per-category list fragment built with its position and the current connected flag. Created
 * fragments are tracked by position in mItems so destroyAllItem can remove them all and discard
 * saved page state. With getItemPosition always returning POSITION_NONE, the next
 * notifyDataSetChanged rebuilds every page from the current list. The two setters only store
 * values and notify nothing.
 */
package com.lv.imanara.module.coupon.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

/**
 * 共通クーポン一覧のページャー. カテゴリ1件につき1ページ。
 * id "-1" のカテゴリはダウンロード済み一覧、それ以外はカテゴリ別一覧を表示する。
 */
public class CommonCouponPagerAdapter extends FragmentStatePagerAdapter {

    private List<CommonCouponCategory> mCommonCouponCategoryList;
    /**
     * Read only when a list fragment is created, so changing it affects pages built afterwards,
     * not existing ones.
     */
    private boolean connected;
    /** 生成済みのページ（位置→フラグメント）. */
    private final SparseArray<Fragment> mItems = new SparseArray<>();

    public CommonCouponPagerAdapter(FragmentManager fm, List<CommonCouponCategory> commonCouponCategoryList) {
        super(fm);
        mCommonCouponCategoryList = commonCouponCategoryList;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Does not call notifyDataSetChanged itself; the pager sees the new list only after the caller
     * notifies it.
     */
    public void setmCommonCouponCategoryList(List<CommonCouponCategory> commonCouponCategoryList) {
        mCommonCouponCategoryList = commonCouponCategoryList;
    }

    @Override
    public Fragment getItem(int position) {
        CommonCouponCategory category = mCommonCouponCategoryList.get(position);
        if (CommonCouponRepository.DOWNLOAD_CATEGORY_ID.equals(category.getId())) {
            return CommonCouponDownloadedListFragment.newInstance();
        }
        return CommonCouponListFragment.newInstance(position, category, connected);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages; getItem and getPageTitle do not check for null and rely on
        // being asked only for positions below this count.
        return mCommonCouponCategoryList == null ? 0 : mCommonCouponCategoryList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCommonCouponCategoryList.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // カテゴリが入れ替わるので、更新時は全ページを作り直す
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Remembering the fragment per position lets destroyItem tell whether a page was already
        // removed.
        mItems.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // destroyAllItem で破棄済みのページは二重に破棄しない
        if (mItems.get(position) != object) {
            // The identity check skips pages already removed or replaced, so super.destroyItem is
            // not called twice for one fragment.
            return;
        }
        mItems.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * 生成済みのページをすべて破棄し、保存していたページ状態も捨てる.
     * 次の notifyDataSetChanged で新しいカテゴリのページが作られる。
     */
    public void destroyAllItem(ViewPager pager) {
        // startUpdate and finishUpdate bracket the removals so FragmentStatePagerAdapter commits
        // them together in finishUpdate.
        startUpdate(pager);
        while (mItems.size() > 0) {
            // Each destroyItem call removes entry 0 from mItems, so the array shrinks by one per
            // pass and the loop ends when it is empty.
            destroyItem(pager, mItems.keyAt(0), mItems.valueAt(0));
        }
        finishUpdate(pager);
        // Restoring from an empty Bundle clears the saved fragment states and fragment slots kept
        // by FragmentStatePagerAdapter, so old states are not reattached to new categories at the
        // same positions.
        restoreState(new Bundle(), getClass().getClassLoader());
    }
}
