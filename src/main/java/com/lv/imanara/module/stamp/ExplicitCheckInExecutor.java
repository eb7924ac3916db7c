/*
 * Runs beacon detection for an activity. Starting first stops and drops any earlier BeaconDevice,
 * so at most one device reports to this listener at a time. Each detected id is logged together
 * with the activity's window id.
 */
package com.lv.imanara.module.stamp;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.LogUtil;
import com.mv.tokai.standin.BeaconDevice;

/**
 * 音波 (DSD) またはビーコン (BLE) によるチェックイン. 検知は BeaconDevice で行う.
 */
public class ExplicitCheckInExecutor implements BeaconDevice.OnDetectedListener {

    private final MAActivity mActivity;
    private BeaconDevice mBeaconDevice;

    public ExplicitCheckInExecutor(MAActivity activity) {
        mActivity = activity;
    }

    public void startCheckInWithBeacon() {
        stop();
        mBeaconDevice = new BeaconDevice(mActivity.getApplicationContext());
        mBeaconDevice.start(this);
    }

    public void stop() {
        if (mBeaconDevice != null) {
            mBeaconDevice.stop();
            // Clearing the field makes stop a no-op when called again or before any start.
            mBeaconDevice = null;
        }
    }

    @Override
    public void onDetected(String beaconId) {
        LogUtil.d("ExplicitCheckInExecutor detected (" + mActivity.getWindowId() + "): " + beaconId);
    }
}
