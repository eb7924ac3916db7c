/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, not served
 * here). Keeps every logged event in order and writes it to the log instead of uploading it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    /** One logged event: its name and parameters. */
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics sInstance;

    private final List<Event> mEvents = Collections.synchronizedList(new ArrayList<Event>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = (params == null) ? new Bundle() : new Bundle(params);
        mEvents.add(new Event(name, copy));
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + copy);
    }

    /** The events logged so far, oldest first. */
    public List<Event> getLoggedEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }
}
