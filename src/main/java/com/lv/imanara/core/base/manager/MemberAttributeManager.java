/*
 * Supplies member attribute definitions, taking the list that setProperties saved in preferences
 * when there is one and the setting file's list otherwise. It also turns the stored attribute
 * values into a MemberAttributeToJsonData object. Each value is read from PreferencesManager by
 * its property key, and only definitions marked in use are included.
 */
package com.lv.imanara.core.base.manager;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.module.data.MemberAttributeData;
import com.lv.imanara.core.module.data.MemberAttributeMultiData;
import com.lv.imanara.core.module.data.MemberAttributeToJsonData;
import com.lv.imanara.core.module.data.multi.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 会員属性の項目定義と、保存された会員属性値.
 * 項目定義はサーバから受け取ったもの (setProperties で保存) を優先し、無ければ設定ファイルのもの.
 */
public final class MemberAttributeManager {

    private static final String KEY_PROPERTIES = "MEMBER_ATTRIBUTE_PROPERTIES";

    private MemberAttributeManager() {
    }

    /** サーバから受け取った項目定義 (info の append_attribute_properties) を保存する. */
    public static void setProperties(List<property> properties) {
        SharedPreferencesUtil.saveCacheByJson(KEY_PROPERTIES, properties);
    }

    public static List<property> getPropertyList() {
        List<property> saved = SharedPreferencesUtil.loadCacheByEntity(KEY_PROPERTIES, new TypeToken<List<property>>() {
        });
        // Only a null load falls back to the setting file; a saved empty list is used as it is and
        // hides the setting file's definitions.
        return saved != null ? saved : ModuleSettingManager.getInstance().getMemberAttributeProperties();
    }

    /** キーの項目定義. 定義の無いキーは利用しない項目 (isUse() が false) として返す. */
    public static property getProperty(String key) {
        // Linear scan: with duplicate keys the first one wins, and key must be non-null because
        // equals is called on it.
        for (property p : getPropertyList()) {
            if (key.equals(p.key)) {
                return p;
            }
        }
        // The placeholder has only its key set and is not added to the stored list.
        property unused = new property();
        unused.key = key;
        return unused;
    }

    /** 利用する項目の保存値をページへ渡す形にまとめる. 複数値はカンマ区切りで保存されている. */
    public static MemberAttributeToJsonData createMemberAttributeToJsonData() {
        MemberAttributeToJsonData data = new MemberAttributeToJsonData();
        data.register = PreferencesManager.isRegisterAttribute();
        for (property p : getPropertyList()) {
            if (!p.isUse()) {
                continue;
            }
            String value = PreferencesManager.getMemberAttributeValue(p.key);
            if (p.isMulti()) {
                // Example: "a,b" becomes [a, b], and an empty or null value becomes an empty list;
                // split drops trailing empty parts, so "a,," gives [a]. The list from
                // Arrays.asList cannot grow or shrink.
                List<String> values = TextUtils.isEmpty(value) ? new ArrayList<String>() : Arrays.asList(value.split(","));
                data.member_attribute_multi_data.put(p.key, new MemberAttributeMultiData(values));
            } else {
                // The stored value goes in unchanged, and it may be null when nothing was saved
                // for the key.
                data.member_attribute_data.put(p.key, new MemberAttributeData(value));
            }
        }
        return data;
    }
}
