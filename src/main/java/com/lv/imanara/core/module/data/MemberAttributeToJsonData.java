/*
 * Plain data holder that pairs a register flag with two string-keyed maps of member attribute
 * data; LinkedHashMap keeps the keys in insertion order.
 */
package com.lv.imanara.core.module.data;

import java.util.LinkedHashMap;

public class MemberAttributeToJsonData {

    public boolean register;

    public LinkedHashMap<String, MemberAttributeData> member_attribute_data = new LinkedHashMap<>();
    public LinkedHashMap<String, MemberAttributeMultiData> member_attribute_multi_data = new LinkedHashMap<>();

}
