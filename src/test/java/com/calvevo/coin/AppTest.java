package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import backend.BackendServer;
import com.android.volley.RequestQueue;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseActivity;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.fragment.FriendsFragment;
import com.calvevo.coin.fragment.HomeFragment;
import com.calvevo.coin.fragment.MissionFragment;
import com.calvevo.coin.fragment.PointsFragment;
import com.calvevo.coin.fragment.PointsHistoryFragment;
import com.calvevo.coin.fragment.ProfileFragment;
import com.calvevo.coin.fragment.RedeemFragment;
import com.calvevo.coin.fragment.RedeemHistoryFragment;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric against the backend stand-in, started once per sandbox on a free
 * port of 127.0.0.1 and named by the server.url setting before the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final BackendServer server = BackendServer.start(0);

    static {
        System.setProperty("server.url", server.url());
    }

    @Before
    public void setDeviceIdAndClearStatics() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        // The preferences and the screens' day caches are static and outlive a test.
        BaseActivity.prefs = null;
        HomeFragment.loadedProfiles = null;
        MissionFragment.signedDays = null;
        ProfileFragment.loadedProfiles = null;
        PointsFragment.loadedDates = null;
        RedeemFragment.loadedDates = null;
        RedeemHistoryFragment.loadedDates = null;
        PointsHistoryFragment.loadedDates = null;
        FriendsFragment.loadedFriends = null;
        // A fresh tab-change count: no interstitial within a test's first four tab changes.
        Field counter = MainActivity.class.getDeclaredField("adCounter");
        counter.setAccessible(true);
        counter.setInt(null, 1);
    }

    /** Answers still on their way would be delivered on the main looper of the next test. */
    @After
    public void cancelRequests() throws Exception {
        Field queue = MyApplication.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue requests = (RequestQueue) queue.get(MyApplication.getInstance());
        if (requests != null) requests.cancelAll((RequestQueue.RequestFilter) request -> true);
    }

    /** Runs the main looper, where Volley delivers answers, until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    /** Posts a form to the stand-in directly, for a test's own setup. */
    protected static String post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private static int users;

    /** Registers a new user with the stand-in and returns its email; the password is "pw". */
    protected static String newUser(String referNo) throws Exception {
        String email = "user" + (++users) + "_" + System.nanoTime() + "@example.com";
        post("/api/register", "username", "u" + users + System.nanoTime() % 100000, "password", "pw",
                "email", email, "referno", referNo, "unid", "test-device");
        return email;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and runs the screen change it commits, with no answer delivered meanwhile. */
    protected static void clickAtOnce(MainActivity main, View view) {
        view.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the done screen that `from` started, clicks its button, and checks it closes and opens `next`. */
    protected static void doneScreenOpens(Activity from, Class<? extends Activity> done, Class<?> next) {
        Intent intent = nextStarted(from);
        assertEquals(done.getName(), intent.getComponent().getClassName());
        Activity doneActivity = Robolectric.buildActivity(done, intent).setup().get();
        click(doneActivity.findViewById(R.id.submit));
        assertTrue(doneActivity.isFinishing());
        assertEquals(next.getName(), nextStarted(doneActivity).getComponent().getClassName());
    }

    /** Logs in through the login screen and opens the main screen it starts. */
    protected static MainActivity logIn(String email) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, "pw");
        click(login.findViewById(R.id.submit));
        waitFor(() -> login.isFinishing());
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The dialog shown last after the first `since` ones, of either dialog class; no progress dialog. */
    protected static Dialog latestDialog(int since) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= since; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) return shown.get(i);
        }
        return null;
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the view and returns the message of the next dialog shown. */
    protected static String clickForDialog(View view) throws Exception {
        final int before = ShadowDialog.getShownDialogs().size();
        click(view);
        waitFor(() -> latestDialog(before) != null);
        return message(latestDialog(before));
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog shown last. */
    protected static void clickDialogButton(int which) {
        Dialog dialog = latestDialog(0);
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        click(button);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** Posts as the logged-in user. */
    protected static void asUser(String path, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        System.arraycopy(new String[]{"userNo", MainActivity.getStringPref(ApiConfig.userNoKey, ""),
                "userToken", MainActivity.getStringPref(ApiConfig.userTokenKey, "")}, 0, all, 0, 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        post(path, all);
    }

    /** Clicks the view and waits until a dialog with this message shows. */
    protected static void clickUntil(View view, String message) throws Exception {
        int before = ShadowDialog.getShownDialogs().size();
        click(view);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().skip(before)
                .anyMatch(d -> d.findViewById(android.R.id.message) != null && message.equals(message(d))));
    }

    /** The positive button of the app dialog shown last. */
    protected static View positive() {
        return ((android.app.AlertDialog) latestDialog(0)).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
