/*
 * Starts the step service in foreground mode and builds its notification in the "steps" channel.
 * createNotificationBuilder registers the channel on every call, at minimum importance and titled
 * with notification_title, then returns a builder bound to that channel.
 */
package com.calvevo.coin.compat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.runny.earn.R;

/**
 * Android 8.0 (O) and later: the step service runs in the foreground with its notification in
 * its own channel.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationCompat {

    private static final String CHANNEL_ID = "steps";

    public static void startServiceForeground(Context context, Intent intent) {
        // After this call the started service must promote itself with startForeground within the
        // platform's time limit.
        context.startForegroundService(intent);
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_MIN);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // calls are harmless.
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
