package com.calvevo.coin.step;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvevo.coin.compat.DateUtil;

/**
 * Steps per day. A day row (date = DateUtil key of that day) holds the negative step counter
 * value at the day's start, so the day's steps are the row plus the current counter; at the start
 * of the next day the counter is added, which closes it as a plain count. The row with date -1
 * holds the last saved counter value since boot. A missing day reads as Integer.MIN_VALUE.
 */
public class StepDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "steps";
    private static final int CURRENT_STEPS_DATE = -1;

    private StepDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Each caller closes what it gets, so every call opens its own helper.
     */
    public static StepDatabase getInstance(Context context) {
        return new StepDatabase(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DB_NAME + " (date INTEGER PRIMARY KEY, steps INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private int queryInt(String sql, String[] args, int defValue) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : defValue;
        } finally {
            c.close();
        }
    }

    public int getSteps(long date) {
        return queryInt("SELECT steps FROM " + DB_NAME + " WHERE date = ?",
                new String[]{String.valueOf(date)}, Integer.MIN_VALUE);
    }

    /**
     * Starts a day at the given counter value, once: the last day gets the counter added, and the
     * new day's row holds its negative.
     */
    public void insertNewDay(long date, int steps) {
        if (getSteps(date) != Integer.MIN_VALUE) return;
        addToLastEntry(steps);
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("steps", -steps);
        getWritableDatabase().insert(DB_NAME, null, values);
    }

    public void addToLastEntry(int steps) {
        getWritableDatabase().execSQL("UPDATE " + DB_NAME + " SET steps = steps + ? WHERE date = "
                + "(SELECT MAX(date) FROM " + DB_NAME + " WHERE date > 0)", new Object[]{steps});
    }

    public int getCurrentSteps() {
        return queryInt("SELECT steps FROM " + DB_NAME + " WHERE date = ?",
                new String[]{String.valueOf(CURRENT_STEPS_DATE)}, 0);
    }

    public void saveCurrentSteps(int steps) {
        ContentValues values = new ContentValues();
        values.put("date", CURRENT_STEPS_DATE);
        values.put("steps", steps);
        getWritableDatabase().insertWithOnConflict(DB_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Steps of all days before today.
     */
    public int getStoredSteps() {
        return queryInt("SELECT SUM(steps) FROM " + DB_NAME + " WHERE date > 0 AND date < ?",
                new String[]{String.valueOf(DateUtil.today())}, 0);
    }

    /**
     * Steps of the latest day before today.
     */
    public int getLastSteps() {
        return queryInt("SELECT steps FROM " + DB_NAME + " WHERE date > 0 AND date < ? ORDER BY date DESC LIMIT 1",
                new String[]{String.valueOf(DateUtil.today())}, 0);
    }

    /**
     * Removes past days left with a negative count, which were never closed.
     */
    public void cleanUpEntries() {
        getWritableDatabase().delete(DB_NAME, "date > 0 AND date < ? AND steps < 0",
                new String[]{String.valueOf(DateUtil.today())});
    }
}
