/*
 * Wraps one value in a public field, so a serializer that uses field names writes it as an object
 * with a single value key.
 */
package com.lv.imanara.core.module.data;

/**
 * 単一値の会員属性 (ページへ渡す JSON 用).
 */
public class MemberAttributeData {

    public String value;

    public MemberAttributeData(String value) {
        this.value = value;
    }
}
