/*
 * Gives typed, read-only access to one module's settings object, tagged with the module name. Each
 * getter reads a key from the JSONObject passed to the constructor.
 */
package com.lv.imanara.core.module.data;

import org.json.JSONObject;

/**
 * 設定ファイルの1モジュール分の設定 (キーと値).
 * キーが無い場合、getString は null、getBoolean は false、数値は 0 を返す.
 */
public class ModuleSettingData {

    private final String moduleName;
    private final JSONObject values;

    public ModuleSettingData(String moduleName, JSONObject values) {
        this.moduleName = moduleName;
        this.values = values;
    }

    public String getModuleName() {
        return moduleName;
    }

    /** モジュールを利用するか (キー "use"). */
    public boolean getUse() {
        return getBoolean("use");
    }

    public String getString(String key) {
        // isNull is true both for a missing key and for JSON null, so both give null rather than a
        // string.
        return values.isNull(key) ? null : values.optString(key);
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }

    public int getInt(String key) {
        return values.optInt(key, 0);
    }

    public double getDouble(String key) {
        return values.optDouble(key, 0d);
    }
}
