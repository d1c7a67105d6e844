/*
 * Checks the login form of LoginActivity. A good login stores the email and a non-empty token in
 * the shared preferences and leaves MainActivity open. `submit` types the two fields into a new
 * LoginActivity, taps submit and returns the message of the dialog that follows.
 * `mistakesShowTheirMessages` checks that each bad input gets its own string resource.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    @Test
    public void goodLoginStoresSessionAndOpensMain() throws Exception {
        String email = newUser("");
        MainActivity main = logIn(email);
        assertEquals(email, RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE)
                .getString(ApiConfig.userEmailKey, ""));
        assertNotEquals("", MainActivity.getStringPref(ApiConfig.userTokenKey, ""));
        assertFalse(main.isFinishing());
    }

    private String submit(String email, String password) throws Exception {
        // A new activity for each attempt, so typed text and dialogs from an earlier attempt do
        // not carry over.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        return clickForDialog(login.findViewById(R.id.submit));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        // Empty email and empty password each have their own message; an unknown email and a wrong
        // password for a real user have different ones.
        assertEquals(string(R.string.error_msg_null_email), submit("", "pw"));
        assertEquals(string(R.string.error_msg_null_password), submit("a@example.com", ""));
        assertEquals(string(R.string.error_msg_user_notexists), submit("nobody@example.com", "pw"));
        assertEquals(string(R.string.error_msg_login), submit(newUser(""), "wrong"));
        // The maintenance flag makes the server fail every request; `finally` resets it because
        // later tests share the server.
        server.setData("server.maintenance", "true");
        try {
            // The unknown email is used on purpose: under maintenance the network error is shown
            // instead of the not-exists message.
            assertEquals(string(R.string.error_msg_network), submit("a@example.com", "pw"));
        } finally {
            server.setData("server.maintenance", "false");
        }
    }
}
