/*
 * Maps the version check response: the update type, the latest app version, and the newest common
 * resource version with its zip URL.
 */
package com.lv.imanara.core.base.logic.network.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** バージョン情報 API の応答 */
@Root(name = "result", strict = false)
public class ApiVersionResult extends ApiResult {

    /**
     * The update type arrives as a string, so callers compare it with equals against these
     * constants rather than parsing a number.
     */
    public static final String VERSION_UP_NONE = "0";
    public static final String VERSION_UP_NORMAL = "1";
    public static final String VERSION_UP_FORCE = "2";

    /** 0: 不要, 1: 任意アップデート, 2: 強制アップデート */
    @Element(name = "version_up_type", required = false)
    public String versionUpType;

    /**
     * Optional; stays null when the element is absent.
     */
    @Element(name = "latest_version", required = false)
    public String latestVersion;

    /** 最新の共通リソースのバージョン */
    @Element(name = "common_resource_version", required = false)
    public String commonResourceVersion;

    /** 最新の共通リソース (zip) の URL */
    @Element(name = "common_resource_url", required = false)
    public String commonResourceUrl;
}
