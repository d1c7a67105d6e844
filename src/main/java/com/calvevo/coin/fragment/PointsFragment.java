/*
 * Shows the weekly mission page: the stored points total, four mission buttons with their labels,
 * and the time left before the missions end, and it pays out a reward when a rewarded video
 * finishes. On creation it takes one of two paths. If the static marker says today's missions are
 * already loaded, it redraws from the static list. Otherwise it posts to the check-missions
 * endpoint, which fills that list and calls refreshMissions. Tapping an OPEN mission shows the
 * loaded ad, and the completion callback then calls claimReward once for the mission kept in
 * selectedMission. A successful claim adds the points locally and flips that mission to DONE.
 * Static fields let the loaded data outlive a recreated fragment.
 */
package com.calvevo.coin.fragment;

import android.os.Bundle;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mintegral.msdk.videocommon.download.NetStateOnReceive;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.materialripple.SummaryEntity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  飛錢首頁的任務狀態頁 Fragment
 */
public class PointsFragment extends BaseFragment implements View.OnClickListener,
        RewardedVideoAdListener {

    public TextView totalPointsText; //飛錢總數
    public TextView endTimeText; // 任務結束時間

    /**
     * Used only as a marker: key and value are both DateUtil.today(), so a lookup with today's key
     * is non-null only after a successful load today, and a new day forces a fresh request. Being
     * static, it survives the fragment being recreated.
     */
    static public Map loadedDates; // 有進過這個 Fragment嗎 ?
    /**
     * Both arrays are indexed by the server's missionNo, so every missionNo must lie in 0 to 3.
     */
    private TextView[] missionButtons = new TextView[4]; // 四個任務狀態按鈕
    private TextView[] missionLabels = new TextView[4]; // 任務的文字 ( 任務1 - 任務 4 )
    /**
     * Missions from the last successful load, shared statically. Each SummaryEntity holds
     * missionNo in count, the status (PENDING, OPEN, DONE or other) in title, and the progress
     * text in subtitle. onClick reads it by position, so the server must list the four missions in
     * missionNo order.
     */
    static public ArrayList<SummaryEntity> weeklyMissions = new ArrayList<SummaryEntity>();

    private View rootView;
    private NetStateOnReceive netStateReceiver; // 網路
    private RewardedVideoAd rewardedAd; // Google 獎勵影片廣告
    /**
     * Set to 0 just before an ad is shown and to 1 after the first completion callback, so each
     * showing claims the reward at most once.
     */
    private int adRequested; // 廣告是否有重新請求真的出現
    /**
     * The mission whose button started the current ad, read when the video completes because the
     * completion callback carries no mission.
     */
    private int selectedMission;
    /**
     * Added to the stored total on the client when a claim succeeds; the response carries no
     * amount that is read.
     */
    private final int rewardPoints = 30; // 看完廣告可以獲得 30 飛錢

    /**
     * Both are filled from the last successful check-missions response; refreshMissions parses
     * endTime as yyyy-MM-dd HH:mm:ss for the countdown.
     */
    static public String endTime;
    static public String startTime;

    // 讀取 api ，看完廣告後可以 下次哪次的任務的狀殿鍵改成 DONE 表示完成 的 api
    public void claimReward(final String userNo, final String userToken,
                             final String unid, final int missionNo) {
        // Posts the claim for one mission as form fields. The result arrives later on the main
        // thread through the listeners, so nothing after this call can rely on it.
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiConfig.saveWeeklyMissionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String rCode = jsonObject.getString("responseCode");
                            // On success the client updates its own state instead of reloading.
                            // The stored total grows by rewardPoints, the button switches to the
                            // redeemed drawable, and the matching OPEN entry in the shared list
                            // becomes DONE, so a cached redraw keeps it redeemed. For example, a
                            // stored total of 120 becomes 150.
                            if ("0000".equals(rCode)) {

                                // getResources needs the fragment attached to an activity, and the
                                // response may arrive after it has been detached, which is why
                                // every resource lookup is checked with isAdded.
                                if (isAdded())
                                    showDialog(getResources().getString(R.string.title_info),
                                            getResources().getString(R.string.title_get_sweatdollar_success));

                                // Update local storage
                                MainActivity.putIntPref(
                                        ApiConfig.totalPointsKey,
                                        MainActivity.getIntPref(ApiConfig.totalPointsKey, 0) + rewardPoints);

                                // Clearing the text needs no resources, so it runs even when the
                                // fragment is detached.
                                missionButtons[missionNo].setText("");

                                if (isAdded())
                                    missionButtons[missionNo].setBackground(getResources().getDrawable(R.drawable.mission_redeemed));

                                // Update in-memory varaible
                                for (int i = 0; i < weeklyMissions.size(); i++) {
                                    SummaryEntity sumItem = weeklyMissions.get(i);
                                    // Only the first entry matching both missionNo and OPEN
                                    // changes; an entry already DONE is left alone.
                                    if (missionNo == sumItem.getCount() && "OPEN".equals(sumItem.getTitle())) {
                                        sumItem.setTitle("DONE");
                                        break;
                                    }
                                }
                                // Re-reads the preference just written, so the label shows the
                                // stored value.
                                totalPointsText.setText(String.valueOf(MainActivity.getIntPref(ApiConfig.totalPointsKey, 0)));
                            } else if ("1010".equals(rCode)) {

                                // Code 1010 gets its own message and changes no local state.
                                if (isAdded())
                                    showDialog(getResources().getString(R.string.title_info),
                                            getResources().getString(R.string.title_got_sweatdollar));
                            } else {

                                // Any other code leaves points and mission state unchanged.
                                if (isAdded())
                                    showDialog(getResources().getString(R.string.title_info),
                                            getResources().getString(R.string.title_got_sweatdollar_fail));
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing responseCode ends up here, before any
                            // state is changed.
                            if (isAdded())
                                showDialog(getResources().getString(R.string.title_info),
                                        getResources().getString(R.string.error_msg_format));

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP failure, points and mission state stay as they
                        // were, so the mission remains OPEN in memory and can be tapped again.
                        if (isAdded())
                            showDialog(getResources().getString(R.string.title_info),
                                    getResources().getString(R.string.error_msg_network));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds the POST body from this map when it sends the request, so todayKey
                // and curVersion are computed then, not when claimReward was called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                params.put("weeklyMissionNo", String.valueOf(missionNo));
                params.put("todayKey", String.valueOf(DateUtil.today()));
                params.put("curVersion", getAppVersionName());
                return params;
            }
        };
        // All three pages tag their requests with the same string, so cancelling by this tag
        // through Volley affects all of them.
        request.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Requests a new ad only when none is loaded, so the calls from onCreateView and from the
     * close and completion callbacks do not replace an ad that is ready.
     */
    private void loadAd() {
        // Load an ad.
        if (!rewardedAd.isLoaded()) {
            rewardedAd.loadAd(getResources().getString(R.string.ads_rewardedvideo_id),
                    new AdRequest.Builder().build());
        }
    }

    /**
     * Redraws the buttons from the shared list, then the countdown. PENDING shows the progress
     * text on the progress drawable. OPEN uses the entitled drawable and DONE the redeemed one.
     * Any other status falls back to the progress look with empty text. Entries are addressed by
     * missionNo, so a button with no entry keeps its current look.
     */
    private void refreshMissions() {
        for (int i = 0; i < weeklyMissions.size(); i++) {
            SummaryEntity sumItem = weeklyMissions.get(i);
            if ("PENDING".equals(sumItem.getTitle())) {
                missionButtons[sumItem.getCount()].setText(sumItem.getSubtitle());
                if (isAdded()) {
                    missionButtons[sumItem.getCount()].setBackground(getResources().getDrawable(R.drawable.progress_c));
                    missionLabels[sumItem.getCount()].setText(getResources().getString(R.string.title_extra_progress_btn));
                }
            } else {
                if ("OPEN".equals(sumItem.getTitle())) {
                    missionButtons[sumItem.getCount()].setText("");
                    if (isAdded()) {
                        missionButtons[sumItem.getCount()].setBackground(getResources().getDrawable(R.drawable.mission_entitled));
                        missionLabels[sumItem.getCount()].setText(getResources().getString(R.string.title_extra_got_btn));
                    }
                } else {
                    if ("DONE".equals(sumItem.getTitle())) {
                        missionButtons[sumItem.getCount()].setText("");
                        if (isAdded()) {
                            missionButtons[sumItem.getCount()].setBackground(getResources().getDrawable(R.drawable.mission_redeemed));
                            missionLabels[sumItem.getCount()].setText(getResources().getString(R.string.title_extra_finish_btn));
                        }
                    } else {
                        missionButtons[sumItem.getCount()].setText("");
                        if (isAdded()) {
                            missionButtons[sumItem.getCount()].setBackground(getResources().getDrawable(R.drawable.progress_c));
                            missionLabels[sumItem.getCount()].setText(getResources().getString(R.string.title_extra_progress_btn));
                        }
                    }
                }
            }
        }
        // The pattern has no zone, so endTime is read in the device's default time zone.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date current = new Date();
        Date end = null;
        try {
            end = sdf.parse(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If endTime fails to parse, end becomes now, the difference is 0 and the countdown shows
        // all zeros.
        if (end == null)
            end = new Date();

        // Whole days, leftover hours and leftover minutes of the remaining time, each truncated.
        // With 53 hours 30 minutes left (192,600,000 ms): day = 53 / 24 = 2, hour = 53 - 48 = 5,
        // min = 3210 - 2880 - 300 = 30. The label then reads 2日5小時30分.
        long day = (end.getTime() - current.getTime()) / (3600 * 1000) / 24;
        long hour = (end.getTime() - current.getTime()) / (3600 * 1000) - day * 24;
        long min = (end.getTime() - current.getTime()) / 60000 - day * 60 * 24 - hour * 60;
        // When less than one full day remains, or the time has passed, all zeros are shown even if
        // hours or minutes remain. The server's endTime is kept for a later refresh from the cache.
        String timeLeft;
        if (day > 0)
            timeLeft = day + "日" + hour + "小時" + min + "分";
        else
            timeLeft = "0日0小時0分";
        endTimeText.setText(timeLeft);
    }

    /**
     * Fetches this week's missions and end time. The list and the today marker are cleared before
     * the request, so after a failure or a non-0000 code the marker stays empty and the next
     * onCreateView asks again.
     */
    private void loadMissions(final String userNo, final String userToken, final String unid) {

        weeklyMissions.clear();
        if (loadedDates != null) {
            loadedDates.clear();
        } else {
            loadedDates = new HashMap();
        }
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiConfig.checkWeeklyMissionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String responseCode = jsonObject.getString("responseCode");
                            // A non-0000 code is dropped silently and the list stays empty.
                            if ("0000".equals(responseCode)) {
                                endTime = jsonObject.getString("endTime");
                                startTime = jsonObject.getString("startTime");
                                JSONArray missionArray = jsonObject.getJSONArray("missionItemList");
                                for (int i = 0; i < missionArray.length(); i++) {
                                    JSONObject missionObj = missionArray.getJSONObject(i);
                                    SummaryEntity missionItem = new SummaryEntity();
                                    missionItem.setCount(missionObj.getInt("missionNo"));
                                    // status and progressStr must be JSON strings for these casts
                                    // to succeed.
                                    missionItem.setTitle((String) missionObj.get("status"));
                                    missionItem.setSubtitle((String) missionObj.get("progressStr"));
                                    weeklyMissions.add(missionItem);
                                }
                                refreshMissions();

                                // The marker is set only once the list is complete and drawn. The
                                // history page's marker is dropped so that page refetches on its
                                // next creation.
                                loadedDates.put(DateUtil.today(), DateUtil.today());
                                PointsHistoryFragment.loadedDates = null;
                            }
                        } catch (JSONException e) {
                            // A parse error partway through leaves the missions added so far in
                            // the list but sets no marker, so the next creation refetches.
                            if (isAdded())
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded())
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                return params;
            }
        };
        request.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(request);
    }

    // 點任務 Button 時監聽
    @Override
    public void onClick(View v) {
        // 99 remains for any view other than the four mission buttons, and such clicks are
        // ignored.
        int missionNo = 99;
        switch (v.getId()) {
            case R.id.weekly_mission_0:
                missionNo = 0;
                break;
            case R.id.weekly_mission_1:
                missionNo = 1;
                break;
            case R.id.weekly_mission_2:
                missionNo = 2;
                break;
            case R.id.weekly_mission_3:
                missionNo = 3;
                break;
        }
        // Requires exactly four missions and takes the one at position missionNo. Only an OPEN
        // mission starts the ad; PENDING and DONE taps do nothing. Taps before a load completes
        // hit the size check, because loadMissions cleared the list.
        if (missionNo != 99 && weeklyMissions != null && weeklyMissions.size() == 4) {
            SummaryEntity sumItem = weeklyMissions.get(missionNo);
            if ("OPEN".equals(sumItem.getTitle())) {
                selectedMission = missionNo;
                if (rewardedAd.isLoaded()) {
                    // Reset so the coming completion callback may claim once.
                    adRequested = 0;
                    rewardedAd.show();
                } else {
                    // With no ad ready the tap is only logged and the user sees nothing. The ad
                    // requested earlier may still be loading.
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_points, container, false);

        // token, userNo and the Android ID (sent as unid) go with every request this page makes.
        token = MainActivity.getStringPref(ApiConfig.userTokenKey,"");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey,"");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        int totalPoints = MainActivity.getIntPref(ApiConfig.totalPointsKey,0);

        totalPointsText = (TextView) rootView.findViewById(R.id.total_points);
        endTimeText = (TextView) rootView.findViewById(R.id.end_time);

        missionButtons[0] = (TextView) rootView.findViewById(R.id.weekly_mission_0);
        missionButtons[1] = (TextView) rootView.findViewById(R.id.weekly_mission_1);
        missionButtons[2] = (TextView) rootView.findViewById(R.id.weekly_mission_2);
        missionButtons[3] = (TextView) rootView.findViewById(R.id.weekly_mission_3);

        missionLabels[0] = (TextView) rootView.findViewById(R.id.weekly_mission_txt_0);
        missionLabels[1] = (TextView) rootView.findViewById(R.id.weekly_mission_txt_1);
        missionLabels[2] = (TextView) rootView.findViewById(R.id.weekly_mission_txt_2);
        missionLabels[3] = (TextView) rootView.findViewById(R.id.weekly_mission_txt_3);


        // Shows the stored total at once; on this page it changes after a successful claim.
        totalPointsText.setText(String.valueOf(totalPoints));

        // Use an activity context to get the rewarded video instance.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        // This fragment receives the ad callbacks until onDestroy detaches it.
        rewardedAd.setRewardedVideoAdListener(this);
        loadAd();

        // If today's data is already loaded, redraw from the static list without a request.
        // Otherwise fetch, and the response draws the buttons when it arrives.
        if (loadedDates != null && loadedDates.get(DateUtil.today()) != null) {
            refreshMissions();
        } else {
            try {
                loadMissions(userNo, token, deviceId);
            } catch (Exception e) {
                if (isAdded())
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
            }
        }
        for (int i = 0; i < 4; i++) {
            missionButtons[i].setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Load the next ad.
        loadAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() { // 廣告正常完成播放
        // Load the next ad.
        loadAd();
        // Only the first completion after a showing claims. adRequested then blocks repeats until
        // the next tap resets it. The reward is claimed here, since onRewarded is empty.
        if (adRequested == 0) {
            claimReward(userNo, token, deviceId, selectedMission);
        }
        adRequested = 1;
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The rewarded video outlives this fragment, so it stops calling it.
        if (null != rewardedAd) rewardedAd.setRewardedVideoAdListener(null);

        try {
            if (null != netStateReceiver) {
                getActivity().unregisterReceiver(netStateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
