/*
 * Parses the coupon download response; the DCC code is a child element also named result, separate
 * from the inherited stat attribute.
 */
package com.lv.imanara.core.maapi.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 共通クーポンのダウンロード */
@Root(name = "result", strict = false)
public class MaBaasApiDownloadCommonCouponResult extends MaBaasApiResult {

    /** DCC000=取得した DCC100=取得済み DCC101=配布枚数終了 DCC102=配布期間外 DCC999=その他のエラー */
    @Element(name = "result", required = false)
    public String result;
    /**
     * Null when the element is absent.
     */
    @Element(name = "common_coupon_download_id", required = false)
    public String commonCouponDownloadId;
}
