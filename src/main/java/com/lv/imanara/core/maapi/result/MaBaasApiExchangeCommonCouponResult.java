/*
 * Parses the coupon exchange response; the ECC code is a child element named result, independent
 * of the inherited stat attribute.
 */
package com.lv.imanara.core.maapi.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 共通クーポンの交換 (使用) */
@Root(name = "result", strict = false)
public class MaBaasApiExchangeCommonCouponResult extends MaBaasApiResult {

    /** ECC000=交換した ECC100=利用番号 (ダウンロードID・交換コード) 違い ECC101=交換済み ECC102=期間外 ECC999=その他のエラー */
    @Element(name = "result", required = false)
    public String result;
    /**
     * Null when the element is absent.
     */
    @Element(name = "common_coupon_exchange_id", required = false)
    public String commonCouponExchangeId;
}
