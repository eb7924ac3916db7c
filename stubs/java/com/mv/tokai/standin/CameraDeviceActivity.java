package com.mv.tokai.standin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the camera reading screens of the barcode/QR scanner and the receipt OCR SDK.
 * This machine has no camera, so nothing can be read: the screen answers RESULT_CANCELED at once.
 * A reading hands back RESULT_OK with the read text in EXTRA_RESULT.
 */
public class CameraDeviceActivity extends Activity {

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_RESULT = "result";
    public static final String MODE_BARCODE = "barcode";
    public static final String MODE_QR_CODE = "qr_code";
    public static final String MODE_RECEIPT = "receipt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
