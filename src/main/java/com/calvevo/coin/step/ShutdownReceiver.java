/*
 * Records a clean shutdown: it restarts SensorListener and sets 'correctShutdown' so BootReceiver
 * skips its own add. It then stores the saved count as a new entry for today or adds it to the
 * last entry.
 */
package com.calvevo.coin.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvevo.coin.compat.DateUtil;

public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SensorListener.class));
        // commit() writes synchronously, so the flag is saved before the database work starts.
        context.getSharedPreferences("pedometer", Context.MODE_PRIVATE).edit().putBoolean("correctShutdown", true).commit();
        StepDatabase db = StepDatabase.getInstance(context);
        if (db.getSteps(DateUtil.today()) == Integer.MIN_VALUE) {
            int steps = db.getCurrentSteps();
            db.insertNewDay(DateUtil.today(), steps);
        } else {
            db.addToLastEntry(db.getCurrentSteps());
        }
        db.close();
    }
}
