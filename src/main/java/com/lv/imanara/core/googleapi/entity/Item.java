/*
 * Plain holder for one entry of Events.items, filled field by field from the response JSON.
 */
package com.lv.imanara.core.googleapi.entity;

/** カレンダーの予定1件 */
public class Item {
    public String id;
    public String summary;
    public String description;
    /** 終日予定は date、時刻つきは dateTime */
    public EventDateTime start;
    public EventDateTime end;
}
