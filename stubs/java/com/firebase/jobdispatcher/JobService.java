/*
 * Stand-in for com.firebase.jobdispatcher.JobService (firebase-jobdispatcher, not served here):
 * a service that does scheduled jobs. The driver attaches it to the app and starts the job on the
 * main thread; jobFinished ends it.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public abstract class JobService extends Service {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;
    public static final int RESULT_FAIL_NORETRY = 2;

    /** Returns true while the job goes on in the background; it then calls jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    void start(Context context, JobParameters job) {
        attachBaseContext(context);
        // The library's start-up has made the default FirebaseApp before any job runs.
        FirebaseApp.initializeApp(context);
        onCreate();
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Log.i("JobService", "job " + job.getTag() + " finished, needsReschedule=" + needsReschedule);
        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
