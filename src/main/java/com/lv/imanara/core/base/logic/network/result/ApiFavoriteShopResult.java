/*
 * Reads the shop_id entries inside favorite_shops; the list stays empty, not null, when that
 * element is missing.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** お気に入り店舗の登録・削除・一覧送信 API の応答 (サーバに登録されたお気に入り店舗 ID) */
@Root(name = "result", strict = false)
public class ApiFavoriteShopResult extends ApiResult {

    @ElementList(name = "favorite_shops", entry = "shop_id", required = false)
    public List<String> shopIds = new ArrayList<>();
}
