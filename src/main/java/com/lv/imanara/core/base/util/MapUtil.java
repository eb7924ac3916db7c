/*
 * Turns the configured default search span in km into a map zoom level.
 */
package com.lv.imanara.core.base.util;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.module.data.ModuleSettingData;

/**
 * 地図表示の補助.
 */
public final class MapUtil {

    /** 経度 1 度あたりの距離 (km, 赤道上). */
    private static final double KM_PER_DEGREE = 111.32;

    private MapUtil() {
    }

    /**
     * 店舗検索設定の初期表示幅 (shop_search_map_default_span_longtitude, km) が
     * 地図の幅 (256 タイル単位) に収まるズームレベル.
     */
    public static double getDefaultZoomLevel() {
        ModuleSettingData setting = ModuleSettingManager.getInstance().getShopCouponSearchSetting();
        double spanKm = setting.getDouble("shop_search_map_default_span_longtitude");
        double spanDegrees = spanKm / KM_PER_DEGREE;
        // The result is log2 of how many times the span fits into 360°. For example, 10 km gives
        // about 0.0898°, 360/0.0898 is about 4008, and the zoom is about 11.97. Halving the span
        // adds 1.
        return Math.log(360.0 / spanDegrees) / Math.log(2);
    }
}
