package com.mv.tokai.standin;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the sound (DSD) / BLE beacon detector of the check-in SDK. This machine has no
 * microphone or Bluetooth beacon, so a started detector listens but never detects anything.
 */
public class BeaconDevice {

    public interface OnDetectedListener {
        void onDetected(String beaconId);
    }

    private final Context mContext;
    private OnDetectedListener mListener;

    public BeaconDevice(Context context) {
        mContext = context;
    }

    public void start(OnDetectedListener listener) {
        mListener = listener;
        Log.d("BeaconDevice", "listening (no beacon hardware here) for " + mContext.getPackageName());
    }

    public void stop() {
        mListener = null;
    }
}
