/*
 * Tests the four weekly missions on the points tab. They need 3, 7, 14 and 21 signed tasks, or
 * whatever `weekly.required` is set to; `restore` puts the default back after each test.
 * `openPoints` signs tasks for a new user and `reopen` rebuilds the tab. The static
 * `PointsFragment.weeklyMissions` is cleared first, so each test waits for a fresh load. Claims go
 * through a rewarded video, and the end time is compared with a countdown computed the same way.
 */
package com.calvevo.coin;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.fragment.PointsFragment;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import java.time.*;

import org.junit.*;
import org.robolectric.shadows.ShadowDialog;

public class PointsMissionTest extends AppTest {

    private static final int[] BUTTONS = {R.id.weekly_mission_0, R.id.weekly_mission_1, R.id.weekly_mission_2, R.id.weekly_mission_3};
    private static final int[] LABELS = {R.id.weekly_mission_txt_0, R.id.weekly_mission_txt_1, R.id.weekly_mission_txt_2, R.id.weekly_mission_txt_3};
    private MainActivity main;

    @Before
    public void resetMissions() {
        PointsFragment.weeklyMissions.clear();
    }

    @After
    public void restore() throws Exception {
        server.setData("weekly.required", "3,7,14,21");
    }

    /** A new user with these tasks signed today, on the points tab. */
    private View openPoints(String... tasks) throws Exception {
        main = logIn(newUser(""));
        for (String task : tasks) asUser("/api/saveMission", "taskId", task);
        return reopen();
    }

    private View reopen() throws Exception {
        click(main.findViewById(R.id.navigation_home));
        click(main.findViewById(R.id.navigation_point));
        // Going home and back rebuilds the points fragment; the load is done once all four
        // missions are in the static list.
        waitFor(() -> PointsFragment.weeklyMissions.size() == 4);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    private static String timeLeft() {
        // Time left until Sunday 23:59:59 of the current ISO week, which starts on Monday. For
        // example, 2 days, 3 hours and 15 minutes left gives "2日3小時15分"; with less than a day left
        // every field is 0.
        Duration left = Duration.between(LocalDateTime.now(), LocalDate.now().with(DayOfWeek.SUNDAY).atTime(23, 59, 59));
        long d = left.toDays(), h = left.toHours() - d * 24, m = left.toMinutes() - left.toHours() * 60;
        return d > 0 ? d + "日" + h + "小時" + m + "分" : "0日0小時0分";
    }

    /** Taps, watches the video to the end, waits for the message. */
    private static void watchFor(View mission, int message) throws Exception {
        assertEquals("這是一則獎勵影片廣告（替身）", clickForDialog(mission));
        clickUntil(positive(), string(message));
    }

    @Test
    public void openMissionPlaysVideoAndClaimsThirtyPoints() throws Exception {
        String before = timeLeft();
        View v = openPoints("T1001", "T1002", "T1004");
        String end = text(v, R.id.end_time);
        // Either value is accepted because a minute may turn between the two readings.
        assertTrue(end, end.equals(before) || end.equals(timeLeft()));
        assertEquals(string(R.string.title_extra_got_btn), text(v, LABELS[0]));
        // Three tasks are signed, so mission 1 (needing 3) is open and the others show 3 of their
        // count.
        String[] progress = {"", "3/7", "3/14", "3/21"};
        for (int i = 0; i < 4; i++) {
            assertEquals(progress[i], text(v, BUTTONS[i]));
            if (i > 0) assertEquals(string(R.string.title_extra_progress_btn), text(v, LABELS[i]));
        }
        int points = MainActivity.getIntPref(ApiConfig.totalPointsKey, 0);
        watchFor(v.findViewById(BUTTONS[0]), R.string.title_get_sweatdollar_success);
        // 1000 plus three signed tasks at 10 each is 1030, and the claim adds 30.
        assertEquals(1060, server.pointsOf(MainActivity.getStringPref(ApiConfig.userEmailKey, "")));
        assertEquals(points + 30, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
        assertEquals(String.valueOf(points + 30), text(v, R.id.total_points));

        // Shown again the same day, from the cache: done, with the same time left.
        View cached = reopen();
        assertEquals(string(R.string.title_extra_finish_btn), text(cached, LABELS[0]));
        String again = text(cached, R.id.end_time);
        assertTrue(again, again.equals(end) || again.equals(timeLeft()));
    }

    @Test
    public void onlyOpenMissionsClaimAndOnlyOnce() throws Exception {
        // With counts 1 and 2, the two signed tasks open missions 1 and 2, while mission 3 stays
        // pending.
        server.setData("weekly.required", "1,2,14,21");
        View v = openPoints("T1001", "T1002");
        int points = MainActivity.getIntPref(ApiConfig.totalPointsKey, 0);

        // A pending mission and a video closed early claim nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        // A pending mission shows no dialog at all.
        click(v.findViewById(BUTTONS[2]));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        click(v.findViewById(BUTTONS[0]));
        // Closing the video early adds only that one dialog and claims nothing.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // Claimed meanwhile elsewhere, the second claim of mission 2 gets 1010.
        asUser("/api/saveWeeklyMission", "weeklyMissionNo", "1");
        watchFor(v.findViewById(BUTTONS[1]), R.string.title_got_sweatdollar);
        // The local total stays where it was, because the app made no successful claim.
        assertEquals(points, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
    }
}
