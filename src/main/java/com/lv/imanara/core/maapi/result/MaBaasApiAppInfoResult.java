package com.lv.imanara.core.maapi.result;

import com.lv.imanara.core.module.data.InfoData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** アプリ情報 (新着ニュース件数と、そのニュース) */
@Root(name = "result", strict = false)
public class MaBaasApiAppInfoResult extends MaBaasApiResult {

    /** 指定日時より後に公開されたニュースの件数 */
    @Element(name = "new_match", required = false)
    public int newMatch;

    /** 指定日時より後に公開されたニュース (新しい順) */
    @ElementList(name = "info_list", entry = "info", required = false)
    public List<InfoData> infoList;
}
