/*
 * Simple XML mapping for an append_attribute_properties element; its property children sit
 * directly inside it with no wrapping list element, because the list is inline.
 */
package com.lv.imanara.core.module.data.multi;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name="append_attribute_properties")
public class AppendAttributeProperties {

    @ElementList(inline = true, name = "property", required = true)
    public List<property> property = new ArrayList<>();
}
