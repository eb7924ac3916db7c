package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** FCM 登録 ID 登録 API の応答 */
@Root(name = "result", strict = false)
public class ApiRegistrationIdResult extends ApiResult {

    /** 登録結果 ("true" / "false") */
    @Element(name = "registered", required = false)
    public String registered;

    public boolean getResultToBoolean() {
        return isOk() && Boolean.parseBoolean(registered);
    }
}
