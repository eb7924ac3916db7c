/*
 * Fetches a page of calendar events through a Retrofit interface bound to the configured API
 * domain and delivers the decoded Events to an Observer. Each execGet call builds a fresh
 * RestAdapter with the caller's ErrorHandler. It runs the HTTP request on the RxJava io scheduler
 * and hands the results to the Android main thread through MAIN_THREAD. The returned Subscription
 * lets the caller unsubscribe to stop delivery.
 */
package com.lv.imanara.core.googleapi;

import android.os.Handler;
import android.os.Looper;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.googleapi.entity.Events;

import java.util.concurrent.Executor;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * カレンダーの予定一覧 (Google Calendar API v3 events.list) を取得する。
 * 接続先は設定 (ModuleSettingManager.CALENDAR_API_DOMAIN)、応答は JSON。結果は UI スレッドで返す。
 */
public class GoogleCalendarApiUtil {

    interface CalendarApi {
        /**
         * calendarId is placed into the path; every other parameter becomes a query-string entry.
         */
        @GET("/calendars/{calendarId}/events")
        Observable<Events> events(@Path("calendarId") String calendarId, @Query("key") String apiKey,
                                  @Query("orderBy") String orderBy, @Query("singleEvents") String singleEvents,
                                  @Query("timeZone") String timeZone, @Query("timeMin") String timeMin,
                                  @Query("timeMax") String timeMax, @Query("maxResults") String maxResults,
                                  @Query("pageToken") String pageToken);
    }

    /**
     * This Scheduler posts each task to a Handler on the main looper, so observer callbacks run on
     * the UI thread in the order they were posted.
     */
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    });

    public static Subscription execGet(String calendarId, String apiKey, String orderBy, String singleEvents, String timeZone,
                                       String timeMin, String timeMax, String maxResults, String pageToken,
                                       Observer<Events> observer, ErrorHandler errorHandler) {
        CalendarApi api = new RestAdapter.Builder()
                .setEndpoint(ModuleSettingManager.CALENDAR_API_DOMAIN)
                .setErrorHandler(errorHandler)
                .build()
                .create(CalendarApi.class);
        // subscribeOn keeps the network call off the calling thread, and observeOn moves onNext,
        // onError and onCompleted to the UI thread.
        return api.events(calendarId, apiKey, orderBy, singleEvents, timeZone, timeMin, timeMax, maxResults, pageToken)
                .subscribeOn(Schedulers.io())
                .observeOn(MAIN_THREAD)
                .subscribe(observer);
    }
}
