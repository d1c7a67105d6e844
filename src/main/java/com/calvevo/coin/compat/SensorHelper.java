/*
 * Writes one debug log line per sensor the device reports, giving its name and type number.
 */
package com.calvevo.coin.compat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Logs the device's sensors, so a missing step counter shows in the log.
 */
public class SensorHelper {

    /**
     * Created eagerly and holds no state, so every caller shares the one instance.
     */
    private static final SensorHelper instance = new SensorHelper();

    public static SensorHelper getInstance() {
        return instance;
    }

    public void listSensors(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
            Log.d("SensorHelper", sensor.getName() + " type " + sensor.getType());
        }
    }
}
