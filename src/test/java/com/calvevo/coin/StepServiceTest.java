/*
 * Robolectric tests of the step-counting service SensorListener. They feed step-counter readings
 * through a shadow sensor and check four things: the two values kept in StepDatabase (today's row
 * and the stored counter), the foreground notification text and progress, the rescheduled alarm,
 * and the effect of shutdown and boot broadcasts. newProcess runs before each test and resets the
 * service's static counters, so calling it again inside a test stands for a process restart. The
 * assertions within a test build on the readings before them.
 */
package com.calvevo.coin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.fragment.MissionFragment;
import com.calvevo.coin.step.SensorListener;
import com.calvevo.coin.step.StepDatabase;
import com.runny.earn.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

public class StepServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private ServiceController<SensorListener> service;

    @Before
    public void newProcess() throws Exception {
        // The service's counters are static: a new process starts them at 0.
        for (String name : new String[]{"steps", "savedSteps", "lastSaveTime"}) {
            Field f = SensorListener.class.getDeclaredField(name);
            f.setAccessible(true);
            // lastSaveTime gets a Long zero and the two counters get an Integer zero.
            f.set(null, name.equals("lastSaveTime") ? (Object) 0L : (Object) 0);
        }
        // The goal the mission screen sets at 3,000 to 4,999 steps: 5,000.
        MissionFragment.rewardLevel = 3;
        // The sensor is added before the service is built and started, so a step counter is
        // present when the service starts.
        shadowOf(sensors).addSensor(sensor);
        service = Robolectric.buildService(SensorListener.class).create().startCommand(0, 1);
    }

    /** The counter reads this value; returns the day row and the stored counter. */
    private int[] step(float counter) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{counter}).setTimestamp(1).build());
        // The result is index 0 for today's row and index 1 for the stored counter.
        return rows();
    }

    private int[] rows() {
        StepDatabase db = StepDatabase.getInstance(app);
        int[] rows = {db.getSteps(DateUtil.today()), db.getCurrentSteps()};
        // Each read closes the instance it got from getInstance.
        db.close();
        return rows;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper lets the registered receivers handle the broadcast before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text() {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceStoresStepsPostsProgressAndReschedulesAlarm() throws Exception {
        // The start time bounds the alarm check below; the time since then becomes its tolerance.
        long before = System.currentTimeMillis();
        assertEquals(string(R.string.your_progress_will_be_shown_here_soon), text());
        // The first reading of 5000 makes today's row -5000, so the row plus the counter gives
        // today's steps.
        assertEquals(-5000, step(5000)[0]);
        assertEquals(6200, step(6200)[1]);
        // 3,800 is the 5,000 goal minus 1,200 steps (6200 - 5000).
        assertEquals(app.getString(R.string.notification_text, "3,800"), text());
        assertEquals(1200, shadowOf(service.get()).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        // Under 500 more steps within the hour: not saved.
        assertEquals(6200, step(6650)[1]);

        // Each start replaces the one alarm: an hour on, or midnight if sooner.
        service.startCommand(0, 2);
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        long at = Math.min(DateUtil.getTomorrow(), before + AlarmManager.INTERVAL_HOUR);
        // The delta is the time elapsed since before, because the service reads its own clock.
        assertEquals(at, alarms.get(0).getTriggerAtMs(), System.currentTimeMillis() - before);
        assertEquals(SensorListener.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void countsSurviveShutdownAndBoot() throws Exception {
        step(5000);
        step(6200);
        broadcast(Intent.ACTION_SHUTDOWN);
        service.destroy();
        // The counter restarts at 0 after boot: the day row is closed at 1,200 steps.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // -5000 + 6200 = 1200.
        assertEquals(1200, rows()[0]);
        assertEquals(0, rows()[1]);
        // The boot broadcast also restarts the service.
        assertEquals(SensorListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Statics return to 0 and a new service starts, while the database keeps 1200 and 0.
        newProcess();
        assertEquals(300, step(300)[1]);
        // 3,500 = 5000 - (1200 + 300).
        assertEquals(app.getString(R.string.notification_text, "3,500"), text());

        // Without a clean shutdown the boot adds the last saved counter.
        service.destroy();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The saved 300 is added to 1200.
        assertEquals(1500, rows()[0]);
        assertEquals(0, rows()[1]);
    }
}
