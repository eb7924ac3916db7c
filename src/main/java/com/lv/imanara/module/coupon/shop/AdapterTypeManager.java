/*
 * Maps a list display type to an AdapterTypeValue that pairs the type with the card layout
 * resource used for its rows.
 */
package com.lv.imanara.module.coupon.shop;

import com.mv.tokai.R;

/**
 * 動的なListViewアイテムを表示するための、表示タイプ管理クラスです
 */
public class AdapterTypeManager {

    /** list type: horizontal */
    public static final int TYPE_HORIZONTAL_LIST = 0;

    /** list type: vertical*/
    public static final int TYPE_VERTICAL_LIST = 1;

    /**
     * 元になるレイアウトを取得します。
     *
     * @param type 表示タイプ
     * @return 当該表示タイプに対するレイアウト情報
     */
    public AdapterTypeValue getAdapterValue(int type) {
        // A new AdapterTypeValue is built on every call and nothing is cached, so two calls with
        // the same type return distinct objects.
        return initTypeValue(type);
    }

    private AdapterTypeValue initTypeValue(int type) {
        AdapterTypeValue adapterTypeValue;

        switch (type) {
            case TYPE_HORIZONTAL_LIST:
                adapterTypeValue = new AdapterTypeValue(
                        type,
                        R.layout.cardview_shop_for_horizontal_list);
                break;
            case TYPE_VERTICAL_LIST:
                adapterTypeValue = new AdapterTypeValue(
                        type,
                        R.layout.cardview_shop_for_vertical_list);
                break;
            default:
                // Any type other than 0 or 1 throws, so getAdapterValue(2) fails instead of
                // returning null.
                throw new IllegalArgumentException();
        }

        return adapterTypeValue;
    }
}
