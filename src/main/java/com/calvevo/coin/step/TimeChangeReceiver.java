package com.calvevo.coin.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A changed clock or time zone moves midnight, so the step service runs again to save under the
 * right day and reschedule its alarm.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SensorListener.class));
    }
}
