/*
 * Keeps PendingIntent request codes in one place, with each code read through id().
 */
package com.lv.imanara.core.module.data;

/**
 * PendingIntent のリクエストコード.
 */
public enum PendingIntentId {
    FCM(1);

    private final int id;

    PendingIntentId(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
