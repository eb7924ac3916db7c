/*
 * Shows confirmation dialogs and builds spinner progress dialogs for an Activity. Button labels
 * come from string resources. The OK/Cancel and Retry/Cancel variants differ only in their
 * positive label, and both go through one private builder that adds a negative button. The OK-only
 * variant builds its dialog directly with a single button. Every show method displays its dialog
 * at once. createProgress only configures a dialog, and the caller must show and dismiss it.
 */
package com.mv.tokai.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.mv.tokai.R;

public class WaonDialogUtil {

    /**
     * Shared by the two-button variants, so a change to dialog setup here affects both. A button
     * with a null listener still dismisses the dialog when pressed, but nothing else runs.
     */
    private static void showDialog(@NonNull Activity targetActivity, String message,
                                           String positiveButton, DialogInterface.OnClickListener positiveButtonListener,
                                           String negativeButton, DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(targetActivity)
                .setMessage(message)
                .setPositiveButton(positiveButton, positiveButtonListener)
                .setNegativeButton(negativeButton, negativeButtonListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Nothing sets the dialog non-cancelable, so the back key can close it without either
        // listener being called.
        alertDialog.show();
    }

    /**
     * 独自定義のダイアログを表示する
     * @param targetActivity ターゲットアクティビティ
     * @param message 表示メッセージ
     * @param okButtonListener OKボタン押下時のリスナー
     */
    public static void showOkDialog(@NonNull Activity targetActivity, String message,
                               DialogInterface.OnClickListener okButtonListener) {
        // Labels are read through the application context rather than the activity. Only a
        // positive button is added, so okButtonListener is the only callback.
        String okButton = targetActivity.getApplicationContext().getString(R.string.aeon_dialog_ok);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(targetActivity)
                .setMessage(message)
                .setPositiveButton(okButton, okButtonListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * 独自定義のダイアログを表示する
     *
     * @param targetActivity ターゲットアクティビティ
     * @param message 表示メッセージ
     * @param okButtonListener OKボタン押下時のリスナー
     * @param cancelButtonListener Cancelボタン押下時のリスナー
     */
    public static void showOkCancelDialog(@NonNull Activity targetActivity, String message,
                                          DialogInterface.OnClickListener okButtonListener,
                                          DialogInterface.OnClickListener cancelButtonListener) {
        String okButton = targetActivity.getApplicationContext().getString(R.string.aeon_dialog_ok);
        String cancelButton = targetActivity.getApplicationContext().getString(R.string.aeon_dialog_cancel);
        showDialog(targetActivity, message,
                okButton, okButtonListener,
                cancelButton, cancelButtonListener);
    }

    /**
     * 独自定義のダイアログを表示する
     *
     * @param targetActivity ターゲットアクティビティ
     * @param message 表示メッセージ
     * @param retryButtonListener リトライボタン押下時のリスナー
     * @param cancelButtonListener Cancelボタン押下時のリスナー
     */
    public static void showRetryCancelDialog(@NonNull Activity targetActivity, String message,
                                             DialogInterface.OnClickListener retryButtonListener,
                                             DialogInterface.OnClickListener cancelButtonListener) {

        // The positive button reads the retry label. Callers must treat retryButtonListener as a
        // request to try the operation again.
        String retryButton = targetActivity.getApplicationContext().getString(R.string.aeon_dialog_retry);
        String cancelButton = targetActivity.getApplicationContext().getString(R.string.aeon_dialog_cancel);
        showDialog(targetActivity, message,
                retryButton, retryButtonListener,
                cancelButton, cancelButtonListener);
    }


    /**
     * The returned dialog is not shown. The caller must call show() and later dismiss() on it.
     */
    public static ProgressDialog createProgress(Context context, String message) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(message);
        // Non-cancelable means the back key cannot close the spinner, so every path that shows it
        // must also dismiss it.
        progress.setCancelable(false);
        return progress;
    }
}
