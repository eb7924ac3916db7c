/*
 * Parses the module setting JSON into a shared singleton, reading the copy in local storage when
 * it exists and the asset otherwise. init fills the public static API domain and color strings,
 * keeps the tab bar items sorted by order, and keeps the parsed object so the getters can later
 * pull module settings, named lists and member attribute definitions from it. Until the first
 * successful init the getters return null or an empty list. A JSON error or a missing required key
 * leaves init as an IOException.
 */
package com.lv.imanara.core.base.manager;

import android.content.Context;

import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.core.module.data.ModuleSettingListItem;
import com.lv.imanara.core.module.data.TabBarItemData;
import com.lv.imanara.core.module.data.multi.property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 設定ファイル (module_setting.json) の読込と、モジュールごとの設定の提供.
 * ファイルは初回起動時に assets からローカルストレージへコピーされたものを優先し、無ければ assets から読む.
 */
public class ModuleSettingManager {

    public static final String SETTING_FILE_NAME = "module_setting.json";

    /** MA BaaS API のドメイン (init で設定ファイルから設定) */
    public static String MA_BAAS_API_DOMAIN;
    /** アプリサーバ API のドメイン */
    public static String APP_API_DOMAIN;
    /** カレンダー API のドメイン */
    public static String CALENDAR_API_DOMAIN;
    /**
     * An empty string, not null, when the file has no tracking id.
     */
    public static String GOOGLE_ANALYTICS_TRACKING_ID;

    // 色コード (#RRGGBB または #AARRGGBB). init で設定ファイルの "colors" から設定する.
    public static String COLOR_MAIN_BACKGROUND;
    public static String COLOR_MAIN_TEXT;
    public static String COLOR_MAIN_TEXT_SUB;
    public static String COLOR_NORMAL_BACKGROUND;
    public static String COLOR_NORMAL_TEXT;
    public static String COLOR_NORMAL_TEXT_SUB;
    public static String COLOR_NORMAL_DARK_BACKGROUND;
    public static String COLOR_NORMAL_DARK_TEXT;
    public static String COLOR_NORMAL_DARK_TEXT_SUB;
    public static String COLOR_NORMAL_FRAME;
    public static String COLOR_NORMAL_BORDER;
    public static String COLOR_ACCENT;
    public static String COLOR_ACCENT_OPPOSITE;
    public static String COLOR_FILTER_LIGHT;

    private static final ModuleSettingManager INSTANCE = new ModuleSettingManager();

    /**
     * Null until the first successful init.
     */
    private JSONObject mSetting;
    /**
     * getTabBarItemDataList hands out this same instance, so all callers share it.
     */
    private List<TabBarItemData> mTabBarItemDataList;

    private ModuleSettingManager() {
    }

    public static ModuleSettingManager getInstance() {
        return INSTANCE;
    }

    /**
     * 設定ファイルを読み込み、API ドメインと色の値を設定する.
     */
    public void init(Context context) throws IOException {
        String text;
        if (LocalStorage.exists(context, SETTING_FILE_NAME)) {
            text = LocalStorage.readFile(context, SETTING_FILE_NAME);
        } else {
            text = readAsset(context, SETTING_FILE_NAME);
        }
        try {
            JSONObject setting = new JSONObject(text);
            List<TabBarItemData> tabs = new ArrayList<>();
            JSONArray tabArray = setting.optJSONArray("tab_bar_items");
            // A missing "tab_bar_items" array gives an empty tab list. In each item "order",
            // "route" and "base_window_id" are required, while title, icon and badge default to an
            // empty string.
            for (int i = 0; tabArray != null && i < tabArray.length(); i++) {
                JSONObject t = tabArray.getJSONObject(i);
                tabs.add(new TabBarItemData(t.getInt("order"), t.optString("title"), t.optString("icon"),
                        t.getString("route"), t.getString("base_window_id"), t.optString("badge")));
            }
            // Collections.sort is stable, so items with equal order keep their file order; orders
            // 3, 1, 2 come out as 1, 2, 3.
            Collections.sort(tabs, new Comparator<TabBarItemData>() {
                @Override
                public int compare(TabBarItemData a, TabBarItemData b) {
                    return a.getOrder() - b.getOrder();
                }
            });

            // The domains and colors are written to the static fields as parsing goes. If a later
            // key is missing, the earlier statics already hold the new values while mSetting and
            // the tab list keep their old ones.
            JSONObject api = setting.getJSONObject("api");
            MA_BAAS_API_DOMAIN = api.getString("ma_baas_api_domain");
            APP_API_DOMAIN = api.getString("app_api_domain");
            CALENDAR_API_DOMAIN = api.getString("calendar_api_domain");
            GOOGLE_ANALYTICS_TRACKING_ID = api.optString("google_analytics_tracking_id");

            JSONObject colors = setting.getJSONObject("colors");
            // getFields returns the public fields, so each of the fourteen public COLOR_ fields
            // must have a string of the same name in "colors", such as COLOR_ACCENT. Adding
            // another such field makes its key required. set gets null as its target because the
            // fields are static.
            for (Field field : ModuleSettingManager.class.getFields()) {
                if (field.getName().startsWith("COLOR_")) {
                    field.set(null, colors.getString(field.getName()));
                }
            }
            // These two are assigned last, so they only change together and only after every
            // earlier step has succeeded.
            mSetting = setting;
            mTabBarItemDataList = tabs;
            LogUtil.d("ModuleSettingManager#init version:" + getSettingFileVersion());
        } catch (JSONException | IllegalAccessException e) {
            // Wrapping gives callers a single IOException path for both unreadable and malformed
            // files.
            throw new IOException("module setting file is broken: " + e.getMessage(), e);
        }
    }

    private static String readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoding only after all bytes are collected keeps multi-byte UTF-8 characters that
            // straddle two buffer reads intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public String getSettingFileVersion() {
        // Null both before init and when the file has no "version" key.
        return mSetting == null ? null : mSetting.optString("version", null);
    }

    /** モジュール名の設定. 設定ファイルに無いモジュールは null. */
    public ModuleSettingData getModuleSetting(String moduleName) {
        // Null when init has not run, when the file has no "modules" object, or when the named
        // entry is absent or is not an object.
        JSONObject modules = mSetting == null ? null : mSetting.optJSONObject("modules");
        JSONObject values = modules == null ? null : modules.optJSONObject(moduleName);
        return values == null ? null : new ModuleSettingData(moduleName, values);
    }

    /** 設定ファイルの "lists" にある名前のリスト. 無ければ空のリスト. */
    public static List<ModuleSettingListItem> getList(String listName) {
        List<ModuleSettingListItem> list = new ArrayList<>();
        // The method is static, so it reads the singleton's parsed file through INSTANCE.
        JSONObject lists = INSTANCE.mSetting == null ? null : INSTANCE.mSetting.optJSONObject("lists");
        JSONArray array = lists == null ? null : lists.optJSONArray(listName);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Items keep their file order and are not sorted by "order"; missing fields become an
            // empty string or 0.
            list.add(new ModuleSettingListItem(item.optString("id"), item.optInt("order"),
                    item.optString("name"), item.optString("description")));
        }
        return list;
    }

    /** 設定ファイルの会員属性の項目定義 ("member_attribute_properties"). */
    public List<property> getMemberAttributeProperties() {
        // A new list is built on each call, so changing it does not affect the parsed file; "use"
        // is false when the key is missing.
        List<property> list = new ArrayList<>();
        JSONArray array = mSetting == null ? null : mSetting.optJSONArray("member_attribute_properties");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            property p = new property();
            p.key = item.optString("key");
            p.use = item.optBoolean("use");
            p.type = item.optString("type");
            p.title = item.optString("title");
            list.add(p);
        }
        return list;
    }

    public List<TabBarItemData> getTabBarItemDataList() {
        return mTabBarItemDataList;
    }

    /**
     * This getter and those below it each call getModuleSetting with a fixed key, so they return
     * null in the same cases.
     */
    public ModuleSettingData getOpening() {
        return getModuleSetting("opening");
    }

    public ModuleSettingData getCommonCouponList() {
        return getModuleSetting("common_coupon_list");
    }

    public ModuleSettingData getLimitCoupon() {
        return getModuleSetting("limit_coupon");
    }

    public ModuleSettingData getShopCouponSearchSetting() {
        return getModuleSetting("shop_coupon_search");
    }

    public ModuleSettingData getGaScreenOverWriteName() {
        return getModuleSetting("ga_screen_overwrite_name");
    }

    public ModuleSettingData getDirectLaunchSetting() {
        return getModuleSetting("direct_launch");
    }

    public ModuleSettingData getMultipurpose1() {
        return getModuleSetting("multipurpose1");
    }

    public ModuleSettingData getMultipurpose2() {
        return getModuleSetting("multipurpose2");
    }

    public ModuleSettingData getMultipurpose3() {
        return getModuleSetting("multipurpose3");
    }

    public ModuleSettingData getMultipurpose4() {
        return getModuleSetting("multipurpose4");
    }

    public ModuleSettingData getMultipurpose5() {
        return getModuleSetting("multipurpose5");
    }

    public ModuleSettingData getTransWebContentsTabBar1() {
        return getModuleSetting("web_contents_tab_bar1");
    }

    public ModuleSettingData getTransWebContentsTabBar2() {
        return getModuleSetting("web_contents_tab_bar2");
    }

    public ModuleSettingData getTransWebContentsTabBar3() {
        return getModuleSetting("web_contents_tab_bar3");
    }

    public ModuleSettingData getTransWebContentsTabBar4() {
        return getModuleSetting("web_contents_tab_bar4");
    }

    public ModuleSettingData getTransWebContentsTabBar5() {
        return getModuleSetting("web_contents_tab_bar5");
    }
}
