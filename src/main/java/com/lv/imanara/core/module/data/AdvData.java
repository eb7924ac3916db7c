/*
 * Immutable holder for one ad's ID, text, link and image URL, all set once in the constructor and
 * read through getters. toString lists all four fields for logging.
 */
package com.lv.imanara.core.module.data;

/**
 * フローティング広告 (CM) 1件.
 */
public class AdvData {

    private final String cmId;
    private final String cmText;
    private final String cmLink;
    private final String cmImageURL;

    public AdvData(String cmId, String cmText, String cmLink, String cmImageURL) {
        this.cmId = cmId;
        this.cmText = cmText;
        this.cmLink = cmLink;
        this.cmImageURL = cmImageURL;
    }

    public String getCmId() {
        return cmId;
    }

    public String getCmText() {
        return cmText;
    }

    public String getCmLink() {
        return cmLink;
    }

    public String getCmImageURL() {
        return cmImageURL;
    }

    @Override
    public String toString() {
        // Null fields print as "null" through string concatenation.
        return "AdvData{cmId=" + cmId + ", cmText=" + cmText + ", cmLink=" + cmLink + ", cmImageURL=" + cmImageURL + "}";
    }
}
