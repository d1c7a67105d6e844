package com.calvevo.coin.compat;

import java.util.Calendar;

/**
 * Day keys: the epoch milliseconds of local midnight. The same value keys the step database rows,
 * the screens' per-day caches and the todayKey request field.
 */
public class DateUtil {

    public static long today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Local midnight at the start of tomorrow.
     */
    public static long getTomorrow() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today());
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }
}
