/*
 * Gets one location fix, stores it on the User singleton, posts it to the server and then tells an
 * optional listener. start registers one listener with each enabled provider, GPS and network. The
 * first fix removes those updates, so one start handles one fix. mRequesting records whether
 * updates are registered, so they are only removed when needed. stop also unsubscribes any upload
 * still running.
 */
package com.lv.imanara.core.base.logic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lv.imanara.core.base.logic.network.result.ApiResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.LVLocation;

import rx.Observer;
import rx.Subscription;

/**
 * 現在地を 1 回取得して User に保存し、サーバに送ってからリスナーに知らせる。
 * 位置情報の権限があり位置情報が有効なときに start される。
 */
public class CurrentLocationSender {

    public interface OnLocationFoundListener {
        void onLocationFound(Location location);
    }

    private final MAActivity mMAActivity;
    private OnLocationFoundListener mListener;
    /**
     * The upload in progress, kept so that stop can unsubscribe it.
     */
    private Subscription mSubscription;
    /**
     * True while mLocationListener is registered with the LocationManager; stopUpdates checks it
     * before calling removeUpdates.
     */
    private boolean mRequesting;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed before the fix is handled, so the other provider does not
            // deliver a second fix and send the location again.
            stopUpdates();
            onFound(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public CurrentLocationSender(MAActivity maActivity) {
        mMAActivity = maActivity;
    }

    public void setOnLocationFoundListener(OnLocationFoundListener listener) {
        mListener = listener;
    }

    public void start() {
        // Calling start again first drops any registration and upload left over from the previous
        // run.
        stop();
        LocationManager locationManager = locationManager();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // A disabled provider is skipped. With both disabled nothing is registered and no
                // fix ever arrives.
                if (locationManager.isProviderEnabled(provider)) {
                    // A minimum time and distance of 0 ask for a fix as soon as possible, and
                    // callbacks run on the main looper.
                    locationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
                    mRequesting = true;
                }
            }
        } catch (SecurityException e) {
            LogUtil.e("CurrentLocationSender no permission: " + e);
            // Removes any provider already registered before the permission failure, for example
            // when GPS was registered and the network request threw.
            stopUpdates();
        }
    }

    public void stop() {
        stopUpdates();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) mMAActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void stopUpdates() {
        if (mRequesting) {
            locationManager().removeUpdates(mLocationListener);
            mRequesting = false;
        }
    }

    private void onFound(Location location) {
        LogUtil.d("CurrentLocationSender onFound: " + location.getLatitude() + "," + location.getLongitude());
        // Latitude and longitude are stored as strings on User before the upload starts, so they
        // stay saved even if the send fails.
        User.getInstance().setCurrentLocation(
                new LVLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
        // The upload result is only logged; a failed send does not stop the listener from being
        // told.
        mSubscription = ApiConnectManager.subscribe(ApiConnectManager.getInstance().sendCurrentLocation(
                mMAActivity.getWindowId(), location.getLatitude(), location.getLongitude()), new Observer<ApiResult>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("CurrentLocationSender send failed: " + e);
            }

            @Override
            public void onNext(ApiResult result) {
                LogUtil.d("CurrentLocationSender sent: " + (result == null ? null : result.stat));
            }
        });
        // The listener is called right after the upload starts, not after it finishes.
        if (mListener != null) {
            mListener.onLocationFound(location);
        }
    }
}
