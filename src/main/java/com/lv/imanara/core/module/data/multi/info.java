/*
 * Simple XML mapping for an element with an optional stat attribute, three optional text children,
 * and a required append_attribute_properties child, which starts as an empty instance so a freshly
 * built object already has one.
 */
package com.lv.imanara.core.module.data.multi;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class info {

    @Element(name="install_id", required=false)
    public String installId;

    @Element(name="date", required=false)
    public String date;

    @Element(name="token_result", required=false)
    public String tokenResult;

    @Element(name="append_attribute_properties", required=true)
    public AppendAttributeProperties appendAttributeProperties = new AppendAttributeProperties();

    @Attribute(required = false)
    public String stat;
}
