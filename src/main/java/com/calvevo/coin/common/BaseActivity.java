package com.calvevo.coin.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;

import com.runny.earn.R;

/**
 * Shared base of the app's activities. The preferences are static so that fragments and other
 * screens can read and write them through MainActivity's static helpers; each activity assigns
 * prefs in onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    public static SharedPreferences prefs;
    public ProgressDialog progressDialog;
    public Context appContext;
    public String deviceId;
    public String token;

    public static String getStringPref(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static int getIntPref(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void putStringPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public static void putIntPref(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Opens the given screen and closes this one.
     */
    public void navigateTo(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        finish();
    }

    public void showDialog(String title, String message) {
        showDialog(this, title, message);
    }

    /**
     * An information dialog with a close button, also used by the fragments.
     */
    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_report_black_24dp)
                .setPositiveButton(R.string.title_close, null)
                .show();
    }

    public static boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Pads text with padChar up to length: on the left when left is 1, otherwise on the right.
     * Longer text is kept as it is.
     */
    public static String pad(String text, int length, int left, char padChar) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            if (left == 1) padded.insert(0, padChar);
            else padded.append(padChar);
        }
        return padded.toString();
    }

    /**
     * Like pad with zeros, but the result is cut to exactly length characters, keeping the last
     * ones when padding on the left (the low digits of a number) and the first ones otherwise.
     */
    public static String padWithZerosTruncated(String text, int length, int left) {
        String padded = pad(text, length, left, '0');
        return left == 1 ? padded.substring(padded.length() - length) : padded.substring(0, length);
    }
}
