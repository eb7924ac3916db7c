/*
 * Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (firebase-jobdispatcher, not served
 * here). Play services reaches a job's service through the app's manifest entry with the
 * ACTION_EXECUTE intent filter; this driver finds the service the same way and runs the job in
 * this process: it creates the service on the main thread and starts the job there.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class GooglePlayDriver implements Driver {

    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    private static final String TAG = "GooglePlayDriver";

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int schedule(final Job job) {
        Intent intent = new Intent(ACTION_EXECUTE).setClassName(mContext, job.getService());
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service declared for " + job.getService() + " with " + ACTION_EXECUTE);
            return SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        final JobService service;
        try {
            service = (JobService) Class.forName(services.get(0).serviceInfo.name).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "can't create " + job.getService(), e);
            return SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.start(mContext, job);
            }
        });
        return SCHEDULE_RESULT_SUCCESS;
    }
}
