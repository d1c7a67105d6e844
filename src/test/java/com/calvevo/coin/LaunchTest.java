/*
 * Checks how LoginActivity, as the launcher, routes on the stored token. With no token it stays
 * open, shows the form and starts nothing. With a token in the `ApiConfig.dataKey` preferences it
 * finishes and starts MainActivity.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsLoginForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(nextStarted(login));
    }

    @Test
    public void storedTokenGoesStraightToMain() {
        // `commit` writes the token synchronously, so it is in place before the activity is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE)
                .edit().putString(ApiConfig.userTokenKey, "token").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // `setup` runs the whole create-to-resume cycle, so the redirect has already happened when
        // these asserts run.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
