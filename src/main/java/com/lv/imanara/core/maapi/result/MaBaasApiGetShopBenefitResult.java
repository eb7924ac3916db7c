/*
 * Parses the shop benefit response into a list of BenefitData entries.
 */
package com.lv.imanara.core.maapi.result;

import com.lv.imanara.core.maapi.result.entity.BenefitData;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** 店舗特典 */
@Root(name = "result", strict = false)
public class MaBaasApiGetShopBenefitResult extends MaBaasApiResult {

    /**
     * Null, not empty, when the list element is missing from the response.
     */
    @ElementList(name = "benefit_data_list", entry = "benefit_data", required = false)
    public List<BenefitData> benefitDataList;
}
