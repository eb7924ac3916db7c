/*
 * Immutable pair of a display type code and the layout resource inflated for it; the shop card
 * adapters read the layout id from it.
 */
package com.lv.imanara.module.coupon.shop;

/**
 * 表示タイプと、そのタイプで使うレイアウトの組です.
 */
public class AdapterTypeValue {

    private final int type;
    private final int layoutId;

    public AdapterTypeValue(int type, int layoutId) {
        this.type = type;
        this.layoutId = layoutId;
    }

    public int getType() {
        return type;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
