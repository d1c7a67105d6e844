/*
 * Shows today's step count against a ladder of step thresholds and lets the user claim one reward
 * per reached threshold, with each claim gated by a server sign code, an ad and a 15-minute
 * cooldown. Step counter events reach onSensorChanged, which combines the raw count with values
 * kept in StepDatabase and repaints the buttons and the pie chart; onResume and onPause load and
 * save those values around the listener's registration. A tap runs requestSignCode, which starts
 * the cooldown and then either submits the claim at once or shows an interstitial or rewarded
 * video whose callbacks submit it through submitSign. The static redeemed, rewardLevel and
 * signedDays outlive any one fragment instance, so a recreated view keeps the claimed tasks and
 * whether today's status was already loaded.
 */
package com.calvevo.coin.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mintegral.msdk.videocommon.download.NetStateOnReceive;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.compat.NotificationCompat;
import com.calvevo.coin.step.SensorListener;
import com.calvevo.coin.step.StepDatabase;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eazegraph.lib.charts.PieChart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the step sensor, the five claim buttons and rewarded-video
 * events, so those callbacks share the fields below with the Volley response listeners and the
 * interstitial listener.
 */
public class MissionFragment extends BaseFragment implements SensorEventListener, View.OnClickListener, com.google.android.gms.ads.reward.RewardedVideoAdListener {
    /**
     * Formats and parses the cooldown start kept under ApiConfig.endDateKey; writer and reader
     * must share this pattern or onCreateView falls back to the current time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Step totals needed for each of the five rewards, in ascending order; updateRewardButtons
     * relies on the order when it derives rewardLevel, and the first entry of 0 makes the first
     * reward available from the start of the day.
     */
    public static final int[] rewardThresholds = {0, 1000, 3000, 5000, 8000};
    /**
     * One flag per task, where 1 means the server reports the task as claimed today; it is static
     * so the state survives the fragment being recreated, and loadMissionStatus and
     * onSensorChanged reset it to all zeros.
     */
    public static int[] redeemed = {0, 0, 0, 0, 0};
    /**
     * Points added to the locally stored total after each successful claim in submitSign.
     */
    private final int baseReward = 10;
    /**
     * Server task ids, index-aligned with rewardThresholds, redeemed, rewardButtons and
     * rewardLabels.
     */
    public static final String[] taskIds = {"T1001", "T1002", "T1004", "T1005", "T1006"};
    /**
     * Index into rewardThresholds of the next step goal, capped at 4; updateProgress reads it to
     * size the remaining slice of the pie.
     */
    public static int rewardLevel = 0;
    public static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
    /**
     * Days whose mission status has been fetched, keyed by DateUtil.today(); onResume requests the
     * status again only when today's key is absent.
     */
    public static Map signedDays;
    //view
    private PieChart pieChart;
    private TextView stepsText, countdownText;
    /**
     * Slot i of both arrays belongs to task i; setupViews fills them from the layout, where the
     * ids skip a "2", so slot 2 holds submit3 and mission_txt_3.
     */
    private TextView[] rewardButtons = new TextView[5];
    private TextView[] rewardLabels = new TextView[5];
    //steps
    private int dbSteps,
            storedSteps, lastSteps, todaySteps, goal;
    //ads
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd;
    /**
     * interstitialState is 1 when the ad is only shown after the server already accepted the claim
     * and 0 when the ad itself must trigger submitSign; selectedIndex remembers the tapped task
     * for the ad callbacks, and retryCount counts failed ad closes.
     */
    private int retryCount, selectedIndex, interstitialState;
    //pie
    private org.eazegraph.lib.models.PieModel stepsSlice, goalSlice;
    private NetStateOnReceive netStateReceiver;
    private CountDownTimer countDownTimer = null;
    /**
     * Last responseCode and signCode from requestSignCode; signCode is reused with an "IA" or "RV"
     * prefix when an ad callback submits the claim.
     */
    private String signResponseCode = "1001";
    private String signCode = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setupViews must run before the countdown below, because the timer callbacks touch
        // countdownText and the button arrays it fills.
        View root = inflater.inflate(R.layout.fragment_mission, null);
        setupViews(root);
        // A non-empty stored value means a cooldown started earlier and may still be running; the
        // code below resumes it for the remaining time.
        String endDate = MainActivity.getStringPref(ApiConfig.endDateKey, "");
        if (null != endDate && !endDate.equals("")) {
            Date d = null;
            try {
                d = dateFormat.parse(endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An unparsable value is treated as a cooldown that starts now, which traces to day 0,
            // hour 0, minute 0 and a full 900-second countdown.
            if (null == d) d = new Date();
            Date date = new Date();
            // The elapsed time is split into days, hours and minutes since the stored start; only
            // the case of under 16 minutes within the first hour reaches the timer, where day and
            // hour are both 0.
            long day = (date.getTime() - d.getTime()) / (60 * 60 * 1000) / 24;
            long hour = (date.getTime() - d.getTime()) / (60 * 60 * 1000) - day * 24;
            long minute = (date.getTime() - d.getTime()) / (60 * 1000);
            long minutesPerHour = 60;
            long diff_m = minute - day * 24 * minutesPerHour - hour * minutesPerHour;
            long diff_s = (date.getTime() - d.getTime()) / 1000 - day * 24 * minutesPerHour - hour * minutesPerHour;
            long secondsPerMinute = 60;
            // Seconds still left of the 15-minute wait, despite the name; for 5 minutes 20 seconds
            // elapsed, diff_m is 5 and diff_s is 320, so 900 - 300 - (320 - 300) gives 580
            // seconds.
            long diff_ms = 15 * secondsPerMinute - diff_m * secondsPerMinute - (diff_s - diff_m * secondsPerMinute);
            // Returns without a timer unless the start lies under 16 minutes back within the same
            // hour and some time is left; an elapsed cooldown simply leaves the buttons as
            // updateRewardButtons sets them later.
            if (!(day <= 0 && hour <= 0 && diff_m < 16) || diff_ms <= 0) return root;
            // CountDownTimer works in milliseconds, so the remaining seconds are scaled by 1000
            // and the display ticks once a second.
            countDownTimer = new CountDownTimer(diff_ms * 1000, 1 * 1000) {
                @Override
                public void onFinish() {
                    // When the wait ends, every reached but unclaimed task becomes tappable again
                    // and the stored start is cleared, so the next onCreateView does not resume
                    // the countdown.
                    countdownText.setVisibility(View.GONE);
                    for (int i = 0; i < 5; i++) {
                        // Only labels showing the reached-but-unclaimed string are touched;
                        // claimed tasks carry a different label and keep their redeemed look.
                        if (rewardLabels[i].getText().toString().startsWith(getResources().getString(R.string.title_extra_got_btn))) {
                            rewardButtons[i].setEnabled(true);
                            rewardButtons[i].setText("");
                            countdownText.setText("");
                            rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.mission_entitled));
                        }
                    }
                    MainActivity.putStringPref(ApiConfig.endDateKey, "");
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick locks the claimable buttons, marks them "1/1" and shows the time
                    // left as minutes and seconds; with 580000 ms left, m is 9 and s is 580 - 540
                    // = 40.
                    countdownText.setVisibility(View.VISIBLE);
                    for (int i = 0; i < 5; i++) {
                        if (rewardLabels[i].getText().toString().startsWith(getResources().getString(R.string.title_extra_got_btn))) {
                            rewardButtons[i].setEnabled(false);
                            rewardButtons[i].setText("1/1");
                            int m = (int) (millisUntilFinished / (1000 * 60));
                            int s = (int) (millisUntilFinished / 1000) - m * 60;
                            countdownText.setText("下次領取時間：" + padWithZeros(String.valueOf(m), 2, 1) + ":" + padWithZeros(String.valueOf(s), 2, 1));
                            rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.progress_c));
                        }
                    }
                }
            }.start();
        }
        return root;
    }

    private void setupViews(View root) {
        // The interstitial and rewarded video are requested here, before any tap, so
        // requestSignCode can find them loaded; each ad callback loads the next one.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
        if (isAdded())
            interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        rewardedVideoAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(getActivity());
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideo();
        rewardButtons[0] = (TextView) root.findViewById(R.id.submit0);
        rewardButtons[1] = (TextView) root.findViewById(R.id.submit1);
        rewardButtons[2] = (TextView) root.findViewById(R.id.submit3);
        rewardButtons[3] = (TextView) root.findViewById(R.id.submit4);
        rewardButtons[4] = (TextView) root.findViewById(R.id.submit5);
        countdownText = (TextView) root.findViewById(R.id.m_date);
        rewardLabels[0] = (TextView) root.findViewById(R.id.mission_txt_0);
        rewardLabels[1] = (TextView) root.findViewById(R.id.mission_txt_1);
        rewardLabels[2] = (TextView) root.findViewById(R.id.mission_txt_3);
        rewardLabels[3] = (TextView) root.findViewById(R.id.mission_txt_4);
        rewardLabels[4] = (TextView) root.findViewById(R.id.mission_txt_5);
        // All five buttons route through onClick, which maps the view id back to a task index.
        for (int i = 0; i < 5; i++) {
            rewardButtons[i].setOnClickListener(this);
        }
        stepsText = (TextView) root.findViewById(R.id.steps);
        // Sent as userNo, userToken and unid (the ANDROID_ID) with every request.
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The pie holds two slices: green for the steps taken and pink for the steps still missing
        // to the current goal, starting at rewardThresholds[0], which is 0.
        pieChart = (PieChart) root.findViewById(R.id.graph);
        stepsSlice = new org.eazegraph.lib.models.PieModel("", 0f, Color.parseColor("#99CC00"));
        pieChart.addPieSlice(stepsSlice);
        goalSlice = new org.eazegraph.lib.models.PieModel("", rewardThresholds[0], Color.parseColor("#e46787"));
        pieChart.addPieSlice(goalSlice);
        pieChart.startAnimation();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            // Closing the interstitial without a recorded click means the claim was not submitted,
            // unless interstitialState is 1 because submission already happened.
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                if (interstitialState != 1) {
                    String message = "";
                    if (isAdded())
                        message = getResources().getString(R.string.titel_get_sd_sign_fail);
                    // Five failed closes in a row show the sign-fail message; the sixth shows the
                    // show-ads message and restarts the count, so the messages cycle 5 to 1.
                    if (retryCount < 5) {
                        retryCount++;
                    } else {
                        if (isAdded())
                            message = getResources().getString(R.string.show_ads_msg);
                        retryCount = 0;
                    }
                    if (isAdded())
                        showDialog(getResources().getString(R.string.title_info), message);
                }
            }

            // Leaving the app from the interstitial counts as completing the ad when
            // interstitialState is 0: the claim is submitted with an "IA" prefixed code, and
            // setting the state to 1 stops a second submission and the fail dialog on close.
            @Override
            public void onAdLeftApplication() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                if (interstitialState == 0) {
                    retryCount = 0;
                    submitSign(userNo, token, deviceId, taskIds[selectedIndex],
                            selectedIndex, "IA" + signCode);
                }
                interstitialState = 1;
            }
        });
    }


    //載入任務狀態
    private void loadMissionStatus(final String userNo, final String userToken, final String unid) {
        // Clearing the local state before the request means updateRewardButtons, called right
        // after in onResume, shows every task unclaimed until the response restores the flags.
        redeemed = new int[]{0, 0, 0, 0, 0};
        rewardLevel = 0;
        if (null != signedDays) signedDays.clear();
        else signedDays = new HashMap();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ApiConfig.checkMissionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String rc = jsonObj.getString("responseCode");
                    // Only a "0000" answer carries missionItemList; each listed taskId marks the
                    // matching task as claimed, and ids not in taskIds are ignored.
                    if ("0000".equals(rc)) {
                        JSONArray arr = jsonObj.getJSONArray("missionItemList");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            String tid = (String) obj.get("taskId");
                            for (int j = 0; j < taskIds.length; j++) {
                                if (taskIds[j].equals(tid)) {
                                    redeemed[j] = 1;
                                    break;
                                }
                            }
                        }
                        // Setting this static to null makes the points history reload its data on
                        // its next use.
                        PointsHistoryFragment.loadedDates = null;
                    }
                    // Today is recorded even when the code is not "0000", so onResume stops asking
                    // again today; after a network error or a reply without responseCode it is not
                    // recorded and the next onResume retries.
                    signedDays.put(DateUtil.today(), DateUtil.today());
                    refreshRedeemed();
                } catch (JSONException e) {
                    if (isAdded())
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded())
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                return params;
            }
        };
        // Every request in this class carries the same tag, so they can be cancelled together
        // through the application's request queue.
        stringRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Fetches a sign code for the tapped task and decides how the claim proceeds; taskId and index
     * are not sent here but are passed on to submitSign.
     */
    private void requestSignCode(final String userNo, final String userToken, final String unid, final String taskId, final int index) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ApiConfig.checkAdsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // getString throws JSONException when either key is missing, which skips the
                    // cooldown and shows the format error toast instead.
                    signResponseCode = jsonObj.getString("responseCode");
                    signCode = jsonObj.getString("signCode");
                    // The cooldown start is stored before the response code is checked, so every
                    // parsed answer starts the 15-minute wait. The wait is 900000 ms. An earlier
                    // countdown is replaced, and none starts once this fragment has left; the next
                    // onCreateView restores it from the stored start.
                    MainActivity.putStringPref(ApiConfig.endDateKey, dateFormat.format(new Date()));
                    // An older countdown is cancelled before a new one is made, so two timers
                    // never drive the same views.
                    if (null != countDownTimer) countDownTimer.cancel();
                    // A fresh cooldown of 900000 ms, which is 15 minutes, with the same finish and
                    // tick behaviour as the resumed timer in onCreateView.
                    countDownTimer = new CountDownTimer(900000L, 1000L) {
                        @Override
                        public void onFinish() {
                            countdownText.setVisibility(View.GONE);
                            for (int i = 0; i < 5; i++) {
                                if (rewardLabels[i].getText().toString().startsWith(getResources().getString(R.string.title_extra_got_btn))) {
                                    rewardButtons[i].setEnabled(true);
                                    rewardButtons[i].setText("");
                                    countdownText.setText("");
                                    rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.mission_entitled));
                                }
                            }
                            MainActivity.putStringPref(ApiConfig.endDateKey, "");
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            countdownText.setVisibility(View.VISIBLE);
                            for (int i = 0; i < 5; i++) {
                                if (rewardLabels[i].getText().toString().startsWith(getResources().getString(R.string.title_extra_got_btn))) {
                                    rewardButtons[i].setEnabled(false);
                                    rewardButtons[i].setText("1/1");
                                    int m = (int) (millisUntilFinished / (1000 * 60));
                                    int s = (int) (millisUntilFinished / 1000) - m * 60;
                                    countdownText.setText("下次領取時間：" + padWithZeros(String.valueOf(m), 2, 1) + ":" + padWithZeros(String.valueOf(s), 2, 1));
                                    rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.progress_c));
                                }
                            }

                        }
                    };
                    // The timer is started only while the fragment is attached, because its
                    // callbacks read resources; the stored start still lets a later onCreateView
                    // resume it.
                    if (isAdded()) countDownTimer.start();
                    // "0000" means the claim can be submitted with the plain code straight away;
                    // the interstitial is then shown with state 1, so its callbacks do not submit
                    // a second time.
                    if (signResponseCode.equals("0000")) {
                        if (interstitialAd.isLoaded()) {
                            interstitialState = 1;
                            interstitialAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                        submitSign(userNo, userToken, unid, taskId, index, signCode);
                    } else if (index == 1 || index == 3) {
                        try {
                            if (interstitialAd.isLoaded()) {
                                interstitialState = 0;
                                interstitialAd.show();
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (rewardedVideoAd.isLoaded()) {
                            interstitialState = 0;
                            rewardedVideoAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                    }
                } catch (JSONException e) {
                    if (isAdded())
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded())
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                return params;
            }
        };
        stringRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Requests a rewarded video only when none is ready, so the repeated calls from the ad
     * callbacks do not replace a loaded ad.
     */
    private void loadRewardedVideo() {
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(getResources().getString(R.string.ads_rewardedvideo_id),
                    new AdRequest.Builder().build());
        }
    }

    /**
     * Derives each button's state from the day's total: reached thresholds become claimable,
     * others show progress, and a claimed flag overrides both. The last reached index i sets
     * rewardLevel to i + 1, capped at 4; 3500 steps reach 0, 1000 and 3000, so rewardLevel becomes
     * 3.
     */
    private void updateRewardButtons() {
        // dbSteps is usually the negated counter value at the start of the day, so adding
        // todaySteps yields today's steps; the clamp keeps a negative sum at 0.
        int totalSteps = Math.max(dbSteps + todaySteps, 0);
        for (int i = 0; i < 5; i++) {
            if (totalSteps >= rewardThresholds[i]) {
                rewardButtons[i].setEnabled(true);
                rewardButtons[i].setText("");
                if (isAdded()) {
                    rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.mission_entitled));
                    rewardLabels[i].setText(getResources().getString(R.string.title_extra_got_btn));
                }
                if (i < 4) rewardLevel = i + 1;
                else rewardLevel = i;
            } else {
                rewardButtons[i].setEnabled(false);
                if (isAdded()) {
                    rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.progress_c));
                    rewardLabels[i].setText(getResources().getString(R.string.title_extra_progress_btn));
                }
            }
            // Runs after the threshold branch so a claimed task always ends disabled with the
            // redeemed look, whatever its step total.
            if (redeemed[i] == 1) {
                rewardButtons[i].setEnabled(false);
                rewardButtons[i].setText("");
                if (isAdded()) {
                    rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.mission_redeemed));
                    rewardLabels[i].setText(getResources().getString(R.string.title_extra_finish_btn));
                }
            }
        }
    }

    /**
     * Resizes the pie for the goal at rewardLevel; with 3500 steps and a goal of 5000 the slices
     * become 3500 and 1500. Once the goal is met the chart keeps only the steps slice, and the
     * goal slice is added back when a single slice remains and a gap reappears.
     */
    private void updateProgress() {
        goal = rewardThresholds[rewardLevel];
        int totalSteps = Math.max(dbSteps + todaySteps, 0);

        stepsSlice.setValue((float) totalSteps);

        if (goal - totalSteps > 0) {
            if (pieChart.getData().size() == 1) pieChart.addPieSlice(goalSlice);
            goalSlice.setValue((float) (goal - totalSteps));
        } else {
            pieChart.clearChart();
            pieChart.addPieSlice(stepsSlice);
        }
        pieChart.update();
        stepsText.setText(numberFormat.format(totalSteps));
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem b) {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Closing or leaving a rewarded video only requests the next one; the claim is submitted
     * solely from onRewardedVideoCompleted.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideo();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        loadRewardedVideo();
    }

    /**
     * A watched video submits the claim with an "RV" prefixed code when the ad gated it, and state
     * 1 stops any second submission for the same tap.
     */
    @Override
    public void onRewardedVideoCompleted() {
        loadRewardedVideo();
        if (interstitialState == 0) {
            submitSign(userNo, token, deviceId, taskIds[selectedIndex],
                    selectedIndex, "RV" + signCode);
        }
        interstitialState = 1;
    }

    /**
     * Posts the claim for one task; index must be a valid slot of redeemed, and signCode is the
     * plain code or the ad-prefixed one.
     */
    public void submitSign(final String userNo, final String userToken,
                           final String unid, final String taskId,
                           final int index, final String signCode) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ApiConfig.saveMissionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String rc = jsonObj.getString("responseCode");
                    if ("0000".equals(rc)) {
                        if (isAdded())
                            showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_signed_success));
                        // On success the task is marked claimed and the stored total rises by
                        // baseReward, for example from 120 to 130 points.
                        redeemed[index] = 1;
                        MainActivity.putIntPref(ApiConfig.totalPointsKey, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0) + baseReward);
                        // An empty, non-null map here tells the points screen that its cached data
                        // is stale.
                        if (null != PointsFragment.loadedDates) PointsFragment.loadedDates.clear();
                        else PointsFragment.loadedDates = new HashMap();
                        refreshRedeemed();
                    } else if ("1010".equals(rc)) {
                        if (isAdded())
                            showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_have_signed));
                        refreshRedeemed();
                    } else {
                        if (isAdded())
                            showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_signed));
                        refreshRedeemed();
                    }
                } catch (JSONException e) {
                    if (isAdded())
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded())
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_network));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                params.put("taskId", taskId);
                // The day key and app version go with the sign code so the server can check the
                // claim against the day and client.
                params.put("todayKey", String.valueOf(DateUtil.today()));
                params.put("curVersion", getAppVersionName());
                params.put("signCode", signCode);
                return params;
            }
        };
        stringRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Re-applies the claimed look to flagged tasks only; unflagged buttons keep whatever state
     * updateRewardButtons gave them.
     */
    public void refreshRedeemed() {
        for (int i = 0; i < 5; i++) {
            if (redeemed[i] == 1) {
                rewardButtons[i].setEnabled(false);
                rewardButtons[i].setText("");
                if (isAdded()) {
                    rewardButtons[i].setBackground(getResources().getDrawable(R.drawable.mission_redeemed));
                    rewardLabels[i].setText(getResources().getString(R.string.title_extra_finish_btn));
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onClick(View v) {
        // Ids without a case, including submit0, fall back to task 0; submit3, submit4 and submit5
        // map to indices 2, 3 and 4.
        int index = 0;
        switch (v.getId()) {
            case R.id.submit1:
                index = 1;
                break;
            case R.id.submit3:
                index = 2;
                break;
            case R.id.submit4:
                index = 3;
                break;
            case R.id.submit5:
                index = 4;
                break;
            default:
                index = 0;
                break;
        }
        // Stored before the request so the ad callbacks submit for the task that was tapped.
        selectedIndex = index;
        requestSignCode(userNo, token, deviceId, taskIds[index], index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android O on, a background app may not start a plain service, so the step service
        // is started as a foreground service there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationCompat.startServiceForeground(getActivity(), new Intent(getActivity(), SensorListener.class));
        } else {
            getActivity().startService(new Intent(getActivity(), SensorListener.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer from touching views and resources after the fragment is gone;
        // the stored start lets a new fragment resume the wait.
        if (null != countDownTimer) countDownTimer.cancel();
        try {
            if (netStateReceiver != null)
                getActivity().unregisterReceiver(netStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception from unregistering is ignored so the step count below is still saved.
            SensorManager sm = (SensorManager) getActivity()
                    .getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(this);
        } catch (Exception e) {
        }

        // The current step value is saved on every pause so onResume can restore it.
        StepDatabase db = StepDatabase.getInstance(getActivity());
        db.saveCurrentSteps(todaySteps);
        db.close();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onResume() {
        super.onResume();

        StepDatabase db = StepDatabase.getInstance(getActivity());
        // dbSteps holds today's stored offset from the database, and todaySteps the step value
        // saved by the last pause.
        dbSteps = db.getSteps(DateUtil.today());
        SharedPreferences prefs = getActivity().getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        todaySteps = db.getCurrentSteps();
        // With no saved "pauseCount" the difference is 0; with 1200 current and 1000 saved it is
        // 200, and the subtraction below brings todaySteps back to 1000.
        int pauseDifference = todaySteps - prefs.getInt("pauseCount", todaySteps);

        // Registering here and unregistering in onPause limits sensor events to the time the
        // fragment is shown.
        register();

        todaySteps -= pauseDifference;

        storedSteps = db.getStoredSteps();
        lastSteps = db.getLastSteps();

        db.close();

        // The mission status is fetched at most once per day per process, unless an earlier fetch
        // failed before today was recorded.
        if (null == signedDays || null == signedDays.get(DateUtil.today())) {
            loadMissionStatus(userNo, token, deviceId);
        }

        // Buttons are set before the goal is read, because the goal depends on the rewardLevel
        // they compute.
        updateRewardButtons();

        goal = prefs.getInt("goal", rewardThresholds[rewardLevel]);
        updateProgress();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SharedPreferences prefs = getActivity().getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        // A zero or out-of-range counter value is not used; the current step value is kept as the
        // day's start offset so later readings add to it.
        if (event.values[0] > Integer.MAX_VALUE || event.values[0] == 0) {
            prefs.edit().putInt("todayStart", Math.max(todaySteps, 0)).apply();
            return;
        }
        // Integer.MIN_VALUE in dbSteps is taken as a day without stored data: claims and level are
        // reset and a new row is written with the current value as its offset. The negative offset
        // makes the day's total start at 0, for example dbSteps of -4800 and a reading of 4800.
        if (dbSteps == Integer.MIN_VALUE) {
            redeemed = new int[]{0, 0, 0, 0, 0};
            rewardLevel = 0;
            StepDatabase db = StepDatabase.getInstance(getActivity());
            if (todaySteps != 0) {
                dbSteps = -todaySteps;
                db.insertNewDay(DateUtil.today(), todaySteps);
            } else {
                dbSteps = -(int) event.values[0];
                db.insertNewDay(DateUtil.today(), (int) event.values[0]);
            }
            db.close();
        }
        int todayStart = prefs.getInt("todayStart", 0);

        // The step value is the raw counter plus the stored start offset; with counter 5000,
        // offset 0 and dbSteps -4800 the day's total is 200.
        todaySteps = (int) event.values[0] + todayStart;

        updateRewardButtons();
        updateProgress();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void register() {

        SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Only the cumulative step counter is used; without it the user gets an explanation dialog
        // and no step events arrive.
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.no_sensor)
                    .setMessage(R.string.no_sensor_explain)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    }).setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
        } else {
            // Passing a maximum report latency of 0 asks for events without batching; this
            // four-argument overload is the reason for the KitKat target.
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, 0);
        }
    }

}
