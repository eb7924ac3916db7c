/*
 * Starts the camera screen in receipt mode for a result. As an activity-result callback, it then
 * picks out its own answer by request code and logs either the read text or a cancellation.
 */
package com.lv.imanara.module.reciptocr;

import android.app.Activity;
import android.content.Intent;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.MAOnActivityResultCallback;
import com.lv.imanara.core.base.util.LogUtil;
import com.mv.tokai.standin.CameraDeviceActivity;

/**
 * レシートの OCR 読み取り. 読み取りはカメラの読み取り画面 (CameraDeviceActivity) で行い、
 * 結果は MAActivity の onActivityResult から受け取る.
 */
public class ReceiptOCRReader implements MAOnActivityResultCallback {

    public static final int REQUEST_CODE_RECEIPT = 5101;

    public static void readReceipt(MAActivity activity) {
        LogUtil.d("ReceiptOCRReader readReceipt");
        Intent intent = new Intent(activity, CameraDeviceActivity.class);
        intent.putExtra(CameraDeviceActivity.EXTRA_MODE, CameraDeviceActivity.MODE_RECEIPT);
        activity.startActivityForResult(intent, REQUEST_CODE_RECEIPT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, MAActivity activity) {
        // Results for any other request code return without logging anything.
        if (requestCode != REQUEST_CODE_RECEIPT) {
            return;
        }
        // Both a non-OK result and an OK result with no data intent are logged as canceled.
        if (resultCode == Activity.RESULT_OK && data != null) {
            LogUtil.d("ReceiptOCRReader read: " + data.getStringExtra(CameraDeviceActivity.EXTRA_RESULT));
        } else {
            LogUtil.d("ReceiptOCRReader canceled");
        }
    }
}
