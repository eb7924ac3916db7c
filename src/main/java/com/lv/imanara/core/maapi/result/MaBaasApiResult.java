package com.lv.imanara.core.maapi.result;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * MA BaaS API の応答の共通部分。&lt;result stat="ok"&gt;…&lt;/result&gt; の形 (multi.info と同じく stat は属性)。
 * stat が "ok" 以外のときは message に理由が入る。
 */
public abstract class MaBaasApiResult {

    @Attribute(required = false)
    public String stat;

    @Element(name = "message", required = false)
    public String message;
}
