/*
 * Wraps a horizontal ProgressDialog that callers advance by a fixed step per proceed() call and
 * close through hide(). It cannot be cancelled by the back key or an outside touch.
 */
package com.lv.imanara.core.model.view.component;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 段階ごとに進む横棒の進捗ダイアログ. proceed() 1 回で step だけ進む (max まで).
 */
@SuppressWarnings("deprecation")
public class LVProgressDialog extends ProgressDialog {

    private final int mStep;

    public LVProgressDialog(Context context, String message, String title, int max, int step) {
        super(context);
        mStep = step;
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMessage(message);
        if (title != null) {
            setTitle(title);
        }
        setMax(max);
        setCancelable(false);
    }

    /** 1 段階進める. */
    public void proceed() {
        // Clamped to max: with max 10 and step 3, four calls give 3, 6, 9, 10.
        setProgress(Math.min(getMax(), getProgress() + mStep));
    }

    /** 表示中なら閉じる. */
    @Override
    public void hide() {
        if (isShowing()) {
            dismiss();
        }
    }
}
