/*
 * Builds a Multipurpose1Activity and checks its bottom navigation against the tab list from
 * ModuleSettingManager. It covers the item count and titles, and that tapping a tab starts that
 * tab's screen as a tab transition. It also checks that badges follow the counts stored in
 * preferences and that setFocus selects a tab without starting anything.
 */
package com.lv.imanara.core.base.logic;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.module.basic.Multipurpose1Activity;
import com.lv.imanara.module.coupon.common.CommonCouponActivity;
import com.mv.tokai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bottom tab bar: items from the settings, a tap runs the item's route, badges and focus. */
@RunWith(RobolectricTestRunner.class)
public class TabBarControllerTest {

    @Test
    public void tabsFromSettings_tapRunsTheRouteAsATabTransition() {
        Multipurpose1Activity activity = Robolectric.buildActivity(Multipurpose1Activity.class).setup().get();
        AHBottomNavigation nav = (AHBottomNavigation) activity.findViewById(R.id.ah_bottom_navigation);
        assertEquals(ModuleSettingManager.getInstance().getTabBarItemDataList().size(), nav.getItemsCount());
        // In the module settings the tests use, index 1 is the coupon tab.
        assertEquals("クーポン", nav.getItem(1).getTitle(activity));

        nav.getViewAtPosition(1).performClick();
        // The tapped tab's route runs through the main looper, which must be drained before the
        // started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonCouponActivity.class.getName(), next.getComponent().getClassName());
        // The tab flag is the string true, not a boolean extra, and CLEAR_TOP closes any
        // activities above an existing instance of the target.
        assertEquals("true", next.getStringExtra(Logic.PARAM_TAB_PUSH_FLAG));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void badgesShowStoredCounts_focusSelectsWithoutRunningTheRoute() {
        Multipurpose1Activity activity = Robolectric.buildActivity(Multipurpose1Activity.class).setup().get();
        AHBottomNavigation nav = (AHBottomNavigation) activity.findViewById(R.id.ah_bottom_navigation);
        // The favorite tab is found by its badge key rather than a fixed index, so reordering the
        // tabs in settings keeps the test valid.
        int favorite = indexOfBadge("favorite_shop");

        PreferencesManager.setFavoriteCount(3);
        activity.tabBarController.refreshAllTabBarBadge();
        assertEquals("3", badgeText(nav, favorite));
        PreferencesManager.setFavoriteCount(0);
        activity.tabBarController.refreshAllTabBarBadge();
        // A zero count leaves the badge text empty rather than showing 0.
        assertEquals("", badgeText(nav, favorite));

        activity.tabBarController.setFocus(ModuleSettingManager.getInstance().getTabBarItemDataList().get(2));
        assertEquals(2, nav.getCurrentItem());
        // setFocus only moves the selection; no Intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Returns the position of the first tab whose badge key equals badge, and fails the test if no
     * tab has it.
     */
    private static int indexOfBadge(String badge) {
        java.util.List<com.lv.imanara.core.module.data.TabBarItemData> items = ModuleSettingManager.getInstance().getTabBarItemDataList();
        for (int i = 0; i < items.size(); i++) {
            if (badge.equals(items.get(i).getBadge())) return i;
        }
        throw new AssertionError("no tab with badge " + badge);
    }

    private static String badgeText(AHBottomNavigation nav, int index) {
        // Reads the badge TextView inside the tab view through the library's notification view id.
        return ((TextView) nav.getViewAtPosition(index)
                .findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification)).getText().toString();
    }
}
