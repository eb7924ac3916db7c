/*
 * Receives Firebase Cloud Messaging callbacks. A message with a non-empty data map is handed to
 * the shared notification helper. A new token schedules MAFCMRegistrationJobService through
 * Firebase JobDispatcher, so registration runs as a separate job and not inside this callback. The
 * two callbacks share no state beyond the constants.
 */
package com.dortalor;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.NotificationHelper;
import com.lv.imanara.core.module.data.PendingIntentId;

import java.util.Map;

/**
 * FCM用Serviceクラス
 */
public class MAFCMListenerService extends FirebaseMessagingService {

    /**
     * Request code taken from the shared PendingIntentId table and passed with every notification
     * this service shows.
     */
    private static final int PENDING_INTENT_ID = PendingIntentId.FCM.id();
    // 通知ID
    public static final int NOTIFICATION_ID = 11111;

    /**
     * デフォルトコンストラクタ
     */
    public MAFCMListenerService(){
        super();
    }

    /**
     * メッセージが送信された際に呼び出される
     * @param remoteMessage　メッセージ本体
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // メッセージ受信
        LogUtil.d("MAFCMListenerService onMessageReceived: メッセージが到着しました");

        // 通知
        Map<String, String> params = remoteMessage.getData();
        // Messages with an empty data map show nothing here.
        if (params.size() > 0) {
            // Push通知から来ているデータを取得
            LogUtil.d("remoteMessage: data " + params);
            NotificationHelper.showNotification(getApplicationContext(), params, PENDING_INTENT_ID, NOTIFICATION_ID);
        }
    }

    /**
     * トークンの更新時に呼び出される。
     * @param token　更新後のトークン
     */
    @Override
    public void onNewToken(String token) {
        // The token argument is not passed on; the scheduled job reads the current token itself
        // when it runs.
        LogUtil.d("MAFCMListenerService onNewToken");

        // JobDispatcher生成
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));

        // ServiceクラスとタグからJobを生成
        Job job = dispatcher.newJobBuilder()
                .setService(MAFCMRegistrationJobService.class)
                .setTag(MAFCMRegistrationJobService.TAG)
                .build();

        // Jobのスケジュールに登録
        dispatcher.mustSchedule(job);
    }
}
