/*
 * Builds and posts local notifications on the core default channel; each one opens OpeningActivity
 * when tapped. showNotification turns a push payload map into a notification and copies the whole
 * map into the launch intent. showAlarmMessage takes its title, text and bundle from a broadcast
 * receiver's intent. On API 26 and later, createDefaultNotificationChannel must have run first,
 * because both builders post to CHANNEL_DEFAULT_ID.
 */
package com.lv.imanara.core.base.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.lv.imanara.module.basic.OpeningActivity;
import com.mv.tokai.R;

import java.util.Map;

public class NotificationHelper {

    private static final String EXTRA_KEY_ALERT_TITLE = "ALERT_TITLE";
    private static final String EXTRA_KEY_ALERT_DESCRIPTION = "ALERT_DESCRIPTION";
    /**
     * Used by both builders and by the channel that createDefaultNotificationChannel registers, so
     * all three must stay the same string.
     */
    private static final String CHANNEL_DEFAULT_ID = "core_default_channel";

    public static void showNotification(Context context, Map<String, String> data, int requestCode, int notificationId) {
        // Removes any notification already shown under this id before building the replacement.
        getManager(context).cancel(notificationId);

        String notifyTitle = context.getString(R.string.app_name);
        // The body comes only from the "message" entry; if the payload has none, the text is null
        // and only the app-name title is shown.
        String notifyMessage = data.get("message");
        Intent intent = new Intent(context, OpeningActivity.class);
        Bundle bundle = new Bundle();
        // Copies every payload entry, so OpeningActivity receives the full push data under
        // FCMUtil.EXTRA_KEY_FCM_BUNDLE, not just the message.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtra(FCMUtil.EXTRA_KEY_FCM_BUNDLE, bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        PendingIntent contentIntent;
        // With FLAG_UPDATE_CURRENT, a later notification using the same requestCode overwrites the
        // extras of the earlier PendingIntent. For example, two pushes both sent with requestCode
        // 1 both open with the second payload, so distinct requestCodes keep their bundles
        // separate.
        contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID);
        builder.setSmallIcon(R.drawable.gcm_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(notifyTitle);
        builder.setContentText(notifyMessage);
        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        builder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(notifyTitle)
                .bigText(notifyMessage));
        builder.setDefaults(Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        getManager(context).notify(notificationId, builder.build());
    }

    /**
     * Unlike showNotification, this method does not cancel an existing notification first and sets
     * no large icon. Title and text come from the ALERT_TITLE and ALERT_DESCRIPTION extras, and
     * the FCM bundle is forwarded unchanged.
     */
    public static void showAlarmMessage(Context context, Intent receiverIntent, int requestCode, int notificationId) {

        Intent nIntent = new Intent(context, OpeningActivity.class);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // If the receiver intent carries no bundle, OpeningActivity gets a null extra under this
        // key.
        nIntent.putExtra(FCMUtil.EXTRA_KEY_FCM_BUNDLE, receiverIntent.getBundleExtra(FCMUtil.EXTRA_KEY_FCM_BUNDLE));

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID);
        builder.setSmallIcon(R.drawable.gcm_icon);
        builder.setContentTitle(receiverIntent.getStringExtra(EXTRA_KEY_ALERT_TITLE));
        builder.setContentText(receiverIntent.getStringExtra(EXTRA_KEY_ALERT_DESCRIPTION));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(receiverIntent.getStringExtra(EXTRA_KEY_ALERT_TITLE))
                .bigText(receiverIntent.getStringExtra(EXTRA_KEY_ALERT_DESCRIPTION)));
        builder.setDefaults(Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        getManager(context).notify(notificationId, builder.build());
    }

    /**
     * On API 26 and later, notifications posted to a channel id that has not been created are not
     * displayed. This must therefore run before the first showNotification or showAlarmMessage
     * call on those versions.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createDefaultNotificationChannel(Context context){
        NotificationChannel channel = new
                NotificationChannel(CHANNEL_DEFAULT_ID, context.getString(R.string.notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
        getManager(context).createNotificationChannel(channel);
    }


    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

}
