/*
 * Carries the coupon count as text and parses it only when asked.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 最終地点の周りにあるクーポン件数 API の応答 */
@Root(name = "result", strict = false)
public class ApiCouponCountResult extends ApiResult {

    @Element(name = "coupon_count", required = false)
    public String couponCount;

    /**
     * Any value that is not a plain integer, including null, gives 0, e.g. "12" gives 12 and
     * "12.0" gives 0.
     */
    public int getCouponCountToInt() {
        try {
            return Integer.parseInt(couponCount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
