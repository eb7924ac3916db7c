/*
 * Holds the total number of matches and one page of shop IDs.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** 店舗検索 API の応答 (中心からの距離が近い順の店舗 ID) */
@Root(name = "result", strict = false)
public class ApiShopListResult extends ApiResult {

    /** 条件に合う店舗の総数 */
    @Element(name = "total", required = false)
    public int total;

    /**
     * Starts empty, so callers can call isEmpty without a null check when no shops element is
     * returned.
     */
    @ElementList(name = "shops", entry = "shop_id", required = false)
    public List<String> shopIds = new ArrayList<>();
}
