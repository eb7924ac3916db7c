/*
 * Stand-in for com.firebase.jobdispatcher.Driver (firebase-jobdispatcher, not served here): what
 * FirebaseJobDispatcher hands its jobs to.
 */
package com.firebase.jobdispatcher;

public interface Driver {
    int SCHEDULE_RESULT_SUCCESS = 0;
    int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 1;

    int schedule(Job job);
}
