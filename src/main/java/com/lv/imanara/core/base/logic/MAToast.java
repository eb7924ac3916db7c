/*
 * Creates a toast through Toast.makeText with the arguments passed on unchanged; the private
 * constructor prevents instances.
 */
package com.lv.imanara.core.base.logic;

import android.content.Context;
import android.widget.Toast;

/**
 * アプリ共通のトースト.
 */
public final class MAToast {

    private MAToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
