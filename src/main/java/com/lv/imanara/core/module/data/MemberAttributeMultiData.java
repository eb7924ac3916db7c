/*
 * Wraps a list of values in a public field. The constructor replaces the default empty list, so
 * passing null leaves values null.
 */
package com.lv.imanara.core.module.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 複数値の会員属性 (ページへ渡す JSON 用). 保存値はカンマ区切り.
 */
public class MemberAttributeMultiData {

    public List<String> values = new ArrayList<>();

    public MemberAttributeMultiData(List<String> values) {
        this.values = values;
    }
}
