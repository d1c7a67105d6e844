/*
 * Tests the register screen reached through the login screen's link. A valid sign-up creates the
 * server account, stores name, email, token and points in preferences, and finishes into a done
 * screen and then the main screen; bad input or a server failure instead shows a dialog and leaves
 * the screen open. Each test builds a LoginActivity, clicks the link and builds RegisterActivity
 * from the captured intent, because Robolectric does not launch started activities itself.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.calvevo.coin.sweatcoin.RegisterActivity;
import com.calvevo.coin.sweatcoin.RegisterDoneActivity;
import com.runny.earn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegisterTest extends AppTest {

    /**
     * Incremented by uniqueName; together with System.nanoTime it keeps generated names and emails
     * apart across tests.
     */
    private static int count;

    /** Opens the register screen through the login screen's link. */
    private static RegisterActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.registerLink));
        // Takes the intent the login screen started, which must target RegisterActivity.
        Intent intent = nextStarted(login);
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static RegisterActivity fill(String username, String email, String password) {
        RegisterActivity register = open();
        type(register, R.id.username, username);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        return register;
    }

    private static String uniqueName() {
        return "reg" + (++count) + "_" + System.nanoTime();
    }

    @Test
    public void registerStoresSessionThenDoneThenMain() throws Exception {
        String name = uniqueName();
        String email = name + "@example.com";
        final RegisterActivity register = fill(name, email, "pw");
        click(register.findViewById(R.id.submit));
        // Registration answers asynchronously, so the test waits for the screen to finish before
        // reading the stored session.
        waitFor(() -> register.isFinishing());

        assertTrue(server.hasUser(email));
        assertEquals(name, MainActivity.getStringPref(ApiConfig.userNameKey, ""));
        assertEquals(email, MainActivity.getStringPref(ApiConfig.userEmailKey, ""));
        assertFalse(MainActivity.getStringPref(ApiConfig.userTokenKey, "").isEmpty());
        // A new account starts with 1000 points.
        assertEquals(1000, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));

        // Checks that the done screen opens and then leads on to MainActivity.
        doneScreenOpens(register, RegisterDoneActivity.class, MainActivity.class);
    }

    /**
     * Returns the message of the dialog the submit click shows, and asserts the screen stays open,
     * as every failure here must.
     */
    private static String submit(String username, String email, String password) throws Exception {
        RegisterActivity register = fill(username, email, password);
        String message = clickForDialog(register.findViewById(R.id.submit));
        assertFalse(register.isFinishing());
        return message;
    }

    @Test
    public void fieldsAreCheckedInOrderAndServerCodesShowTheirMessages() throws Exception {
        // Fields are checked in screen order: with all empty the username message comes first, and
        // each later call fills one more field.
        assertEquals(string(R.string.error_msg_null_username), submit("", "", ""));
        assertEquals(string(R.string.error_msg_null_email), submit("someone", "", ""));
        assertEquals(string(R.string.error_msg_format_email), submit("someone", "not-an-email", ""));
        assertEquals(string(R.string.error_msg_null_password), submit("someone", "a@example.com", ""));

        // An email that already has an account is reported as a duplicate, and no token is stored.
        String taken = newUser("");
        assertEquals(string(R.string.error_msg_user_double), submit(uniqueName(), taken, "pw"));
        assertEquals("", MainActivity.getStringPref(ApiConfig.userTokenKey, ""));

        // The maintenance flag makes the server fail, which the app reports as a network error; it
        // is reset in finally so a failed assertion does not leave it on.
        server.setData("server.maintenance", "true");
        try {
            String name = uniqueName();
            assertEquals(string(R.string.error_msg_network), submit(name, name + "@example.com", "pw"));
        } finally {
            server.setData("server.maintenance", "false");
        }
    }

    @Test
    public void termsLinkOpensTermsPopupThatCloses() {
        RegisterActivity register = open();
        click(register.findViewById(R.id.tcLink));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String terms = ((TextView) popup.getContentView().findViewById(R.id.content_txt)).getText().toString();
        assertTrue(terms, terms.startsWith("服務條款和細則"));
        // While the terms popup is up, the window is dimmed to alpha 0.7; closing the popup
        // restores 1.
        assertEquals(0.7f, register.getWindow().getAttributes().alpha, 0.001f);

        click(popup.getContentView().findViewById(R.id.home_popup_close_img));
        assertFalse(popup.isShowing());
        assertEquals(1f, register.getWindow().getAttributes().alpha, 0.001f);
    }
}
