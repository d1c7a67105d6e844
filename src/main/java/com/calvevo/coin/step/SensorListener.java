/*
 * Keeps a step-counter listener alive in a service and saves its cumulative count to StepDatabase.
 * onStartCommand registers the sensor and the shutdown and time-change receivers, runs saveSteps
 * or shows the notification, and sets an alarm that restarts the service. Each sensor reading goes
 * into the static steps field and then to saveSteps, which writes only past a step or time
 * threshold and then refreshes the notification that buildNotification builds.
 */
package com.calvevo.coin.step;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import com.runny.earn.R;
import com.calvevo.coin.compat.AlarmCompat;
import com.calvevo.coin.compat.NotificationCompat;
import com.calvevo.coin.fragment.MissionFragment;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Background service which keeps the step-sensor listener alive to always get
 * the number of steps since boot.
 */
public class SensorListener extends Service implements SensorEventListener {

	private final static int NOTIFICATION_ID = 1;

	private final static long MICROSECONDS_IN_ONE_MINUTE = 60000000;
	private final static long SAVE_OFFSET_TIME = AlarmManager.INTERVAL_HOUR;
	/**
	 * saveSteps writes only when the count exceeds the last save by more than this, or when
	 * SAVE_OFFSET_TIME has passed with steps above 0.
	 */
	private final static int SAVE_OFFSET_STEPS = 500;

	/**
	 * Static, so the static buildNotification can read the latest sensor value; 0 means there has
	 * been no reading in this process yet.
	 */
	private static int steps;
	/**
	 * savedSteps and lastSaveTime start at 0 in each process, so the first positive reading
	 * triggers a save because the time test passes at once.
	 */
	private static int savedSteps;
	private static long lastSaveTime;

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy ) {
	}

	@SuppressLint({"StringFormatInvalid", "NewApi"})
	public static Notification buildNotification( Context context ) {

		// get progress
		SharedPreferences preferences = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
		// The goal falls back to the current mission threshold when no 'goal' preference is
		// stored.
		int goal = preferences.getInt( "goal", MissionFragment.rewardThresholds[MissionFragment.rewardLevel]);

		StepDatabase db = StepDatabase.getInstance(context);
		int since_boot = db.getSteps(DateUtil.today());
		if (steps == 0)
			steps = db.getCurrentSteps();
		db.close();


		Notification.Builder nb;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			nb = NotificationCompat.createNotificationBuilder(context);
		} else
			nb = new Notification.Builder(context);


		if (steps>0) {
			if (since_boot == Integer.MIN_VALUE) {
				// With no entry for today (Integer.MIN_VALUE), since_boot becomes -steps, so the
				// progress shown is 0.
				since_boot = -steps;
			}

			// Progress is steps + since_boot; e.g. steps 1500 and a stored -1200 give 300, and
			// with goal 1000 the text shows 1000 + 1200 - 1500 = 700 remaining.
			nb.setProgress(goal, steps + since_boot, false);
			nb.setContentText(
					steps + since_boot >= goal ?
							context.getString(R.string.goal_reached_notification,
									NumberFormat.getInstance(Locale.getDefault()).format((steps + since_boot))):
							context.getString(R.string.notification_text,
									NumberFormat.getInstance(Locale.getDefault()).format((goal - since_boot-steps))));
		}else {

			nb.setContentText(context.getString(R.string.your_progress_will_be_shown_here_soon));
		}

		nb.setPriority(Notification.PRIORITY_MIN)
				.setShowWhen(false)

				.setContentTitle(context.getString(R.string.notification_title))
				.setContentIntent(PendingIntent.getActivity(context, 0,
						new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(R.drawable.wrricon)
				.setOngoing(true);

		return nb.build();
	}

	/**
	 * save the step value in the database once enough steps or time have
	 * passed since the last save; returns true if it was saved
	 */
	private boolean saveSteps() {
		// only save the steps if
		if (
				// the difference to the saved steps is greater than 500
				// avoid saving to the db on every sensor update
				steps > savedSteps + SAVE_OFFSET_STEPS ||
						// OR some steps were walked and an hour has passed since the last save
						(steps > 0 && System.currentTimeMillis() > lastSaveTime
								+ SAVE_OFFSET_TIME)
								) {

			StepDatabase db = StepDatabase.getInstance(this);
			if (db.getSteps(DateUtil.today()) == Integer.MIN_VALUE) {
				// If no 'pauseCount' is stored, its default is steps, so pauseDifference is 0 and
				// the day is inserted with steps; e.g. pauseCount 1000 and steps 1500 give 500,
				// and the day is inserted with 1000.
				int pauseDifference = steps -
						getSharedPreferences( "pedometer", Context.MODE_PRIVATE ).getInt( "pauseCount", steps );

				db.insertNewDay( DateUtil.today(), steps - pauseDifference);

				if (pauseDifference > 0) {
					// update pauseCount for the new day
					getSharedPreferences("pedometer", Context.MODE_PRIVATE).edit().putInt("pauseCount", steps).commit();
				}
			}
			db.saveCurrentSteps( steps );
			db.close();

			// Recording this save point restarts both thresholds, so the next write needs 500 more
			// steps or another hour.
			savedSteps = steps;
			lastSaveTime = System.currentTimeMillis();
			showNotification();



			return true;
		} else
			return false;
	}

	private void showNotification() {
		// From Android 8.0 the service runs in the foreground, so the notification is posted
		// whatever the 'notification' preference says; below 8.0 that preference (default true)
		// decides.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForeground(NOTIFICATION_ID, buildNotification(this));
		} else {
			if (getSharedPreferences("pedometer", Context.MODE_PRIVATE).getBoolean("notification", true))
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(this));
		}
	}


	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();


	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
			sm.unregisterListener(this);
			unregisterReceiver(shutdownReceiver);
			unregisterReceiver(timeChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final BroadcastReceiver shutdownReceiver = new ShutdownReceiver();

	private void registerShutdownReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SHUTDOWN);

		registerReceiver(shutdownReceiver, filter);
	}

	/**
	 * Registers with a 5-minute maximum report latency (5 × 60,000,000 µs), so readings may arrive
	 * in batches instead of one per step.
	 */
	private void registerStepSensor() {
		// Get an instance of the SensorManager
		SensorManager mSensorManager = (SensorManager) getSystemService(
				SENSOR_SERVICE);
		try {
			// Unregistering first keeps repeated onStartCommand calls from stacking duplicate
			// sensor registrations.
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}


		// enable batching with delay of max 5 min
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(
				Sensor.TYPE_STEP_COUNTER),
				SensorManager.SENSOR_DELAY_NORMAL
				, (int) (5 * MICROSECONDS_IN_ONE_MINUTE)
		);
	}

	private final BroadcastReceiver timeChangeReceiver = new TimeChangeReceiver();

	private void registerTimeChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		registerReceiver(timeChangeReceiver, filter);
	}



	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {



		registerStepSensor();
		registerShutdownReceiver();
		registerTimeChangeReceiver();

		// saveSteps already shows the notification when it writes, so it is shown here only when
		// nothing was saved.
		if ( !saveSteps() )
			showNotification();
		long maxTime = AlarmManager.INTERVAL_HOUR + System.currentTimeMillis( );

		Context context = getApplicationContext();

		long midnight = DateUtil.getTomorrow();
		// The alarm fires at the earlier of one hour from now or DateUtil.getTomorrow(), and it
		// restarts the service so that saveSteps runs again.
		long time = Math.min(midnight, maxTime);


		AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Request code 2 with FLAG_UPDATE_CURRENT gives the same pending intent on every start, so
		// each new alarm replaces the previous one.
		PendingIntent pi = PendingIntent.getService(context, 2,
				new Intent(this, SensorListener.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			AlarmCompat.setAlarmWhileIdle(am, AlarmManager.RTC, time, pi);
		}else{
			am.set(AlarmManager.RTC, time, pi);
		}

        return START_STICKY;
	}

	@Override
	public void onSensorChanged( SensorEvent event ) {
		// ignore values too large to be a valid step count
		if ( event.values[0] > Integer.MAX_VALUE ) {
			return;
		} else {
			steps = (int) event.values[0];
			saveSteps();
		}
	}

	/**
	 * Request code 3 keeps this one-off restart separate from the code-2 alarm set in
	 * onStartCommand.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved( rootIntent );

		// Restart service in 500 ms
		( (AlarmManager) getSystemService( Context.ALARM_SERVICE ) ).set( AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getService( this, 3, new Intent( this, SensorListener.class ), 0 ) );
	}
}
