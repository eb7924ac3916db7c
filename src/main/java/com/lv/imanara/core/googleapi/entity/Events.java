package com.lv.imanara.core.googleapi.entity;

import java.util.List;

/** カレンダーの予定一覧 (Google Calendar API v3 events.list の応答) */
public class Events {
    /** カレンダー名 */
    public String summary;
    public String timeZone;
    public String nextPageToken;
    public List<Item> items;
}
