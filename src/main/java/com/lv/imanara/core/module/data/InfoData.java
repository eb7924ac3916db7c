/*
 * Holds one news item, filled either by the full constructor or by Simple XML from an info
 * element. Fields are bound through @Element, and unknown elements are ignored because strict is
 * false. Being Serializable lets User store it as the selected news item in a file. toShareString
 * joins the non-empty title, text and link into a single string for sharing.
 */
package com.lv.imanara.core.module.data;

import android.text.TextUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * お知らせ (ニュース) 1件. 選択中のお知らせとしてシリアライズ保存される.
 */
@Root(name = "info", strict = false)
public class InfoData implements Serializable {

    @Element(name = "info_id", required = false)
    private String info_id;
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "text", required = false)
    private String text;
    @Element(name = "link_url", required = false)
    private String link_url;
    @Element(name = "image_url", required = false)
    private String image_url;
    /** 公開日時 (JST yyyyMMddHHmmss) */
    @Element(name = "release_date", required = false)
    private String release_date;

    /**
     * Leaves all fields null; when filled from XML, any element that is absent stays null because
     * none is required.
     */
    public InfoData() {
    }

    public InfoData(String info_id, String title, String text, String link_url, String image_url, String release_date) {
        this.info_id = info_id;
        this.title = title;
        this.text = text;
        this.link_url = link_url;
        this.image_url = image_url;
        this.release_date = release_date;
    }

    public String getInfo_id() {
        return info_id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink_url() {
        return link_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getRelease_date() {
        return release_date;
    }

    /** 共有用の文字列 (タイトル、本文、リンク). */
    public String toShareString() {
        // A newline goes only between parts that are present: title "T" and link "L" with empty
        // text give "T\nL"; if all three are empty, the result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(title)) sb.append(title);
        if (!TextUtils.isEmpty(text)) sb.append(sb.length() > 0 ? "\n" : "").append(text);
        if (!TextUtils.isEmpty(link_url)) sb.append(sb.length() > 0 ? "\n" : "").append(link_url);
        return sb.toString();
    }
}
