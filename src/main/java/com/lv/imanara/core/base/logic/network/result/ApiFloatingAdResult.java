/*
 * Holds the ID, text, link and image of one floating ad, each read from its own optional element
 * and left null when absent.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** フローティング広告 API の応答 (広告がない場合 cm_id は空) */
@Root(name = "result", strict = false)
public class ApiFloatingAdResult extends ApiResult {

    @Element(name = "cm_id", required = false)
    public String cmId;

    @Element(name = "cm_text", required = false)
    public String cmText;

    @Element(name = "cm_link", required = false)
    public String cmLink;

    @Element(name = "cm_image", required = false)
    public String cmImage;
}
