/*
 * Restores step bookkeeping when it fires: without the 'correctShutdown' flag, the last stored
 * sensor count is added to the newest entry. Then entries are cleaned, the stored count is reset
 * to 0, the flag is removed and SensorListener is started.
 */
package com.calvevo.coin.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.calvevo.coin.compat.NotificationCompat;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// check if the application was shutdown correctly
		SharedPreferences state = context.getSharedPreferences( "pedometer", Context.MODE_PRIVATE );
		// get database
		StepDatabase db = StepDatabase.getInstance( context );
		// ShutdownReceiver already adds the count before it sets this flag, so adding it here as
		// well would count it twice.
		if ( !state.getBoolean( "correctShutdown", false ) ) {
			db.addToLastEntry( Math.max( 0, db.getCurrentSteps() ) );
		}

		db.cleanUpEntries();
		db.saveCurrentSteps( 0 );
		db.close();
		state.edit().remove( "correctShutdown" ).apply();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationCompat.startServiceForeground( context, new Intent( context, SensorListener.class ) );
		} else
			context.startService( new Intent( context, SensorListener.class ) );
	}

}
