/*
 * Adds the optional contact_code element to the common stat and message of the response.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 顧客コード API の応答 */
@Root(name = "result", strict = false)
public class ApiContactCodeResult extends ApiResult {

    @Element(name = "contact_code", required = false)
    public String contactCode;
}
