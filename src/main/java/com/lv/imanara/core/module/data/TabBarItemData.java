package com.lv.imanara.core.module.data;

/**
 * タブバーの1項目. タップ時は reflectionMethodName の Logic のメソッドを呼ぶ.
 */
public class TabBarItemData {

    private final int order;
    private final String title;
    /** アイコンの drawable 名 */
    private final String icon;
    /** Logic のルート名 (例: transTop) */
    private final String reflectionMethodName;
    /** このタブの基点となる画面の window id */
    private final String baseWindowId;
    /** バッジの種類 (lastpos / news / favorite_shop / benefits / common_coupon / push_box / mycoupon, 無しは空) */
    private final String badge;

    public TabBarItemData(int order, String title, String icon, String reflectionMethodName, String baseWindowId, String badge) {
        this.order = order;
        this.title = title;
        this.icon = icon;
        this.reflectionMethodName = reflectionMethodName;
        this.baseWindowId = baseWindowId;
        this.badge = badge;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getReflectionMethodName() {
        return reflectionMethodName;
    }

    public String getBaseWindowId() {
        return baseWindowId;
    }

    public String getBadge() {
        return badge;
    }
}
