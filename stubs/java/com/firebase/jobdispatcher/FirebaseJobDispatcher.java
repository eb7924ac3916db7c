/*
 * Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher (firebase-jobdispatcher, not
 * served here): builds jobs and hands them to its driver.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final Driver mDriver;

    public FirebaseJobDispatcher(Driver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; throws ScheduleFailedException when the driver can't take it. */
    public void mustSchedule(Job job) {
        int result = mDriver.schedule(job);
        if (result != Driver.SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException("schedule failed: " + result);
        }
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
