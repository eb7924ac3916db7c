/*
 * Parses the point-total response into a balance plus an optional nested element for the nearest
 * expiry.
 */
package com.lv.imanara.core.maapi.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** ポイント履歴の集計 (保有ポイントと直近の失効予定) */
@Root(name = "result", strict = false)
public class MaBaasApiGetPointHistoryTotalResult extends MaBaasApiResult {

    /** 現在の保有ポイント */
    @Element(name = "point_barance", required = false)
    public int pointBarance;
    /** 最も近い失効予定 (なければ null) */
    @Element(name = "point_newest_expiration", required = false)
    public PointNewestExpiration pointNewestExpiration;

    /**
     * The nested element is mapped by Simple XML; pointCount is 0 when its element is missing,
     * because the field is a primitive int.
     */
    public static class PointNewestExpiration {
        @Element(name = "point_count", required = false)
        public int pointCount;
        /** 失効日時 (JST yyyyMMddHHmmss) */
        @Element(name = "point_expiration_date", required = false)
        public String pointExpirationDate;
    }
}
