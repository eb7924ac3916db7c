/*
 * Maps the brand list response to Brand entries whose id, name and optional order are read from
 * XML attributes.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** ブランド一覧 API の応答 */
@Root(name = "result", strict = false)
public class ApiBrandListResult extends ApiResult {

    /**
     * Starts as an empty list, so a response without a brands element still leaves a non-null
     * list.
     */
    @ElementList(name = "brands", entry = "brand", required = false)
    public List<Brand> brands = new ArrayList<>();

    @Root(name = "brand", strict = false)
    public static class Brand {
        @Attribute(name = "id")
        public String id;
        @Attribute(name = "name")
        public String name;
        /**
         * Stays 0 when the attribute is absent.
         */
        @Attribute(name = "order", required = false)
        public int order;
    }
}
