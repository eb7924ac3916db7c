package com.lv.imanara.core.maapi.result;

import com.lv.imanara.core.maapi.result.entity.CommonCoupon;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** 共通・個別クーポン一覧 (ユーザーのダウンロードID・交換IDつき) */
@Root(name = "result", strict = false)
public class MaBaasApiGetUserIndividualCouponResult extends MaBaasApiResult {

    /** 受信側で ArrayList にキャストされる (Simple XML は ArrayList を作る) */
    @ElementList(name = "common_coupon_list", entry = "common_coupon", required = false)
    public List<CommonCoupon> commonCouponList;
}
