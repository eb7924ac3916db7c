/*
 * Stand-in for com.firebase.jobdispatcher.Job and its Builder (firebase-jobdispatcher, not
 * served here): a one-off job naming the JobService that does it.
 */
package com.firebase.jobdispatcher;

/**
 * Only service and tag are kept here; the library's Job also holds trigger, lifetime, constraints,
 * retry strategy and extras.
 */
public final class Job implements JobParameters {

    private final String mService;
    private final String mTag;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
    }

    @Override
    public String getService() {
        return mService;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    public static final class Builder {
        private String mService;
        private String mTag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            mService = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Job build() {
            if (mService == null || mTag == null) {
                throw new IllegalArgumentException("a job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
