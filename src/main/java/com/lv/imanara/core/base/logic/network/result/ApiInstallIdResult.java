package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** InstallID 正規化 API の応答 */
@Root(name = "result", strict = false)
public class ApiInstallIdResult extends ApiResult {

    @Element(name = "install_id", required = false)
    public String installId;

    /** この端末 (InstallID) の Imanara ID */
    @Element(name = "imanara_id", required = false)
    public String imanaraId;
}
