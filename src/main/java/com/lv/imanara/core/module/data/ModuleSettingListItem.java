/*
 * Immutable item of a settings list holding an ID, a sort order, a display name and a description,
 * all fixed by the constructor. Nothing here sorts by order; it is only carried for callers.
 */
package com.lv.imanara.core.module.data;

/**
 * 設定ファイルのリスト (例: garbage_correction_route_master) の1項目.
 */
public class ModuleSettingListItem {

    private final String id;
    private final int order;
    private final String name;
    private final String description;

    public ModuleSettingListItem(String id, int order, String name, String description) {
        this.id = id;
        this.order = order;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
