/*
 * Carries the reissued imanara_id, which stays null when the response omits it.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** Imanara ID 再発行 API の応答 */
@Root(name = "result", strict = false)
public class ApiImanaraIdResult extends ApiResult {

    @Element(name = "imanara_id", required = false)
    public String imanaraId;
}
