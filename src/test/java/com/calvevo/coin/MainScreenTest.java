/*
 * Tests MainActivity's frame: the bottom tabs and toolbar title, the Back toast, how often the
 * interstitial ad appears, the banner reload timer across recreation, the version-check dialogs,
 * the share intents and AdsActivity. Dialogs are found through ShadowDialog's list of shown
 * dialogs. That list grows through a test, so helpers take the list size before an action as
 * `since`/`before` and look only past it. The server's version answer is set per case, and
 * `restoreVersionData` writes back the defaults after each test.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.fragment.FriendsFragment;
import com.calvevo.coin.fragment.HomeFragment;
import com.calvevo.coin.fragment.MissionFragment;
import com.calvevo.coin.fragment.PointsFragment;
import com.calvevo.coin.fragment.RedeemFragment;
import com.calvevo.coin.fragment.SettingFragment;
import com.calvevo.coin.sweatcoin.AdsActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * Message text of the interstitial ad dialog, as `adsShown` matches it.
     */
    private static final String AD_MESSAGE = "這是一則廣告（替身）";
    /**
     * The update link the version answer stores under `userUpdatedLinkKey`; the forced update
     * opens it.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.runny.earn";

    @After
    public void restoreVersionData() {
        server.setData("version.responseCode", "0000");
        server.setData("version.androidVersion", "2.0");
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void tab(MainActivity main, int id) {
        click(main.findViewById(id));
    }

    /**
     * Counts dialogs from index `since` whose standard message view shows `AD_MESSAGE`; progress
     * dialogs are skipped, because they are excluded even when their message matches.
     */
    private static int adsShown(int since) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        int ads = 0;
        for (int i = since; i < dialogs.size(); i++) {
            View text = dialogs.get(i).findViewById(android.R.id.message);
            if (!(dialogs.get(i) instanceof ProgressDialog) && text instanceof TextView
                    && AD_MESSAGE.equals(((TextView) text).getText().toString())) ads++;
        }
        return ads;
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<Thread>();
        // `java.util.Timer` names its threads "Timer-N" by default; only live ones are collected.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        return timers;
    }

    @Test
    public void aRecreatedScreenKeepsOneBannerReloadTimer() throws Exception {
        logIn(newUser(""));
        // The snapshot is taken before recreation, so timers left by earlier tests or the login
        // are not counted.
        Set<Thread> before = timers();
        // `recreate` destroys the activity and builds a new one. The added set can only settle at
        // one if the destroyed instance's timer thread ends.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        waitFor(() -> {
            Set<Thread> added = timers();
            added.removeAll(before);
            return added.size() == 1;
        });
    }

    @Test
    public void tabsOpenTheirScreensBannerLoadsAndBackShowsExitToast() throws Exception {
        MainActivity main = logIn(newUser(""));
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals(string(R.string.title_home), MainActivity.toolbarTitle.getText().toString());
        // The banner view's text once its ad has loaded.
        assertEquals("廣告", ((TextView) main.findViewById(R.id.adView)).getText().toString());

        // `tabs`, `screens` and `titles` are parallel: each tab id, the fragment class it shows
        // and the toolbar title it sets.
        int[] tabs = {R.id.navigation_mission, R.id.navigation_point, R.id.navigation_redeem,
                R.id.navigation_other, R.id.navigation_home};
        Class<?>[] screens = {MissionFragment.class, PointsFragment.class, RedeemFragment.class,
                SettingFragment.class, HomeFragment.class};
        int[] titles = {R.string.title_mission, R.string.title_point, R.string.title_redeem,
                R.string.title_other, R.string.title_home};
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i]);
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(string(titles[i]), MainActivity.toolbarTitle.getText().toString());
        }

        // one Back only: a second one within 2 s calls System.exit
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(string(R.string.title_exit), ShadowToast.getTextOfLatestToast());
        // A single Back press only shows the toast; the activity keeps running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void interstitialShowsOnceWithinEightTabChangesNeverBeforeFive() throws Exception {
        MainActivity main = logIn(newUser(""));
        // Dialogs shown before the first tab change, such as during login, are left out of the
        // count.
        int before = ShadowDialog.getShownDialogs().size();
        int[] tabs = {R.id.navigation_mission, R.id.navigation_point, R.id.navigation_redeem, R.id.navigation_other};
        for (int id : tabs) tab(main, id);
        // The first four tab changes show no ad; over the next four exactly one appears.
        assertEquals(0, adsShown(before));
        for (int id : tabs) tab(main, id);
        assertEquals(1, adsShown(before));
    }

    /** Logs in with the stand-in's version answer set; returns the version dialog, or null. */
    private static Dialog versionDialog(MainActivity[] main, String code, String androidVersion) throws Exception {
        // The code and version the server puts in its version answer for this login.
        server.setData("version.responseCode", code);
        server.setData("version.androidVersion", androidVersion);
        // Removing the stored link makes the `waitFor` below wait for this login's version answer,
        // not find one left by an earlier case.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE)
                .edit().remove(ApiConfig.userUpdatedLinkKey).commit();
        int before = ShadowDialog.getShownDialogs().size();
        main[0] = logIn(newUser(""));
        // The link is stored when the version answer is handled, so any dialog it causes has been
        // shown by then.
        waitFor(() -> LINK.equals(MainActivity.getStringPref(ApiConfig.userUpdatedLinkKey, "")));
        return latestDialog(before);
    }

    private static int buttonVisibility(Dialog dialog, int which) {
        // Casts to the support AlertDialog to reach its buttons; any other dialog type throws
        // ClassCastException.
        return ((android.support.v7.app.AlertDialog) dialog).getButton(which).getVisibility();
    }

    @Test
    public void versionAnswersShowTheirDialogsOnlyForSameOrNewerVersion() throws Exception {
        // An array, so the helper can hand back each newly logged-in activity as well as the
        // dialog.
        MainActivity[] main = new MainActivity[1];

        // Code 9999 with 2.2: a forced dialog with no negative button, whose positive button opens
        // the link and closes the app.
        Dialog forced = versionDialog(main, "9999", "2.2");
        assertEquals(string(R.string.title_version_msg), message(forced));
        assertEquals(View.GONE, buttonVisibility(forced, DialogInterface.BUTTON_NEGATIVE));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent view = nextStarted(main[0]);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
        assertTrue(main[0].isFinishing());

        // Code 0000 with 2.1: an optional dialog; the negative button dismisses it and the app
        // stays open.
        Dialog optional = versionDialog(main, "0000", "2.1");
        assertEquals(string(R.string.title_version_msg), message(optional));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(optional.isShowing());
        assertFalse(main[0].isFinishing());

        // Code 8888 gives its own message. Its positive button closes the app with 2.2 but not
        // with 2.1.
        Dialog same = versionDialog(main, "8888", "2.1");
        assertEquals("已有新版本，請更新", message(same));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main[0].isFinishing());

        Dialog older = versionDialog(main, "8888", "2.2");
        assertEquals("已有新版本，請更新", message(older));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main[0].isFinishing());

        // Code 9999 with 2.0 shows no dialog at all.
        assertNull(versionDialog(main, "9999", "2.0"));
    }

    /**
     * Checks that the chooser wraps an ACTION_SEND intent with the share subject, and returns the
     * text to be shared.
     */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(string(R.string.share), share.getStringExtra(Intent.EXTRA_SUBJECT));
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuAndFriendsShareCarryReferralCode() throws Exception {
        String email = newUser("");
        MainActivity main = logIn(email);
        // The referral code arrives after login; sharing earlier would build the text without it.
        waitFor(() -> !MainActivity.getStringPref(ApiConfig.referNoPreKey, "").isEmpty());

        shadowOf(main).clickMenuItem(R.id.action_share);
        String text = sharedText(nextStarted(main));
        // The expected piece joins the message resources with the user name and the referral code;
        // `text` is passed as the failure message, so a mismatch shows the whole shared text.
        assertTrue(text, text.contains(string(R.string.share_msg_2) + MainActivity.getStringPref(ApiConfig.userNameKey, "")
                + string(R.string.share_msg_3) + server.referNoOf(email) + string(R.string.share_msg_4)));

        click(main.findViewById(R.id.main_sub_layout_5));
        assertTrue(shown(main) instanceof FriendsFragment);
        assertEquals(string(R.string.title_fr), MainActivity.toolbarTitle.getText().toString());
        // The friends screen's share control has to produce the same text as the menu item.
        click(main.findViewById(R.id.mintegral_banner_tv_cta));
        assertEquals(text, sharedText(nextStarted(main)));
    }

    @Test
    public void adsScreenLoadsBannersAndItsButtonsWork() throws Exception {
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, new Intent()).setup().get();
        assertEquals("廣告", ((TextView) ads.findViewById(R.id.adView)).getText().toString());
        assertEquals("廣告", ((TextView) ads.findViewById(R.id.adtView)).getText().toString());

        // The first button shows the ad dialog; closing it with the negative button gives the
        // "close ads" toast.
        assertEquals(AD_MESSAGE, clickForDialog(ads.findViewById(R.id.submit)));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("close ads", ShadowToast.getTextOfLatestToast());

        // The second button gives the rewarded-video closed toast.
        click(ads.findViewById(R.id.submit2));
        assertEquals("onRewardedVideoAdClosed1", ShadowToast.getTextOfLatestToast());
    }
}
