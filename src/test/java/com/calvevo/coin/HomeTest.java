/*
 * Drives the home screen of MainActivity under Robolectric against the inherited `server`: profile
 * and news loading, session rejection, tile navigation, the banner pager, the health web page and
 * the friends figures. HomeFragment, ProfileFragment and FriendsFragment keep static maps keyed by
 * `DateUtil.today()`. These maps outlive a single screen, so the tests assert on what a second
 * opening the same day shows. Tests that change server data put the default back in `finally`,
 * because later tests read the same server. `shown` and `showHome` read or rebuild whatever sits
 * in `frame_container`.
 */
package com.calvevo.coin;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.fragment.*;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /**
     * Returns the root view of the fragment now in `frame_container`; with no fragment attached,
     * `findFragmentById` gives null and this throws a NullPointerException.
     */
    private static View shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    private static View showHome(MainActivity main) {
        // `commitNow` runs the replacement synchronously, so `shown` already sees the new
        // HomeFragment's view; a plain `commit` would still return the old fragment until the main
        // looper ran.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).commitNow();
        return shown(main);
    }

    @Test
    public void homeShowsProfileAndNewsWithRelativeDatesCachedForTheDay() throws Exception {
        // The defaults that the `finally` block writes back.
        String[] dates = {"2024-05-01 09:00:00", "2024-05-08 12:30:00", "2024-05-15 18:45:00"};
        // Minutes before now for each item, chosen to hit each unit of the relative date: 26*60+5
        // = 1565 minutes is over a day and gives "1天前", 150 minutes gives "2小時前", and 45 gives
        // "45分鐘前".
        long[] minutesAgo = {26 * 60 + 5, 150, 45};
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < 3; i++) {
            // `minutesAgo` is a long array, so `minutesAgo[i] * 60000` is computed in long; it is
            // formatted in local time with the same pattern as the defaults.
            server.setData("news." + (i + 1) + ".date", format.format(new Date(System.currentTimeMillis() - minutesAgo[i] * 60000)));
        }
        try {
            MainActivity main = logIn(newUser(""));
            View home = shown(main);
            // The profile arrives asynchronously; the level text is the signal that it has been
            // applied to the view.
            waitFor(() -> "一般會員".equals(text(home, R.id.user_level)));
            assertEquals(MainActivity.getStringPref(ApiConfig.userNameKey, "?"), text(home, R.id.user_name));
            assertEquals("1000", text(home, R.id.user_total_points));
            RecyclerView news = home.findViewById(R.id.news_recyclerView);
            // Robolectric does not lay out views by itself, so the RecyclerView binds no rows
            // until it is measured and laid out; the tall bounds let all three rows get child
            // views for `getChildAt`.
            news.measure(0, 0);
            news.layout(0, 0, 1000, 3000);
            String[] expected = {"1天前", "2小時前", "45分鐘前"};
            for (int i = 0; i < 3; i++) assertEquals(expected[i], text(news.getChildAt(i), R.id.newsDate));

            // The same day: stored profile, no fetch (a fetch would clear today's marker).
            server.setData("user.level", "金卡會員");
            // If this second HomeFragment fetched the profile again, it would show the level just
            // changed on the server instead of the stored one.
            View again = showHome(main);
            assertTrue(HomeFragment.loadedProfiles.containsKey(DateUtil.today()));
            assertEquals("一般會員", text(again, R.id.user_level));
        } finally {
            server.setData("user.level", "一般會員");
            for (int i = 0; i < 3; i++) server.setData("news." + (i + 1) + ".date", dates[i]);
        }
    }

    @Test
    public void unknownSessionIsClearedAndLoginOpens() throws Exception {
        // Writes a token and user number that the server does not know into the same preferences
        // file the app reads at start.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE).edit()
                .putString(ApiConfig.userTokenKey, "stale").putString(ApiConfig.userNoKey, "U999999").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity closes only after the server's rejection comes back, so the test waits for
        // it instead of checking at once.
        waitFor(() -> main.isFinishing());
        assertEquals(string(R.string.error_msg_user_notexists), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The rejected token is wiped, so the next launch does not reuse it.
        assertEquals("", MainActivity.getStringPref(ApiConfig.userTokenKey, ""));
    }

    @Test
    public void unknownSessionAnsweredAfterLeavingHomeStillOpensLogin() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE).edit()
                .putString(ApiConfig.userTokenKey, "stale").putString(ApiConfig.userNoKey, "U999999").commit();
        // Only create and start run here, so the home request is sent but not answered before the
        // tab changes.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity main = screen.get();
        // Switches to another tab immediately, so the rejection must still be handled after the
        // home fragment has been replaced.
        clickAtOnce(main, main.findViewById(R.id.navigation_other));   // the answer is still on its way
        screen.resume().visible();
        waitFor(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("", MainActivity.getStringPref(ApiConfig.userTokenKey, ""));
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        MainActivity main = logIn(newUser(""));
        // Each pair is a home tile id and the toolbar title its screen sets; `screens` lists the
        // expected fragment class in the same order.
        int[][] tiles = {{R.id.main_sub_layout, R.string.title_point}, {R.id.main_sub_layout_2, R.string.title_mission},
                {R.id.main_sub_layout_1, R.string.title_redeem}, {R.id.main_sub_layout_4, R.string.title_health},
                {R.id.main_sub_layout_5, R.string.title_fr}, {R.id.main_sub_layout_3, R.string.title_profile}};
        Class<?>[] screens = {PointsFragment.class, MissionFragment.class, RedeemFragment.class,
                HealthFragment.class, FriendsFragment.class, ProfileFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            // Each tile replaces home, so home is rebuilt before every click.
            click(showHome(main).findViewById(tiles[i][0]));
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());
            assertEquals(string(tiles[i][1]), MainActivity.toolbarTitle.getText().toString());
        }
    }

    @Test
    public void bannerPagesThroughFiveImages() throws Exception {
        // The banner container's first child is the ViewPager that holds the images.
        ViewPager pager = (ViewPager) ((ViewGroup) shown(logIn(newUser(""))).findViewById(R.id.banner)).getChildAt(0);
        assertEquals(5, pager.getAdapter().getCount());
        // Five swipes over pages 0 to 4: the fifth swipe cannot go past the last page, hence
        // `Math.min(page, 4)`.
        for (int page = 1; page <= 5; page++) {
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 5; i++) {
                // Six events 10 ms apart: DOWN, four MOVEs, then UP. The x position goes from 0.9
                // to 0.1 of the pager width (0.9 - 0.16*5), which is a leftward swipe to the next
                // page.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, pager.getWidth() * (0.9f - 0.16f * i), 10, 0));
            }
            assertEquals(Math.min(page, 4), pager.getCurrentItem());
            // Frames a second on, as drawing runs them, settle the page.
            MissionTest.idle(1);
            pager.computeScroll();
            pager.computeScroll();
        }
    }

    @Test
    public void profileTileShowsServerProfileCachedForTheDay() throws Exception {
        MainActivity main = logIn(newUser(""));
        // Signing a task and redeeming a coupon through the API changes the server profile, so the
        // figures checked below differ from a new user's.
        asUser("/api/saveMission", "taskId", "T1004");
        asUser("/api/redeemCoupon", "couponId", "C007", "pickQty", "1", "mailMethod", "0");
        click(shown(main).findViewById(R.id.main_sub_layout_3));
        View profile = shown(main);
        // Waits for the profile answer; the steps field is filled from it.
        waitFor(() -> "3000".equals(text(profile, R.id.profile_total_steps)));
        assertEquals(MainActivity.getStringPref(ApiConfig.userNameKey, "?"), text(profile, R.id.profile_name));
        assertEquals("一般會員", text(profile, R.id.profile_type));
        assertEquals("960", text(profile, R.id.profile_total_dollar));
        assertEquals("50", text(profile, R.id.profile_total_use));

        // Reopened the same day: the stored profile, no request.
        asUser("/api/saveMission", "taskId", "T1006");
        click(showHome(main).findViewById(R.id.main_sub_layout_3));
        assertTrue(ProfileFragment.loadedProfiles.containsKey(DateUtil.today()));
        assertEquals("3000", text(shown(main), R.id.profile_total_steps));
    }

    @Test
    public void healthNewsLoadsItsPageAndKeepsLinksInside() throws Exception {
        MainActivity main = logIn(newUser(""));
        click(main.findViewById(R.id.main_sub_layout_4));
        WebView web = shown(main).findViewById(R.id.web_view);
        // The health tile loads a category page in the screen's WebView.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.health-news.example/category/"));
        String link = "https://www.health-news.example/news/1";
        // `shouldOverrideUrlLoading` returning true means the client handles the link itself; the
        // next assert shows it loads the link into the same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    /** As after a logout, logs the user in and opens the friends tile once the home profile is stored. */
    private static View friendsOf(String email) throws Exception {
        // Clearing the preferences and both static caches makes the login start without a session,
        // and makes home and friends fetch again for this user instead of reusing the previous
        // user's entry for today.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE).edit().clear().commit();
        HomeFragment.loadedProfiles = null;
        FriendsFragment.loadedFriends = null;
        MainActivity main = logIn(email);
        // The friends tile is opened only after the home profile has been stored for today.
        waitFor(() -> HomeFragment.loadedProfiles != null && HomeFragment.loadedProfiles.containsKey(DateUtil.today()));
        click(main.findViewById(R.id.main_sub_layout_5));
        waitFor(() -> FriendsFragment.loadedFriends != null && FriendsFragment.loadedFriends.containsKey(DateUtil.today()));
        return shown(main);
    }

    @Test
    public void friendsShowTheReferrerThenTheInvitedCount() throws Exception {
        // The referrer invites two users; `friend` is the second one, so the referrer's invited
        // count is 2 and the friend's is 0.
        String referrer = newUser("");
        newUser(server.referNoOf(referrer));
        String friend = newUser(server.referNoOf(referrer));

        View mine = friendsOf(referrer);
        assertEquals("2", text(mine, R.id.friends_desc));
        assertEquals(string(R.string.referrer_none), text(mine, R.id.friends_invation));
        // Read while the referrer's session is still in the preferences, before `friendsOf` clears
        // them for the friend's login.
        String referrerName = MainActivity.getStringPref(ApiConfig.userNameKey, "");

        View theirs = friendsOf(friend);
        assertEquals("0", text(theirs, R.id.friends_desc));
        assertEquals(referrerName, text(theirs, R.id.friends_invation));
    }
}
