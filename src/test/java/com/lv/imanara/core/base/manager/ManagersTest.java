/*
 * Checks the lookups that the manager classes build from the bundled settings and literal assets:
 * typed reads of setting groups, tab order, named lists, member-attribute definitions and their
 * JSON form, and the two-step shop search condition. setUp initialises preferences, then the
 * settings, then the literals, and every test reads from those singletons. Nothing is written back
 * to the settings, but MemberAttributeManager and ShopSearchConditionUtil keep the values the test
 * sets.
 */
package com.lv.imanara.core.base.manager;

import android.app.Application;
import android.content.Context;

import com.lv.imanara.core.module.data.ModuleSettingListItem;
import com.lv.imanara.core.module.data.MemberAttributeToJsonData;
import com.lv.imanara.core.module.data.ShopSearchCondition;
import com.lv.imanara.core.module.data.TabBarItemData;
import com.lv.imanara.core.module.data.multi.property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagersTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        PreferencesManager.init(ctx);
        // ローカルストレージに何も無いので assets から読む
        ModuleSettingManager.getInstance().init(ctx);
        LiteralManager.getInstance().init(ctx);
    }

    @Test
    public void settingsLookups() {
        ModuleSettingManager m = ModuleSettingManager.getInstance();
        // The expected values here come from the settings file in the app's assets.
        assertEquals("S0001", m.getSettingFileVersion());
        assertTrue(m.getOpening().getBoolean("show_terms"));
        assertEquals("commonResource", m.getOpening().getString("showIntroduction"));
        // An absent key reads as null for strings and false for booleans; neither read throws.
        assertNull(m.getOpening().getString("no_such_key"));
        assertFalse(m.getOpening().getBoolean("no_such_key"));
        // An unknown module name gives null rather than an empty setting.
        assertNull(m.getModuleSetting("no_such_module"));
        assertTrue(m.getCommonCouponList().getUse());
        assertEquals(2.7, m.getShopCouponSearchSetting().getDouble("shop_search_map_default_span_longtitude"), 1e-9);
        assertTrue(m.getDirectLaunchSetting().getBoolean("enable_news"));
        assertEquals("int", m.getTransWebContentsTabBar1().getString("browse_type"));
        assertTrue(m.getTransWebContentsTabBar1().getString("url").startsWith("http://127.0.0.1:18080/"));
        assertEquals("ご利用ガイド", m.getMultipurpose1().getString("title"));
        assertEquals("", m.getGaScreenOverWriteName().getString("multipurpose2"));
        assertEquals("#B7282E", ModuleSettingManager.COLOR_MAIN_BACKGROUND);
        // init copies values from the settings into these static fields; other tests overwrite
        // APP_API_DOMAIN and re-run init to restore it.
        assertEquals("http://127.0.0.1:18080/app/", ModuleSettingManager.APP_API_DOMAIN);

        // タブは order 順. 先頭はトップ画面 (window id A02)
        List<TabBarItemData> tabs = m.getTabBarItemDataList();
        assertEquals("transTop", tabs.get(0).getReflectionMethodName());
        assertEquals("A02", tabs.get(0).getBaseWindowId());
        // Strict less-than: two tabs with the same order value would fail this check, not only
        // tabs out of order.
        for (int i = 1; i < tabs.size(); i++) {
            assertTrue(tabs.get(i - 1).getOrder() < tabs.get(i).getOrder());
        }
        // For a class it is not set up for, getWindowId gives the simple class name.
        assertEquals("ManagersTest", LVWindowManager.getWindowId(ManagersTest.class));

        List<ModuleSettingListItem> routes = ModuleSettingManager.getList("garbage_correction_route_master");
        assertFalse(routes.isEmpty());
        assertFalse(routes.get(0).getId().isEmpty());
        // An unknown list name gives an empty list, not null.
        assertTrue(ModuleSettingManager.getList("no_such_list").isEmpty());
    }

    @Test
    public void literalLookup() {
        LiteralManager l = LiteralManager.getInstance();
        assertNotNull(l.getLiteralFileVersion());
        assertFalse(l.getStr("button_ok").isEmpty());
        // A missing literal reads as an empty string, so screens show blank text instead of
        // crashing.
        assertEquals("", l.getStr("no_such_literal_key"));
    }

    @Test
    public void memberAttributesAndShopSearchCondition() {
        // 項目定義: 設定ファイル → サーバから受け取ったもので置き換え. 定義の無いキーは不使用.
        assertTrue(MemberAttributeManager.getProperty("attribute_brand").isUse());
        // A key with no definition still returns a property object, with use false.
        assertFalse(MemberAttributeManager.getProperty("no_such_attribute").isUse());
        property p = new property();
        p.key = "attribute_brand";
        p.use = false;
        property color = new property();
        color.key = "favorite_color";
        color.use = true;
        color.type = "multi";
        // setProperties replaces the definitions from the settings file, so attribute_brand is now
        // unused and favorite_color, of type multi, is defined.
        MemberAttributeManager.setProperties(Arrays.asList(p, color));
        assertFalse(MemberAttributeManager.getProperty("attribute_brand").isUse());

        // Multi values are stored as one comma-separated string and come back split into a list in
        // the multi-value map.
        PreferencesManager.setMemberAttributeValue("favorite_color", "red,blue");
        MemberAttributeToJsonData json = MemberAttributeManager.createMemberAttributeToJsonData();
        assertEquals(Arrays.asList("red", "blue"), json.member_attribute_multi_data.get("favorite_color").values);
        // An attribute turned off is left out of the single-value map.
        assertFalse(json.member_attribute_data.containsKey("attribute_brand"));

        // 一時条件は上書きするまで現在の条件にならない
        ShopSearchCondition c = new ShopSearchCondition();
        c.keyword = "駅前";
        c.couponOnlySearch = true;
        ShopSearchConditionUtil.setTemporaryShopSearchCondition(c);
        // Setting the temporary condition leaves the current one untouched until the overwrite
        // call.
        assertNull(ShopSearchConditionUtil.getCurrentShopSearchCondition().keyword);
        ShopSearchConditionUtil.overwriteCurrentShopSearchConditionByTemporaryShopSearchCondition();
        assertEquals("駅前", ShopSearchConditionUtil.getCurrentShopSearchCondition().keyword);
        assertTrue(ShopSearchConditionUtil.getCurrentShopSearchCondition().couponOnlySearch);
        // Overwriting with an empty condition clears the keyword again, so the current condition
        // takes every field from the temporary one.
        ShopSearchConditionUtil.setTemporaryShopSearchCondition(new ShopSearchCondition());
        ShopSearchConditionUtil.overwriteCurrentShopSearchConditionByTemporaryShopSearchCondition();
        assertNull(ShopSearchConditionUtil.getCurrentShopSearchCondition().keyword);
    }
}
