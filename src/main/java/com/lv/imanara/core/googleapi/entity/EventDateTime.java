package com.lv.imanara.core.googleapi.entity;

/** 予定の開始・終了。終日予定は date (yyyy-MM-dd)、時刻つきは dateTime (RFC3339) */
public class EventDateTime {
    public String date;
    public String dateTime;
    public String timeZone;
}
