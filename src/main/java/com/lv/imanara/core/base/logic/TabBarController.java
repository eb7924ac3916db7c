/*
 * Builds the bottom tab bar from the configured tab items, keeps its badges in step with stored
 * counts and flags, and turns taps into calls on Logic by method name. addTabBar must run first.
 * It fills mBottomNavigation and mItems, and without them setFocus and refreshAllTabBarBadge
 * return without doing anything. Tab positions follow the order of mItems, so the same index picks
 * the item on tap, on focus and for its badge. A tap on a different tab runs that item's route and
 * leaves selection to the next screen; a tap on the current tab reloads the activity's contents.
 */
package com.lv.imanara.core.base.logic;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.TabBarItemData;
import com.lv.imanara.module.coupon.common.CommonCouponUtils;
import com.mv.tokai.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 画面下部のタブバー (AHBottomNavigation, id ah_bottom_navigation).
 * 項目は設定のタブバー項目で、タップすると項目のルート名の Logic のメソッドを呼ぶ.
 */
public class TabBarController {

    /** 真偽値のバッジに表示する文字 */
    private static final String BADGE_NEW = "N";

    private final MAActivity mActivity;
    private AHBottomNavigation mBottomNavigation;
    /**
     * Same order as the bar's items, so a list index equals a tab position.
     */
    private List<TabBarItemData> mItems;

    public TabBarController(MAActivity activity) {
        mActivity = activity;
    }

    /**
     * 画面のレイアウトにあるタブバーへ設定の項目を並べて表示する.
     */
    public void addTabBar() {
        mBottomNavigation = (AHBottomNavigation) mActivity.findViewById(R.id.ah_bottom_navigation);
        // Items are read before the view check, so mItems may be set even when the layout has no
        // bar; setFocus and badge refresh still return early because mBottomNavigation stays null.
        mItems = ModuleSettingManager.getInstance().getTabBarItemDataList();
        if (mBottomNavigation == null) {
            LogUtil.d("TabBarController addTabBar: no tab bar in the layout of " + mActivity.getClass().getSimpleName());
            return;
        }
        if (mItems == null || mItems.isEmpty()) {
            mBottomNavigation.setVisibility(View.GONE);
            return;
        }
        List<AHBottomNavigationItem> navigationItems = new ArrayList<>();
        for (TabBarItemData item : mItems) {
            navigationItems.add(new AHBottomNavigationItem(item.getTitle(), iconOf(item)));
        }
        // Clearing first makes a second addTabBar call rebuild the bar instead of appending
        // another set of tabs.
        mBottomNavigation.removeAllItems();
        mBottomNavigation.addItems(navigationItems);
        mBottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(mActivity, R.color.pages_tab_background));
        mBottomNavigation.setAccentColor(ContextCompat.getColor(mActivity, R.color.pages_tab_accent));
        mBottomNavigation.setInactiveColor(ContextCompat.getColor(mActivity, R.color.pages_tab_inactive));
        mBottomNavigation.setNotificationBackgroundColor(ContextCompat.getColor(mActivity, R.color.pages_tab_badge));
        mBottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // この画面のタブは onResume の setFocus で選ぶ. それまではどれも選ばない
        mBottomNavigation.setCurrentItem(AHBottomNavigation.CURRENT_ITEM_NONE, false);
        mBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                TabBarItemData item = mItems.get(position);
                if (wasSelected) {
                    // 表示中のタブをもう一度タップしたときは画面の内容を更新する
                    mActivity.onReloadContents();
                    return true;
                }
                onTappedBottomNavigationItem(item, mActivity);
                // 選択の表示は遷移先の画面が setFocus で行う
                return false;
            }
        });
        mBottomNavigation.setVisibility(View.VISIBLE);
        // Badges are drawn once here; later changes to the stored counts or flags need another
        // refreshAllTabBarBadge call.
        refreshAllTabBarBadge();
    }

    public void hideTabBar() {
        View bottomNavigation = mActivity.findViewById(R.id.ah_bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * 項目のタブを選択中にする (タップの処理は呼ばない).
     */
    public void setFocus(TabBarItemData item) {
        if (mBottomNavigation == null || mItems == null) {
            return;
        }
        // indexOf relies on TabBarItemData equality; an item not on the bar gives -1 and the call
        // is ignored.
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mBottomNavigation.setCurrentItem(index, false);
        }
    }

    /**
     * 各タブのバッジを、BadgeUpdater などが保存した件数・フラグで描き直す.
     */
    public void refreshAllTabBarBadge() {
        if (mBottomNavigation == null || mItems == null) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            // Position i gets the badge of mItems.get(i); badgeText returns an empty string when
            // there is nothing to show.
            mBottomNavigation.setNotification(badgeText(mItems.get(i).getBadge()), i);
        }
    }

    private String badgeText(String badge) {
        if (badge == null) {
            return "";
        }
        // Known badge keys map either to a count, shown as its number, or to a flag, shown as "N";
        // a null or unknown key shows nothing.
        switch (badge) {
            case "lastpos":
                return countText(PreferencesManager.getLastPosBadgeNum());
            case "news":
                return countText(PreferencesManager.getNewsBadgeNum());
            case "favorite_shop":
                return countText(PreferencesManager.getFavoriteCount());
            case "benefits":
                return flagText(PreferencesManager.getNewlyBenefitsFlag());
            case "common_coupon":
                return flagText(PreferencesManager.isCommonCouponBadge());
            case "push_box":
                return flagText(PreferencesManager.getNewlyPushHistoryFlag());
            case "mycoupon":
                // Shows "N" when the user has downloaded coupons or the local database holds
                // unused common coupons; the database check runs on every refresh.
                return flagText(User.getInstance().isDLCoupon() || CommonCouponUtils.existsUnusedCouponsInDB(mActivity));
            default:
                return "";
        }
    }

    private static String countText(int count) {
        // Zero and negative counts both give no badge, e.g. 3 shows "3" and 0 shows "".
        return count > 0 ? String.valueOf(count) : "";
    }

    private static String flagText(boolean flag) {
        return flag ? BADGE_NEW : "";
    }

    /** 設定のアイコン名の drawable. 無ければ共通のタブアイコン */
    private static int iconOf(TabBarItemData item) {
        try {
            // Reads the static field of R.drawable named by the item's icon to get its resource
            // ID. An unknown name, or a null one (Class.getField throws NullPointerException),
            // falls back to the shared tab icon.
            return R.drawable.class.getField(item.getIcon()).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            return R.drawable.pages_tab_icon;
        }
    }

    /**
     * タブの項目のルート (Logic のメソッド名) を、タブからの遷移の印を付けて呼ぶ.
     */
    public static void onTappedBottomNavigationItem(TabBarItemData item, MAActivity activity) {
        LogUtil.d("TabBarController onTappedBottomNavigationItem: " + item.getReflectionMethodName());
        HashMap<String, String> param = new HashMap<>();
        // Every tab-driven call carries the tab push flag set to the true string, so the route can
        // see it came from the tab bar.
        param.put(Logic.PARAM_TAB_PUSH_FLAG, Logic.VALUE_STRING_TRUE);
        try {
            // The route must be a public method of Logic taking exactly one HashMap, since
            // getMethod matches by name and parameter types; a new Logic for the activity is made
            // for each tap.
            Method route = Logic.class.getMethod(item.getReflectionMethodName(), HashMap.class);
            route.invoke(new Logic(activity), param);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // A missing route is only logged, so a tab with an unmatched method name does nothing
            // when tapped.
            LogUtil.e("TabBarController no route " + item.getReflectionMethodName() + ": " + e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the route is rethrown unchecked around its original cause
            // rather than being hidden by the reflection wrapper.
            throw new RuntimeException(e.getCause());
        }
    }
}
