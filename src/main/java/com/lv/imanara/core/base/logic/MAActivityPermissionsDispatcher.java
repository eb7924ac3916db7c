/*
 * Gates three activity features behind runtime permissions: fine location, camera and record
 * audio. Each WithPermissionCheck method calls the matching MAActivity method at once when the
 * permission is already held. Otherwise it stores a pending request in a static field and asks the
 * system, using its own request code. onRequestPermissionsResult, when fed the activity's results,
 * matches that code. On approval it grants the pending request, which calls the same feature
 * method with the saved PermissionsCallback, and on refusal it calls the activity's denied
 * handler. It clears the pending field in both cases.
 */
package com.lv.imanara.core.base.logic;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * All state is static, so there is at most one pending request per permission across all
 * MAActivity instances, and a second request overwrites the first.
 */
final class MAActivityPermissionsDispatcher {

    /**
     * The request codes are 0 for location, 1 for camera and 2 for record audio, and they must
     * stay distinct because onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_ONNEEDSACCESSFINELOCATION = 0;



    private static final String[] PERMISSION_ONNEEDSACCESSFINELOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};



    /**
     * Holds the request to grant once the user answers, and it is reset to null after the result
     * is handled.
     */
    private static GrantableRequest PENDING_ONNEEDSACCESSFINELOCATION;

    private MAActivityPermissionsDispatcher() {
    }

    static void onNeedsAccessFineLocationWithPermissionCheck(MAActivity target, PermissionsCallback permissionsCallback) {
        // hasSelfPermissions checks every permission in the array, and each array here holds one.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONNEEDSACCESSFINELOCATION)) {
            target.onNeedsAccessFineLocation(permissionsCallback);
        } else {

            // The pending request is stored before asking because the answer arrives later,
            // through onRequestPermissionsResult.
            PENDING_ONNEEDSACCESSFINELOCATION = new MAActivityOnNeedsAccessFineLocationPermissionRequest(target, permissionsCallback);

            ActivityCompat.requestPermissions(target, PERMISSION_ONNEEDSACCESSFINELOCATION, REQUEST_ONNEEDSACCESSFINELOCATION);

        }
    }



    private static final int REQUEST_ONNEEDSRECORDAUDIO = 2;

    private static final String[] PERMISSION_ONNEEDSRECORDAUDIO = new String[] {"android.permission.RECORD_AUDIO"};

    private static GrantableRequest PENDING_ONNEEDSRECORDAUDIO;

    /**
     * Follows the same flow as location, with request code 2 and the record audio permission.
     */
    static void onNeedsRecordAudioWithPermissionCheck(MAActivity target, PermissionsCallback permissionsCallback) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONNEEDSRECORDAUDIO)) {
            target.onNeedsRecordAudio(permissionsCallback);
        } else {

            PENDING_ONNEEDSRECORDAUDIO = new MAActivityOnNeedsRecordAudioPermissionRequest(target, permissionsCallback);

            ActivityCompat.requestPermissions(target, PERMISSION_ONNEEDSRECORDAUDIO, REQUEST_ONNEEDSRECORDAUDIO);

        }
    }


    private static final int REQUEST_ONNEEDSCAMERA = 1;

    private static final String[] PERMISSION_ONNEEDSCAMERA = new String[] {"android.permission.CAMERA"};

    private static GrantableRequest PENDING_ONNEEDSCAMERA;

    /**
     * Follows the same flow as location, with request code 1 and the camera permission.
     */
    static void onNeedsCameraWithPermissionCheck(MAActivity target,PermissionsCallback permissionsCallback) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONNEEDSCAMERA)) {
            target.onNeedsCamera(permissionsCallback);
        } else {

            PENDING_ONNEEDSCAMERA = new MAActivityOnNeedsCameraPermissionRequest(target, permissionsCallback);

            ActivityCompat.requestPermissions(target, PERMISSION_ONNEEDSCAMERA, REQUEST_ONNEEDSCAMERA);

        }



    }





    /**
     * verifyPermissions decides approval from grantResults, and unknown request codes fall to
     * default and are ignored.
     */
    static void onRequestPermissionsResult(MAActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONNEEDSACCESSFINELOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The null check covers a result that arrives when no request is pending, for
                    // example a second result for the same code.
                    if (PENDING_ONNEEDSACCESSFINELOCATION != null) {
                        PENDING_ONNEEDSACCESSFINELOCATION.grant();
                    }

                } else {

                    target.onDeniedAccessFineLocation();

                }
                // Clearing the field on both outcomes stops a later result from granting a stale
                // request.
                PENDING_ONNEEDSACCESSFINELOCATION = null;
                break;


            case REQUEST_ONNEEDSCAMERA:

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_ONNEEDSCAMERA != null) {
                        PENDING_ONNEEDSCAMERA.grant();
                    }

                } else {

                    target.onDeniedCamera();

                }
                // The field is cleared on both outcomes for the same reason as for location.
                PENDING_ONNEEDSCAMERA = null;
                break;

            case REQUEST_ONNEEDSRECORDAUDIO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_ONNEEDSRECORDAUDIO != null) {
                        PENDING_ONNEEDSRECORDAUDIO.grant();
                    }

                } else {

                    target.onDeniedRecordAudio();

                }

                // The field is cleared on both outcomes for the same reason as for location.
                PENDING_ONNEEDSRECORDAUDIO = null;
                break;

            default:
                break;
        }
    }



    /**
     * Holds the activity through a weak reference so that a request kept in a static field does
     * not stop it from being collected, and every method returns quietly once the activity is
     * gone.
     */
    private static final class MAActivityOnNeedsAccessFineLocationPermissionRequest implements GrantableRequest {

        private final WeakReference<MAActivity> weakTarget;

        private final PermissionsCallback permissionsCallback;


        private MAActivityOnNeedsAccessFineLocationPermissionRequest(MAActivity target, PermissionsCallback permissionsCallback) {
            this.weakTarget = new WeakReference<MAActivity>(target);
            this.permissionsCallback = permissionsCallback;

        }

        /**
         * proceed asks again with the same code, so its answer also comes back through
         * onRequestPermissionsResult.
         */
        @Override
        public void proceed() {
            MAActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_ONNEEDSACCESSFINELOCATION, REQUEST_ONNEEDSACCESSFINELOCATION);
        }

        /**
         * cancel treats the request as refused and calls the denied handler.
         */
        @Override
        public void cancel() {
            MAActivity target = weakTarget.get();
            if (target == null) return;



            target.onDeniedAccessFineLocation();

        }

        /**
         * grant is reached from onRequestPermissionsResult after approval and hands the saved
         * callback to the feature method.
         */
        @Override
        public void grant() {
            MAActivity target = weakTarget.get();
            if (target == null) return;
            target.onNeedsAccessFineLocation(permissionsCallback);
        }
    }

    /**
     * Works like the location request, but for the camera permission and its handlers.
     */
    private static final class MAActivityOnNeedsCameraPermissionRequest implements GrantableRequest {

        private final WeakReference<MAActivity> weakTarget;
        private final PermissionsCallback permissionsCallback;



        // コンストラクタ
        private MAActivityOnNeedsCameraPermissionRequest(MAActivity target, PermissionsCallback permissionsCallback) {
            this.weakTarget = new WeakReference<MAActivity>(target);
            this.permissionsCallback = permissionsCallback;
        }

        @Override
        public void proceed() {
            MAActivity target = weakTarget.get();
            if (target == null) return;

            ActivityCompat.requestPermissions(target, PERMISSION_ONNEEDSCAMERA, REQUEST_ONNEEDSCAMERA);
        }

        @Override
        public void cancel() {
            MAActivity target = weakTarget.get();
            if (target == null) return;

            target.onDeniedCamera();
        }

        @Override
        public void grant() {
            MAActivity target = weakTarget.get();
            if (target == null) return;

            target.onNeedsCamera(permissionsCallback);
        }
    }

    /**
     * Works like the location request, but for the record audio permission and its handlers.
     */
    private static final class MAActivityOnNeedsRecordAudioPermissionRequest implements GrantableRequest {

        private final WeakReference<MAActivity> weakTarget;
        private final PermissionsCallback permissionsCallback;


        // コンストラクタ
        private MAActivityOnNeedsRecordAudioPermissionRequest(MAActivity target, PermissionsCallback permissionsCallback) {
            this.weakTarget = new WeakReference<MAActivity>(target);
            this.permissionsCallback = permissionsCallback;
        }

        @Override
        public void proceed() {
            MAActivity target = weakTarget.get();
            if (target == null) return;

            ActivityCompat.requestPermissions(target, PERMISSION_ONNEEDSRECORDAUDIO, REQUEST_ONNEEDSRECORDAUDIO);
        }

        @Override
        public void cancel() {
            MAActivity target = weakTarget.get();
            if (target == null) return;
            target.onDeniedRecordAudio();
        }

        @Override
        public void grant() {
            MAActivity target = weakTarget.get();
            if (target == null) return;
            target.onNeedsRecordAudio(permissionsCallback);
        }
    }

}
