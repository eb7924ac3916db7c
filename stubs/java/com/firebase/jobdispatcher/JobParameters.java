/*
 * Stand-in for com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher, not served
 * here): what a running job knows about itself.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getService();

    String getTag();
}
