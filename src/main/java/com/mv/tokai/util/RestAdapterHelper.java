/*
 * Builds the Retrofit REST adapter that the caller uses to reach the API domain from
 * ModuleSettingManager. Calls go through OkHttp with 60-second timeouts, and XML bodies are
 * converted with SimpleXmlConverter. The caller's ErrorHandler is attached.
 */
package com.mv.tokai.util;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RestAdapterHelper {

    public static RestAdapter getRestAdapter(final ErrorHandler errorHandler) {
        // NONE turns off all request and response logging. Change this value to trace traffic.
        final RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;


        // Each call makes a new OkHttpClient, so adapters built by separate calls share no
        // connection pool or settings.
        final OkHttpClient okHttpClient = new OkHttpClient();
        // 応答タイムアウト時間を60秒に設定
        okHttpClient.setReadTimeout(60L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60L, TimeUnit.SECONDS);

        // The given errorHandler is passed to the builder as it is, so the caller decides how
        // failed calls are reported.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ModuleSettingManager.MA_BAAS_API_DOMAIN)
                .setClient(new OkClient(okHttpClient))
                .setConverter(new SimpleXmlConverter())
                .setLogLevel(logLevel)
                .setErrorHandler(errorHandler)
                .build();
        return restAdapter;
    }

}
