/*
 * Starts the camera reading screen in barcode or QR mode under a request code per purpose, and
 * handles the matching results when the owning activity passes them to onActivityResult. Both QR
 * entry points use the same mode, so only the request code tells a check-in read apart. Here the
 * read text, or a cancel, is written to the log.
 */
package com.lv.imanara.module.codereader;

import android.app.Activity;
import android.content.Intent;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.MAOnActivityResultCallback;
import com.lv.imanara.core.base.util.LogUtil;
import com.mv.tokai.standin.CameraDeviceActivity;

/**
 * バーコード・QRコードの読み取り. 読み取りはカメラの読み取り画面 (CameraDeviceActivity) で行い、
 * 結果は MAActivity の onActivityResult から受け取る.
 */
public class CodeReader implements MAOnActivityResultCallback {

    /**
     * These codes must differ from any other request code the activity uses, since
     * onActivityResult filters on them.
     */
    public static final int REQUEST_CODE_BARCODE = 5001;
    public static final int REQUEST_CODE_QR_CODE = 5002;
    public static final int REQUEST_CODE_QR_CODE_FOR_CHECK_IN = 5003;

    public static void readBarcode(MAActivity activity) {
        start(activity, CameraDeviceActivity.MODE_BARCODE, REQUEST_CODE_BARCODE);
    }

    public static void readQRCode(MAActivity activity) {
        start(activity, CameraDeviceActivity.MODE_QR_CODE, REQUEST_CODE_QR_CODE);
    }

    public static void readQRCodeForCheckIn(MAActivity activity) {
        start(activity, CameraDeviceActivity.MODE_QR_CODE, REQUEST_CODE_QR_CODE_FOR_CHECK_IN);
    }

    private static void start(MAActivity activity, String mode, int requestCode) {
        LogUtil.d("CodeReader start " + mode + " requestCode:" + requestCode);
        Intent intent = new Intent(activity, CameraDeviceActivity.class);
        // The mode extra tells the camera screen which kind of code to read.
        intent.putExtra(CameraDeviceActivity.EXTRA_MODE, mode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, MAActivity activity) {
        // Returns early for other request codes, leaving those results to other handlers.
        if (requestCode != REQUEST_CODE_BARCODE && requestCode != REQUEST_CODE_QR_CODE
                && requestCode != REQUEST_CODE_QR_CODE_FOR_CHECK_IN) {
            return;
        }
        // A cancel, a failure and a missing result intent all take the cancel branch.
        if (resultCode == Activity.RESULT_OK && data != null) {
            LogUtil.d("CodeReader read (requestCode:" + requestCode + "): "
                    + data.getStringExtra(CameraDeviceActivity.EXTRA_RESULT));
        } else {
            LogUtil.d("CodeReader canceled (requestCode:" + requestCode + ")");
        }
    }
}
