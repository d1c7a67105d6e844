/*
 * Tests the settings tab (the fifth bottom item) and the screens it opens: support with its
 * auto-advancing banner and reward video, the terms, privacy and FAQ texts, the change-password
 * form, log out, and the points and redeem histories. openSettings logs in a new user and sets
 * main, after which current and view address whatever fragment is in frame_container. History data
 * is created by posting redeems straight to the server's API, with server.setData shifting its
 * clock. dialogAfter skips progress dialogs and the interstitial, so each check sees the message
 * that matters.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.fragment.HomeFragment;
import com.calvevo.coin.fragment.InfoFragment;
import com.calvevo.coin.fragment.RedeemFragment;
import com.calvevo.coin.fragment.RedeemHistoryFragment;
import com.calvevo.coin.fragment.SupportFragment;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Points and redeem history, support, terms / privacy / FAQ, change password, log out. */
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsTest extends AppTest {

    /**
     * The interstitial's message, which dialogAfter skips.
     */
    private static final String AD = "這是一則廣告（替身）";
    /**
     * Set by openSettings and read by every view helper.
     */
    private MainActivity main;

    private String openSettings() throws Exception {
        String email = newUser("");
        main = logIn(email);
        // Waits until today's profile has loaded before any tab is selected.
        waitFor(() -> HomeFragment.loadedProfiles != null && HomeFragment.loadedProfiles.get(DateUtil.today()) != null);
        return email;
    }

    /** Selects the settings tab (5th) and clicks one of its rows, or none for 0. */
    private View openFromSettings(int row) {
        // Always reselects the settings tab first, so the rows can be found from any screen.
        click(main.findViewById(R.id.navigation_other));
        if (row != 0) click(view(row));
        return current().getView();
    }

    /** As openFromSettings, with no answer delivered meanwhile. */
    private View openAtOnce(int row) {
        clickAtOnce(main, main.findViewById(R.id.navigation_other));
        clickAtOnce(main, view(row));
        return current().getView();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    /** Clicks and returns the message of the next dialog that is not the settings interstitial. */
    private static String dialogAfter(View view) throws Exception {
        final int before = ShadowDialog.getShownDialogs().size();
        // A one-element array, so the lambda can store the message it finds.
        final String[] found = new String[1];
        click(view);
        // Each poll rescans every dialog shown since the click, and the last qualifying one wins.
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = before; i < shown.size(); i++) {
                if (!(shown.get(i) instanceof ProgressDialog) && !AD.equals(message(shown.get(i)))) found[0] = message(shown.get(i));
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void supportBannerPlaysAndTextPlaysTheRewardVideo() throws Exception {
        openSettings();
        openFromSettings(R.id.setting_support_btn);
        assertTrue(current() instanceof SupportFragment);
        assertEquals(string(R.string.title_setting_support), MainActivity.toolbarTitle.getText().toString());
        // The banner's first child is its ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) view(R.id.banner)).getChildAt(0);
        int first = pager.getCurrentItem();
        // 3100 ms of looper time turns one page, and 3000 ms more turns another, so pages advance
        // about every three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(first + 1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(first + 2, pager.getCurrentItem());

        // The support text plays the reward video, shown as a dialog.
        assertEquals("這是一則獎勵影片廣告（替身）", clickForDialog(view(R.id.support_layout_txt)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // the video is used up and not loaded again: a second tap plays nothing
        int shown = ShadowDialog.getShownDialogs().size();
        click(view(R.id.support_layout_txt));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void infoRowsShowTheirTexts() throws Exception {
        openSettings();
        // Rows, titles and opening texts are parallel arrays, matched by index.
        int[] rows = {R.id.setting_tc_btn, R.id.setting_police_btn, R.id.setting_qa_btn};
        int[] titles = {R.string.title_setting_tc, R.string.title_setting_police, R.string.title_setting_qa};
        String[] starts = {"服務條款和細則", "「步賞錢」運營一個流動應用程序", "Q：「步賞錢」是什麼？"};
        for (int i = 0; i < rows.length; i++) {
            openFromSettings(rows[i]);
            assertTrue(current() instanceof InfoFragment);
            assertEquals(string(titles[i]), MainActivity.toolbarTitle.getText().toString());
            assertTrue(((TextView) view(R.id.content_txt)).getText().toString().startsWith(starts[i]));
        }
    }

    @Test
    public void changePasswordChecksAndAnswers() throws Exception {
        String email = openSettings();
        openFromSettings(0);
        View form = view(R.id.setting_updatepwd_form);
        click(view(R.id.setting_updatepwd_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, form.getVisibility());

        TextView oldPwd = (TextView) view(R.id.old_pwd);
        TextView newPwd = (TextView) view(R.id.new_pwd);
        View submit = view(R.id.submit);
        // Checks run in order: empty old password, empty new password, new equal to old, then a
        // wrong old password from the server.
        assertEquals(string(R.string.error_msg_null_oldpwd), dialogAfter(submit));
        oldPwd.setText("pw");
        assertEquals(string(R.string.error_msg_null_newpwd), dialogAfter(submit));
        newPwd.setText("pw");
        assertEquals(string(R.string.error_msg_null_samepwd), dialogAfter(submit));
        oldPwd.setText("wrong");
        newPwd.setText("pw2");
        assertEquals(string(R.string.error_msg_oldpwd), dialogAfter(submit));
        // After the rejection, the original password still logs in with code 0000.
        assertTrue(post("/api/login", "email", email, "password", "pw").contains("\"0000\""));

        oldPwd.setText("pw");
        // Success clears both fields; only the new password logs in, and the old one now gets
        // 1011.
        assertEquals(string(R.string.msg_updatepwd_success), dialogAfter(submit));
        assertEquals("", oldPwd.getText().toString());
        assertEquals("", newPwd.getText().toString());
        assertTrue(post("/api/login", "email", email, "password", "pw2").contains("\"0000\""));
        assertTrue(post("/api/login", "email", email, "password", "pw").contains("\"1011\""));

        // The same button hides the form again.
        click(view(R.id.setting_updatepwd_btn));
        assertEquals(View.GONE, form.getVisibility());
    }

    @Test
    public void logOutClearsSessionAndCachesAndOpensLogin() throws Exception {
        openSettings();
        openFromSettings(0);
        // The map is set to a non-null value first, so the null check afterwards shows that logout
        // cleared it.
        RedeemFragment.loadedDates = new HashMap();
        click(view(R.id.setting_logout_btn));
        assertEquals("", MainActivity.getStringPref(ApiConfig.userTokenKey, ""));
        assertEquals("", MainActivity.getStringPref(ApiConfig.userNoKey, ""));
        assertEquals(0, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
        assertNull(HomeFragment.loadedProfiles);
        assertNull(RedeemFragment.loadedDates);
        // Logout finishes the main screen and starts the login screen.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** Redeems at the stand-in directly for the logged-in user (setup, not the app's path). */
    private static void redeem(String couponId, int qty, String mailMethod) throws Exception {
        post("/api/redeemCoupon", "userNo", MainActivity.getStringPref(ApiConfig.userNoKey, ""),
                "userToken", MainActivity.getStringPref(ApiConfig.userTokenKey, ""), "unid", "test-device",
                "couponId", couponId, "pickQty", String.valueOf(qty), "mailMethod", mailMethod,
                "receiverName", "李小明", "receiverTel", "98765432", "reciverAddr", "九龍1號");
    }

    /**
     * Joins the given TextViews of each laid-out row with single spaces, giving one string per
     * row.
     */
    private static List<String> texts(RecyclerView list, int... ids) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            out.add(row.toString());
        }
        return out;
    }

    @Test
    public void pointsHistoryGroupsRecordsByDateWithSignedAmounts() throws Exception {
        openSettings();
        redeem("C002", 1, "1");                           // -300, then the -500 delivery fee
        server.setData("clock.shiftDays", "1");           // a day later at the stand-in
        try {
            redeem("C007", 1, "0");
        } finally {
            server.setData("clock.shiftDays", "0");
        }
        View screen = openFromSettings(R.id.setting_pointshis_btn);
        assertEquals(string(R.string.setting_title_pointshis), MainActivity.toolbarTitle.getText().toString());
        RecyclerView groups = (RecyclerView) screen.findViewById(R.id.pointshis_recyclerView);
        waitFor(() -> groups.getChildCount() > 0);
        // one group a date, newest first
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(DateUtil.getTomorrow()));
        assertEquals(Arrays.asList(tomorrow, today), texts(groups, R.id.createTime));
        RecyclerView later = (RecyclerView) groups.getChildAt(0).findViewById(R.id.pointshisdetail_recyclerView);
        assertEquals(Arrays.asList("兌換禮券 慈善捐款$20 x1 -$50"), texts(later, R.id.pointsMsg, R.id.points));
        RecyclerView items = (RecyclerView) groups.getChildAt(1).findViewById(R.id.pointshisdetail_recyclerView);
        // Within a day, records are newest first: the fee, then the coupon, then the registration
        // bonus.
        assertEquals(Arrays.asList("郵寄費用 -$500", "兌換禮券 百佳現金券$100 x1 -$300", "註冊獎勵 +$1000"),
                texts(items, R.id.pointsMsg, R.id.points));
        assertEquals(View.GONE, screen.findViewById(R.id.title_no_record).getVisibility());

        // Rows bound again keep one divider each.
        groups.getAdapter().notifyDataSetChanged();
        // Measuring and laying out again binds the rows anew after the data change.
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 3000);
        for (int i = 0; i < 2; i++) {
            // Exactly one decoration per nested list, so binding a row again adds no extra
            // divider.
            assertEquals(1, ((RecyclerView) groups.getChildAt(i).findViewById(R.id.pointshisdetail_recyclerView)).getItemDecorationCount());
        }
    }

    @Test
    public void redeemHistoryRanksCouponsOrShowsNoRecord() throws Exception {
        openSettings();
        View screen = openFromSettings(R.id.setting_redeemhis_btn);
        assertEquals(string(R.string.setting_title_redeemhis), MainActivity.toolbarTitle.getText().toString());
        // A new user has no redeems, so the no-record label shows.
        waitFor(() -> screen.findViewById(R.id.title_no_record).getVisibility() == View.VISIBLE);

        redeem("C002", 1, "0");
        redeem("C005", 3, "0");
        RedeemHistoryFragment.loadedDates = null;        // as a successful order in the app does
        // Opened twice before the first answer: the screen left shows nothing, none is listed twice.
        openAtOnce(R.id.setting_redeemhis_btn);
        View again = openAtOnce(R.id.setting_redeemhis_btn);
        RecyclerView list = (RecyclerView) again.findViewById(R.id.ranking_recyclerView);
        // The list holds exactly two rows once the answer arrives, so no coupon appears twice.
        waitFor(() -> list.getChildCount() == 2);
        // Ranked by quantity: 3 pieces of C005 come ahead of 1 piece of C002.
        assertEquals(Arrays.asList("1 百佳現金券$50 3", "2 百佳現金券$100 1"),
                texts(list, R.id.item_no, R.id.item_name, R.id.redeemTotalPrice));
        assertEquals(View.GONE, again.findViewById(R.id.title_no_record).getVisibility());
        // Gives the pending requests time to finish before the screen is opened normally.
        Thread.sleep(300);
        RecyclerView cached = (RecyclerView) openFromSettings(R.id.setting_redeemhis_btn).findViewById(R.id.ranking_recyclerView);
        // Reopening keeps two items, with no entries added twice.
        assertEquals(2, cached.getAdapter().getItemCount());
    }
}
