/*
 * Tests the mission tab. It covers step counting from a shadow step-counter sensor and the
 * StepDatabase day row, and claiming the five tasks, each through an ad or a rewarded video except
 * the first. It also covers the 15-minute countdown between claims, which must not outlive the
 * screen, and the pie chart of steps against the next threshold. `openMission` registers the
 * sensor, logs a new user in, signs tasks through the API, writes the day row and counter, then
 * opens the tab and waits for the day's sign status. MissionFragment's static state is reset
 * before each test because it would otherwise carry over between tests.
 */
package com.calvevo.coin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.fragment.MissionFragment;
import com.calvevo.coin.step.StepDatabase;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import java.time.Duration;
import java.util.List;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class MissionTest extends AppTest {

    /**
     * `BUTTONS` and `LABELS` are parallel, task by task, and are indexed 0 to 4 in the checks.
     */
    private static final int[] BUTTONS = {R.id.submit0, R.id.submit1, R.id.submit3, R.id.submit4, R.id.submit5};
    private static final int[] LABELS = {R.id.mission_txt_0, R.id.mission_txt_1, R.id.mission_txt_3, R.id.mission_txt_4, R.id.mission_txt_5};
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * The sensor object is registered only by `openMission`, so a test that logs in directly has
     * no step counter.
     */
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private String email;
    private int points;
    private MainActivity main;

    @Before
    public void resetRewards() {
        // These are static fields, so without this reset a task claimed in one test would stay
        // claimed in the next.
        MissionFragment.redeemed = new int[5];
        MissionFragment.rewardLevel = 0;
    }

    /** A new user with these tasks signed today; the day row started at counter `start`, now at `now`. */
    private View openMission(int start, int now, String... tasks) throws Exception {
        // Registered before login, so the mission screen finds a step counter.
        shadowOf(sensors).addSensor(sensor);
        main = logIn(email = newUser(""));
        points = MainActivity.getIntPref(ApiConfig.totalPointsKey, 0);
        for (String task : tasks) asUser("/api/saveMission", "taskId", task);
        StepDatabase db = StepDatabase.getInstance(app);
        // Shown steps are the counter minus the row's start, e.g. 13500 - 10000 = 3500, shown as
        // "3,500". With `start` 0 no row is written and the first sensor reading starts it.
        if (start > 0) db.insertNewDay(DateUtil.today(), start);
        db.saveCurrentSteps(now);
        db.close();
        click(main.findViewById(R.id.navigation_mission));
        // The tab is ready once today's sign status is in `signedDays`.
        waitFor(() -> MissionFragment.signedDays != null && MissionFragment.signedDays.containsKey(DateUtil.today()));
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    static void idle(long seconds) {
        // Advances the main looper's clock by the given seconds and runs what falls due; HomeTest
        // uses it too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void claimingSubmitsAtOnceAddsTenPointsAndStartsCountdown() throws Exception {
        View v = openMission(10000, 13500);
        assertEquals("3,500", text(v, R.id.steps));

        // Task 1 needs no ad: the claim goes out at once and the server total goes from 1000 to
        // 1010.
        clickUntil(v.findViewById(R.id.submit0), string(R.string.error_msg_signed_success));
        assertEquals(1010, server.pointsOf(email));
        assertEquals(points + 10, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
        assertEquals(string(R.string.title_extra_finish_btn), text(v, R.id.mission_txt_0));
        assertFalse(v.findViewById(R.id.submit0).isEnabled());

        // The other reachable tasks wait 15 minutes.
        assertTrue(text(v, R.id.m_date).matches("下次領取時間：(15:00|14:59)"));
        assertEquals("1/1", text(v, R.id.submit1));
        assertFalse(v.findViewById(R.id.submit1).isEnabled());
        // After 61 seconds the countdown reads 13:59 or 13:58.
        idle(61);
        assertTrue(text(v, R.id.m_date).matches("下次領取時間：13:5[89]"));
        // After a total of 15 minutes and 1 second the countdown is hidden and task 2 can be
        // tapped.
        idle(14 * 60);
        assertEquals(View.GONE, v.findViewById(R.id.m_date).getVisibility());
        assertTrue(v.findViewById(R.id.submit1).isEnabled());
    }

    /** Opens another tab at once, before the answers on their way arrive. */
    private void leave() {
        // `clickAtOnce` switches before queued answers are handled, so they arrive after the
        // screen is gone.
        clickAtOnce(main, main.findViewById(R.id.navigation_home));
    }

    @Test
    public void noCountdownOutlivesTheScreen() throws Exception {
        View v = openMission(10000, 13500);
        // Tapped twice before the answers: the second countdown replaces the first.
        v.findViewById(R.id.submit0).performClick();
        clickUntil(v.findViewById(R.id.submit0), string(R.string.error_msg_have_signed));
        leave();
        // Gives the late answers time to arrive while another tab is shown.
        idle(2);

        // Left before the sign code comes: the countdown starts when the screen is opened again.
        click(main.findViewById(R.id.navigation_mission));
        // Waits out the interval so task 2 is enabled on the new screen.
        idle(15 * 60);
        View again = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        int shown = ShadowDialog.getShownDialogs().size();
        // Task 2 goes through the ad; the ad dialog still appears after the tab has been left.
        again.findViewById(R.id.submit1).performClick();
        leave();
        waitFor(() -> latestDialog(shown) != null && "這是一則廣告（替身）".equals(message(latestDialog(shown))));
        idle(2);
        click(main.findViewById(R.id.navigation_mission));
        again = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        // On return the countdown has been started again and reads between 14:50 and 14:59.
        assertTrue(text(again, R.id.m_date).matches("下次領取時間：14:5[0-9]"));
    }

    @Test
    public void laterSignsGoThroughTheInterstitialOrTheRewardedVideo() throws Exception {
        String ad = "這是一則廣告（替身）";
        // 18000 - 10000 = 8000 steps reaches all five tasks; T1001 is already signed through the
        // API.
        View v = openMission(10000, 18000, "T1001");
        // The server's status marks task 1 redeemed.
        assertEquals(string(R.string.title_extra_finish_btn), text(v, R.id.mission_txt_0));

        // Task 2: interstitial; closing it submits nothing, clicking it does.
        clickUntil(v.findViewById(R.id.submit1), ad);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Closing the ad with the negative button shows the sign-failed message and submits
        // nothing.
        assertEquals(string(R.string.titel_get_sd_sign_fail), message(latestDialog(0)));
        idle(15 * 60);
        clickUntil(v.findViewById(R.id.submit1), ad);
        clickUntil(positive(), string(R.string.error_msg_signed_success));
        // 1000, plus 10 for T1001 signed through the API, plus 10 for task 2.
        assertEquals(1020, server.pointsOf(email));

        // Task 3: rewarded video, submitted once watched to the end.
        idle(15 * 60);
        clickUntil(v.findViewById(R.id.submit3), "這是一則獎勵影片廣告（替身）");
        clickUntil(positive(), string(R.string.error_msg_signed_success));
        assertEquals(1030, server.pointsOf(email));
        // `points` was read before T1001 was signed, so the local total grows only by the two
        // claims made in the app.
        assertEquals(points + 20, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
        assertEquals(string(R.string.title_extra_finish_btn), text(v, R.id.mission_txt_3));
    }

    @Test
    public void buttonsAndChartFollowTheThresholds() throws Exception {
        View v = openMission(0, 0);
        // counter, steps today, reachable buttons, the chart's missing-steps slice (0: none)
        int[][] cases = {{20000, 0, 1, 1000}, {20999, 999, 1, 1}, {21000, 1000, 2, 2000}, {28000, 8000, 5, 0}};
        for (int[] c : cases) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{c[0]}).setTimestamp(1).build());
            assertEquals(String.format("%,d", c[1]), text(v, R.id.steps));
            for (int i = 0; i < 5; i++) {
                assertEquals(i < c[2], v.findViewById(BUTTONS[i]).isEnabled());
                assertEquals(string(i < c[2] ? R.string.title_extra_got_btn : R.string.title_extra_progress_btn), text(v, LABELS[i]));
            }
            List<PieModel> slices = ((PieChart) v.findViewById(R.id.graph)).getData();
            assertEquals(c[1], (int) slices.get(0).getValue());
            // With nothing missing the chart holds only the steps slice.
            assertEquals(c[3] == 0 ? 1 : 2, slices.size());
            if (c[3] > 0) assertEquals(c[3], (int) slices.get(1).getValue());
        }
        // The first reading started the day's row.
        StepDatabase db = StepDatabase.getInstance(app);
        // The row stores the first reading negated, so steps are this value plus the current
        // counter.
        assertEquals(-20000, db.getSteps(DateUtil.today()));
        db.close();
    }

    @Test
    public void noStepCounterShowsItsDialog() throws Exception {
        MainActivity main = logIn(newUser(""));
        // No sensor was added in this test, so opening the mission tab shows the no-sensor dialog.
        assertEquals(string(R.string.no_sensor_explain), clickForDialog(main.findViewById(R.id.navigation_mission)));
    }
}
