/*
 * Typed get and set wrappers over one preferences file, plus JSON caching through Gson built on
 * the string accessors. Each call fetches the file again through prefs(), so
 * PreferencesManager.context must already be set before the first use.
 */
package com.lv.imanara.core.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lv.imanara.core.base.manager.PreferencesManager;

/**
 * アプリ共通の SharedPreferences へのアクセス.
 * PreferencesManager.init で用意されたコンテキストと、ファイル名 PreferencesManager.TAG を使う.
 */
public final class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this app. A null PreferencesManager.context makes this
        // line throw NullPointerException.
        return PreferencesManager.context.getSharedPreferences(PreferencesManager.TAG, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Reading a key that was stored with another type throws ClassCastException.
        return prefs().getBoolean(key, defValue);
    }

    /** キーが無い場合は true を返す. */
    public static boolean getBooleanNonKeyTrue(String key) {
        return getBoolean(key, true);
    }

    public static void setBoolean(String key, boolean value) {
        // apply changes the in-memory value at once and writes to disk in the background, so a get
        // right after sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key gives null here, while getBoolean gives false and getInt gives 0.
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void setFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /** オブジェクトを JSON にして保存する. */
    public static void saveCacheByJson(String key, Object value) {
        // Creates a new Gson on each call. A null value is stored as the JSON text "null".
        setString(key, new Gson().toJson(value));
    }

    /** saveCacheByJson で保存した JSON を指定の型に戻す. 保存が無ければ null. */
    public static <T> T loadCacheByEntity(String key, TypeToken<T> typeToken) {
        String json = getString(key);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps generic parameters, so new TypeToken<List<Shop>>(){} restores Shop
        // objects rather than maps. Malformed JSON makes Gson throw.
        return new Gson().fromJson(json, typeToken.getType());
    }
}
