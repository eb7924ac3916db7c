/*
 * Parses the shop detail response; getShopList returns the same list object that was parsed.
 */
package com.lv.imanara.core.maapi.result;

import com.lv.imanara.core.maapi.result.entity.Shop;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** 店舗詳細 (指定店舗IDの店舗一覧) */
@Root(name = "result", strict = false)
public class MaBaasApiShopDetailResult extends MaBaasApiResult {

    /**
     * Null when the response has no shop_list element.
     */
    @ElementList(name = "shop_list", entry = "shop", required = false)
    public List<Shop> shopList;

    public List<Shop> getShopList() {
        return shopList;
    }
}
