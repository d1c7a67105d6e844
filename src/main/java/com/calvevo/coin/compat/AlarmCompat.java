package com.calvevo.coin.compat;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Android 6.0 (M) and later: an alarm that also fires while the device idles.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AlarmCompat {

    public static void setAlarmWhileIdle(AlarmManager am, int type, long time, PendingIntent pi) {
        am.setAndAllowWhileIdle(type, time, pi);
    }
}
