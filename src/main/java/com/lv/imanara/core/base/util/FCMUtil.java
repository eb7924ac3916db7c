/*
 * Moves the push data from the notification-launch intent into MAApplication for later execution,
 * and checks whether this package has a service that can receive FCM messaging events.
 */
package com.lv.imanara.core.base.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.lv.imanara.core.base.logic.MAApplication;

import java.util.List;

/**
 * FCM（Push通知）関連のユーティリティ
 */
public class FCMUtil {

    /** 通知タップで起動されたときに、Push通知のデータが入っているBundleのキー */
    public static final String EXTRA_KEY_FCM_BUNDLE = "this_is_FCM_key";
    /** Push通知のデータのうち、起動後に実行するコマンドのキー */
    public static final String FCM_KEY_COMMAND = "cmd_trans";
    /**
     * This is the action that FCM receiving services declare, and it is used only for the service
     * query below.
     */
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /**
     * 通知から起動された場合、Push通知のコマンドをMAApplicationに保持する
     * （MAActivityが起動後にLogic.gcmCommandTranslateで実行する）
     */
    public static void initFCMMessage(Activity activity) {
        // Only a launch from a notification carries this bundle. Any other launch returns without
        // touching MAApplication.
        Bundle bundle = activity.getIntent().getBundleExtra(EXTRA_KEY_FCM_BUNDLE);
        if (bundle == null) {
            return;
        }
        // 通知からの起動なので、以前のURLスキーマ起動の印は消す
        ((MAApplication) activity.getApplicationContext()).setLaunchedByURLScheme(false);
        String command = bundle.getString(FCM_KEY_COMMAND);
        LogUtil.d("FCMUtil initFCMMessage command: " + command);
        // An empty or missing command leaves any previously stored command in place.
        if (!TextUtils.isEmpty(command)) {
            ((MAApplication) activity.getApplicationContext()).setFcmCommand(command);
        }
    }

    /**
     * Push通知を受けられる端末か（プッシュサービスがこのアプリの受信サービスに届けられるか）
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        // setPackage limits the query to this app, so the result reflects whether the app declares
        // a matching service.
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(activity.getPackageName());
        List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(intent, 0);
        // A null or empty list gives false.
        boolean available = services != null && !services.isEmpty();
        LogUtil.d("FCMUtil isGooglePlayServicesAvailable: " + available);
        return available;
    }
}
