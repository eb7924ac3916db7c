/*
 * Parses the push history response into PushHistory entries.
 */
package com.lv.imanara.core.maapi.result;

import com.lv.imanara.core.maapi.result.entity.PushHistory;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** プッシュ通知履歴 */
@Root(name = "result", strict = false)
public class MaBaasApiPushHistoryResult extends MaBaasApiResult {

    /**
     * Null rather than empty when push_history_list is absent.
     */
    @ElementList(name = "push_history_list", entry = "push_history", required = false)
    public List<PushHistory> pushHistoryList;
}
