/*
 * Hosts the signed-in screen: a bottom navigation bar swaps five fragments into one container, a
 * banner ad reloads on a timer, and an interstitial ad is shown on some tab changes. On creation
 * it starts a version check whose server reply may open an update or info dialog, and it stores
 * the update link that the share menu item later puts into its text. Touches outside a focused
 * text field hide the keyboard, and the back key leaves the app only when pressed twice within two
 * seconds. Preferences, the token and helpers such as getStringPref come from BaseActivity.
 */
package com.calvevo.coin.sweatcoin;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseActivity;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.compat.SensorHelper;
import com.calvevo.coin.fragment.HomeFragment;
import com.calvevo.coin.fragment.MissionFragment;
import com.calvevo.coin.fragment.PointsFragment;
import com.calvevo.coin.fragment.RedeemFragment;
import com.calvevo.coin.fragment.SettingFragment;
import com.calvevo.coin.helper.BottomNavigationViewHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Banner ad view from the layout; the first load is in onCreate and the timer reloads it every
     * 20 seconds after that.
     */
    private AdView adView;
    /**
     * Drives the banner reloads; it is created in onCreate and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Public and static, so code outside this activity can reach the custom title; each onCreate
     * overwrites it with that instance's view.
     */
    public static TextView toolbarTitle;
    /**
     * Set in onCreate; onKeyDown and onOptionsItemSelected turn off its up arrow before handling
     * back.
     */
    public static ActionBar actionBar;

    /**
     * Shown from the navigation listener; it is loaded once in onCreate and again by its listener
     * after each close or exit to another app.
     */
    private InterstitialAd interstitialAd;

    // 创建一个计数器（Counter）
    private static int adCounter = 1;

    private static final String className = MainActivity.class.getName();
    /**
     * Public and static like toolbarTitle; onCreate turns off shift mode and attaches
     * navigationListener.
     */
    public static BottomNavigationView bottomNavigation;

    /**
     * Runs on each tab selection. It first decides whether to show the interstitial, then sets the
     * window and toolbar titles and swaps in a new fragment for the chosen tab. Returning true
     * lets the bar mark the item as selected, and an unknown item id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // With these bounds, nextInt(4) + 5 gives a threshold from 5 to 8, drawn anew on each
            // selection. adCounter is 1 on the first selection after a reset, so the ad is tried
            // on the 5th selection at the earliest and the 8th at the latest. For example, a
            // counter of 5 against a draw of 6 shows nothing and the counter becomes 6.
            int minimum = 5;
            int maximum = 4;
            Random rn = new Random();
            // 要生成的随机数
            int randomNumber = rn.nextInt(maximum) + minimum;

            // If the ad has not loaded yet, the counter still resets, so the next attempt waits
            // for another 5 to 8 selections.
            if (adCounter >= randomNumber) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

                // 让计数器重置为0
                adCounter = 0;
            }
            // 统计屏幕变化的次数
            adCounter += 1;

            // Each case builds a new fragment instance, so a tab's fragment state is not kept
            // between visits.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    setTitle(R.string.title_home);
                    toolbarTitle.setText(R.string.title_home);
                    replaceFragment(new HomeFragment());
                    return true;
                case R.id.navigation_mission:
                    setTitle(R.string.title_mission);
                    toolbarTitle.setText(R.string.title_mission);
                    replaceFragment(new MissionFragment());
                    return true;
                case R.id.navigation_point:
                    setTitle(R.string.title_point);
                    toolbarTitle.setText(R.string.title_point);
                    replaceFragment(new PointsFragment());
                    return true;
                case R.id.navigation_redeem:
                    setTitle(R.string.title_redeem);
                    toolbarTitle.setText(R.string.title_redeem);
                    replaceFragment(new RedeemFragment());
                    return true;
                case R.id.navigation_other:
                    setTitle(R.string.title_other);
                    toolbarTitle.setText(R.string.title_other);
                    replaceFragment(new SettingFragment());
                    return true;
            }
            return false;
        }
    };

    /**
     * Replaces the content of frame_container without adding to the back stack, so the back key
     * never returns to a previous tab; commit schedules the change rather than running it at once.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        ft.commit();
    }

    /**
     * Picks a dialog by the server's response code: 9999 forces an update, 0000 offers one, 8888
     * shows the server message, and any other code shows nothing. minVersion is true when the
     * server version equals the installed one and false when the server's version is newer, as set
     * by checkAppVersion.
     */
    private void showVersionDialog(final String versionCode, final String link, String message, boolean minVersion) {
        // The dialog can't be cancelled and has no other button, so the only way out is the update
        // button. That button opens the link in a viewer and finishes this activity. If no
        // activity can handle the link, the exception is printed and the dialog still closes.
        if ("9999".equals(versionCode)) {
            //强制更新
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_version)
                    .setMessage(R.string.title_version_msg)
                    .setIcon(R.drawable.ic_report_black_24dp)
                    .setPositiveButton(R.string.btn_version_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + link));
                                startActivity(intent);
                                finish();
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setCancelable(false)

                    .show();
        } else if ("0000".equals(versionCode)) {
            //有新版本
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_version)
                    .setMessage(R.string.title_version_msg)
                    .setIcon(R.drawable.ic_report_black_24dp)
                    .setPositiveButton(R.string.btn_version_update, new DialogInterface.OnClickListener() {
                        // Same action as the forced update, but this dialog also has a cancel
                        // button and can be dismissed with back.
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + link));
                                startActivity(intent);
                                finish();
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)

                    .show();
        } else if ("8888".equals(versionCode)) {
            //提示信息
            if (minVersion) {
                // Server version equals the installed one, so closing only dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_info)
                        .setMessage(message)
                        .setIcon(R.drawable.ic_report_black_24dp)
                        .setPositiveButton(R.string.title_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .setCancelable(false)

                        .show();
            } else {
                // Server version is newer, so closing the message also finishes this activity.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_info)
                        .setMessage(message)
                        .setIcon(R.drawable.ic_report_black_24dp)
                        .setPositiveButton(R.string.title_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    finish();
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setCancelable(false)

                        .show();
            }
        }
    }

    // Hides the soft keyboard when a touch lands outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial touch of a gesture is checked; moves and releases pass straight
        // through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // isTouchOutsideEditText returns false for a null or non-EditText focus, so v is
            // non-null whenever this branch runs.
            if (isTouchOutsideEditText(v, ev) ) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v != null && imm.isActive())
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the raw touch point with the view's bounds from getLocationInWindow. The
     * comparisons are strict, so a touch exactly on an edge counts as outside. For example, a
     * field at left 100 with width 200 counts x as inside only when it is strictly between 100 and
     * 300. Returns false when nothing is focused or the focus is not an EditText.
     */
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v != null && v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !((event.getRawX() > left) && (event.getRawX() < right) && (event.getRawY() > top) && (event.getRawY() < bottom));
        }
        return false;
    }

    /**
     * POSTs with no parameters to the version URL. Volley calls the listener on the main thread,
     * so onResponse can use prefs and show dialogs. It stores updatedLink before reading
     * androidVersion, so the share text gets the link even if that later field is missing. Network
     * errors and malformed JSON are ignored silently.
     */
    public void checkAppVersion() {
        StringRequest req = new StringRequest(Request.Method.POST, ApiConfig.checkVersionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jObj = new JSONObject(response);

                            String checkVersionCode = jObj.getString("responseCode");
                            String link = jObj.getString("updatedLink");
                            String versionMsg = jObj.getString("responseMsg");
                            putStringPref(ApiConfig.userUpdatedLinkKey, link);
                            // Both versions are compared as decimal numbers. For example, server
                            // 1.3 against versionName "1.2" counts as newer and shows the dialog
                            // with minVersion false, while server 1.1 shows nothing.
                            double checkVersion = jObj.getDouble("androidVersion");
                            double androidVersion = Double.parseDouble(getAppVersionName());
                            if (checkVersion > androidVersion) {
                                showVersionDialog(checkVersionCode, link, versionMsg, false);
                            } else if (checkVersion == androidVersion) {
                                showVersionDialog(checkVersionCode, link, versionMsg, true);
                            }

                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

        };

        // The tag groups this request with the app's other requests in the shared queue, where
        // they can be cancelled together by tag.
        req.setTag(MyApplication.class.getSimpleName());
        MyApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Reads versionName from the package manager and returns null if the package lookup fails.
     */
    public String getAppVersionName() {
        String apkVersionName = null;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),0);
            apkVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apkVersionName;
    }

    /**
     * Time of the last back press that showed the exit toast; the starting 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed() {

        // Exiting needs two presses within 2000 ms. A press at t shows the toast and records t; a
        // press at t+1500 exits, while a press at t+2500 shows the toast again and restarts the
        // window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.title_exit),
                    Toast.LENGTH_SHORT).show();

            lastBackPressTime = System.currentTimeMillis();

        } else {

            // Opens the home screen first so leaving looks like a normal exit, then System.exit
            // ends the whole process, not just this activity.
            if (Build.VERSION.SDK_INT > 7) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                System.exit(0);
            } else {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.restartPackage(getPackageName());
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The request is asynchronous and its reply arrives on the main thread after onCreate
        // returns, so prefs and the layout are in place before the response handler uses them.
        checkAppVersion();

        SensorHelper.getInstance().listSensors(this);

        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        setTitle(R.string.title_home);

        prefs = getSharedPreferences(ApiConfig.dataKey, MODE_PRIVATE);

        // Replaces the default title with the custom head view. toolbar_img_title is found with
        // findViewById only after setCustomView attaches it, and tab changes update that text
        // while the default title stays hidden.
        actionBar = getSupportActionBar();
        View headImg = getLayoutInflater().inflate(R.layout.toolbar_head_img, null);
        actionBar.setCustomView(headImg);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_navigationbar));

        toolbarTitle = (TextView) findViewById(R.id.toolbar_img_title);
        toolbarTitle.setText(R.string.title_home);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Daemon timer: the first banner reload comes after 20 s, then one every 20 s, loaded on
        // the main thread. Exceptions are swallowed because an uncaught one would end the Timer
        // thread and stop all later reloads. onDestroy cancels it.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adView.loadAd(adRequest);
                        }
                    });
                }catch (Exception e) {

                }
            }
        }, 20000, 20000);

        // The first interstitial is requested here; later ones come from the listener set below.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // Home content is loaded directly, without going through navigationListener, so the first
        // screen never counts toward the interstitial.
        replaceFragment(new HomeFragment());

        // onAdClosed and onAdLeftApplication both request a fresh interstitial, so one can be ready
        // for a later tab change.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdFailedToLoad(int i) {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the banner timer so it no longer posts loads for this activity's adView after
        // destruction.
        timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.action, paramMenu);
        return true;
    }

    /**
     * Handles only the first back key event; repeats from a held key go to the default handling.
     * The up arrow is hidden before onBackPressed runs its double-press exit logic.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button follows the same path as the back key.
        if(item.getItemId() == android.R.id.home) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            onBackPressed();
            return true;
        }

        // Builds a plain-text share message from stored profile values and the update link saved
        // by checkAppVersion; any value not yet stored becomes an empty string.
        if (item.getItemId() == R.id.action_share) {
            String userNo = getStringPref(ApiConfig.userNoKey, "");
            String uniqueId = String.valueOf(getIntPref(ApiConfig.uniqueIdKey, 0));
            // The referral code is the stored prefix followed by uniqueId passed through
            // padWithZerosTruncated with 4 and 1; a missing uniqueId becomes "0" first.
            String referNo = getStringPref(ApiConfig.referNoPreKey, "") + padWithZerosTruncated(uniqueId, 4,1);

            String fullName = getStringPref(ApiConfig.userNameKey, "");
            String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
            String updateLink = getStringPref(ApiConfig.userUpdatedLinkKey, "");

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));

            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_msg_1)
                            + "\n" +
                            getResources().getString(R.string.share_msg_2)
                            + fullName
                            + getResources().getString(R.string.share_msg_3)
                            + referNo
                            + getResources().getString(R.string.share_msg_4)
                            + "\n" + getResources().getString(R.string.share_msg_5)
                            + "\n" + updateLink);

            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The chooser title is the share string followed by the app name.
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share) + getResources().getString(R.string.app_name)));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
