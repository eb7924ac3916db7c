package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * アプリサーバ API の応答の共通部分 ({@code <result stat="ok">...</result>}).
 */
@Root(name = "result", strict = false)
public class ApiResult {

    /** 処理結果 ("ok" 以外は失敗) */
    @Attribute(name = "stat", required = false)
    public String stat;

    /** 失敗時のメッセージ */
    @Attribute(name = "message", required = false)
    public String message;

    public boolean isOk() {
        return "ok".equals(stat);
    }
}
