/*
 * Simple XML binding for one attribute definition: key is a required attribute, use and type are
 * optional, and title comes from a child element. isMulti is true only for the exact type "multi",
 * so a missing or different type counts as single. A missing use attribute leaves use false.
 */
package com.lv.imanara.core.module.data.multi;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 会員属性の項目定義 (append_attribute_properties の property 要素).
 * type は "single" (単一値) か "multi" (カンマ区切りの複数値).
 */
@Root(name = "property", strict = false)
public class property {

    @Attribute(name = "key")
    public String key;

    @Attribute(name = "use", required = false)
    public boolean use;

    @Attribute(name = "type", required = false)
    public String type;

    @Element(name = "title", required = false)
    public String title;

    public boolean isUse() {
        return use;
    }

    public boolean isMulti() {
        return "multi".equals(type);
    }
}
