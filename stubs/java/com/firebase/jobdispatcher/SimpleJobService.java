/*
 * Stand-in for com.firebase.jobdispatcher.SimpleJobService (firebase-jobdispatcher, not served
 * here): runs onRunJob off the main thread and finishes the job with its result on the main
 * thread (RESULT_FAIL_RETRY asks for a reschedule).
 */
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;

public abstract class SimpleJobService extends JobService {

    public abstract int onRunJob(JobParameters job);

    @Override
    public boolean onStartJob(final JobParameters job) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = onRunJob(job);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        jobFinished(job, result == RESULT_FAIL_RETRY);
                    }
                });
            }
        }, "SimpleJobService-" + job.getTag()).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
