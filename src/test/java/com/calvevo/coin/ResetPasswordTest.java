/*
 * Tests the password-reset screen reached from the login link. After a confirmation the app shows
 * an interstitial, and only clicking it with the positive button sends the reset; the done screen
 * then leads back to login. An empty or malformed email, an unknown account or a server failure
 * shows a message and keeps the screen open, while closing the interstitial sends nothing. open
 * builds the screen with the email typed, and toAd advances to the interstitial and checks its
 * message.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;

import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.ResetPwdActivity;
import com.calvevo.coin.sweatcoin.ResetPwdDoneActivity;
import com.runny.earn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ResetPasswordTest extends AppTest {

    /**
     * The message the interstitial dialog shows, used to tell it apart from other dialogs.
     */
    private static final String AD_MESSAGE = "這是一則廣告（替身）";

    /** Opens the reset screen through the login screen's link and types the email. */
    private static ResetPwdActivity open(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.resetLink));
        Intent intent = nextStarted(login);
        assertEquals(ResetPwdActivity.class.getName(), intent.getComponent().getClassName());
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, intent).setup().get();
        type(reset, R.id.email, email);
        return reset;
    }

    /** Submits, accepts the confirmation and returns once the interstitial shows. */
    private static ResetPwdActivity toAd(ResetPwdActivity reset) throws Exception {
        assertEquals(string(R.string.titel_get_reset_before), clickForDialog(reset.findViewById(R.id.submit)));
        // Dialogs are counted before the press so that latestDialog(before) is the one opened by
        // it.
        int before = ShadowDialog.getShownDialogs().size();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AD_MESSAGE, message(latestDialog(before)));
        return reset;
    }

    @Test
    public void clickingTheAdSendsResetThenDoneScreenGoesToLogin() throws Exception {
        // A first try with an unknown email, then the corrected email on the same screen.
        final ResetPwdActivity reset = open("nobody@example.com");
        // An unknown email gets the user-not-exists message after the ad click, and the screen
        // stays open.
        assertEquals(string(R.string.error_msg_user_notexists), afterAdClick(reset));
        // The same screen is retyped with a registered account and run through the chain again.
        type(reset, R.id.email, newUser(""));
        toAd(reset);
        // Clicking the ad sends the reset, and the screen finishes on success.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> reset.isFinishing());
        doneScreenOpens(reset, ResetPwdDoneActivity.class, LoginActivity.class);
    }

    private static String afterAdClick(ResetPwdActivity reset) throws Exception {
        toAd(reset);
        // Counted before the ad click, so the wait finds the server's answer dialog.
        int before = ShadowDialog.getShownDialogs().size();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialog(before) != null);
        assertFalse(reset.isFinishing());
        return message(latestDialog(before));
    }

    @Test
    public void emailChecksAndServerAnswersShowTheirMessages() throws Exception {
        // Empty and malformed emails are rejected on submit, before any confirmation appears.
        assertEquals(string(R.string.error_msg_null_email), clickForDialog(open("").findViewById(R.id.submit)));
        assertEquals(string(R.string.error_msg_format_email), clickForDialog(open("nobody").findViewById(R.id.submit)));
        server.setData("server.maintenance", "true");
        try {
            // With maintenance on, the answer after the ad click is the network error.
            assertEquals(string(R.string.error_msg_network), afterAdClick(open("a@example.com")));
        } finally {
            server.setData("server.maintenance", "false");
        }
    }

    @Test
    public void closingTheAdSendsNoReset() throws Exception {
        ResetPwdActivity reset = toAd(open(newUser("")));
        int before = ShadowDialog.getShownDialogs().size();
        // The negative button closes the interstitial without clicking it.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // resetPassword would show its progress dialog at once
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        assertFalse(reset.isFinishing());
        // No activity is started, so the done screen never opens.
        assertNull(nextStarted(reset));
    }
}
