/*
 * Holds one push history entry; every field is an optional string and is null when its element is
 * missing.
 */
package com.lv.imanara.core.maapi.result.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/** プッシュ通知履歴 1件 (送信日時は JST yyyyMMddHHmmss) */
@Root(name = "push_history", strict = false)
public class PushHistory implements Serializable {

    @Element(name = "push_id", required = false)
    public String pushId;
    /**
     * This is the notification text inside the entry, not the error message of the enclosing
     * MaBaasApiResult.
     */
    @Element(name = "message", required = false)
    public String message;
    @Element(name = "command", required = false)
    public String command;
    @Element(name = "send_date", required = false)
    public String sendDate;
}
