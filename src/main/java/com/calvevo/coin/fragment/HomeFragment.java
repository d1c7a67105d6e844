/*
 * Builds the home screen: a five-image banner, the user's name, level and points, shortcut tiles
 * to other screens, and a news list. onCreateView fills the banner and calls bindViews, which
 * shows stored values at once. bindViews then either reuses the static news list, when
 * loadedProfiles holds an entry for DateUtil.today(), or calls loadProfile. loadProfile posts the
 * session, stores every returned profile field through MainActivity, and rebuilds the static news
 * list with relative ages. A 1010 reply wipes the stored data and every screen's static marker and
 * opens LoginActivity.
 */
package com.calvevo.coin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.materialripple.BannerView;
import com.calvevo.coin.materialripple.NewsAdapter;
import com.calvevo.coin.materialripple.NewsEntity;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    /**
     * Static so news parsed on one visit can be shown on a later one without a request;
     * loadedProfiles records whether it was loaded for the current DateUtil.today() value.
     */
    private static ArrayList<NewsEntity> newsItems = new ArrayList<NewsEntity>();
    private View rootView;
    private TextView levelView;
    private TextView pointsView;
    private TextView nameView;
    private RelativeLayout pointsLayout;
    private RelativeLayout redeemLayout;
    private RelativeLayout stepsLayout;
    private RelativeLayout healthLayout;
    private RelativeLayout friendsLayout;
    private RelativeLayout profileLayout;

    public RecyclerView newsRecyclerView;
    private NewsAdapter newsAdapter;
    /**
     * Daily marker read by bindViews. loadProfile clears it before each request and adds today's
     * key only after the news list is built, so a failed or interrupted load makes the next visit
     * request again.
     */
    public static Map loadedProfiles = null;
    BannerView bannerView;
    /**
     * Holds the five drawable ids set in onCreateView, in banner order.
     */
    private int[] bannerImages =  new int[5];

    private List<View> bannerViews;

    /**
     * Must run after rootView is inflated, as every lookup goes through it. The session is read
     * first so that the cache check and loadProfile use current values.
     */
    private void bindViews(View rootView) {
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        email = MainActivity.getStringPref(ApiConfig.userEmailKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);

        levelView = (TextView) rootView.findViewById(R.id.user_level);
        pointsView = (TextView) rootView.findViewById(R.id.user_total_points);
        nameView = (TextView) rootView.findViewById(R.id.user_name);
        pointsLayout = (RelativeLayout) rootView.findViewById(R.id.main_sub_layout);
        redeemLayout = (RelativeLayout) rootView.findViewById(R.id.main_sub_layout_1);
        stepsLayout = (RelativeLayout) rootView.findViewById(R.id.main_sub_layout_2);
        healthLayout = (RelativeLayout) rootView.findViewById(R.id.main_sub_layout_4);
        friendsLayout= (RelativeLayout) rootView.findViewById(R.id.main_sub_layout_5);
        profileLayout = (RelativeLayout) rootView.findViewById(R.id.main_sub_layout_3);

        // The stored name and points appear before any request completes; the name goes through
        // padWithSpaces with 20 and 0, and on a cache hit the same values are written again.
        nameView.setText(padWithSpaces(MainActivity.getStringPref(ApiConfig.userNameKey,""),20,0));
        pointsView.setText(String.valueOf(MainActivity.getIntPref(ApiConfig.totalPointsKey, 0)));

        // Cache hit: stored level, name and points plus the static newsItems from the earlier
        // load; setupNewsList then builds a fresh adapter on this view's RecyclerView.
        if(loadedProfiles!=null && loadedProfiles.get(DateUtil.today())!=null){
            levelView.setText(MainActivity.getStringPref(ApiConfig.userLevelKey,""));
            nameView.setText(padWithSpaces(MainActivity.getStringPref(ApiConfig.userNameKey,""),20,0));
            pointsView.setText(String.valueOf(MainActivity.getIntPref(ApiConfig.totalPointsKey, 0)));
            setupNewsList();
        }else {
            loadProfile(email, userNo, token, deviceId);
        }

        // Tiles tied to a bottom navigation item select its menu entry by position (points 3,
        // mission 1, redeem 2) before swapping in the screen. The health, friends and profile
        // tiles have no entry and set the toolbar title instead.
        pointsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.bottomNavigation.setSelectedItemId( MainActivity.bottomNavigation.getMenu().getItem(3).getItemId());
                //add points fragment
                PointsFragment pointsFragment=new PointsFragment();
                replaceFragment(pointsFragment);
            }
        });

        stepsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.bottomNavigation.setSelectedItemId( MainActivity.bottomNavigation.getMenu().getItem(1).getItemId());
                //add mission fragment
                MissionFragment missionFragment=new MissionFragment();
                replaceFragment(missionFragment);
            }
        });

        healthLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.toolbarTitle.setText(R.string.title_health);
                HealthFragment healthFragment=new HealthFragment();
                replaceFragment(healthFragment);
            }
        });

        friendsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.toolbarTitle.setText(R.string.title_fr);
                FriendsFragment friendsFragment=new FriendsFragment();
                replaceFragment(friendsFragment);
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.toolbarTitle.setText(R.string.title_profile);
                replaceFragment(new ProfileFragment());
            }
        });

        redeemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.bottomNavigation.setSelectedItemId( MainActivity.bottomNavigation.getMenu().getItem(2).getItemId());
                RedeemFragment redeemFragment=new RedeemFragment();
                replaceFragment(redeemFragment);
            }
        });

    }

    /**
     * Looks up the RecyclerView on each call, so it works from the reply callback once rootView
     * exists; the adapter is given the static newsItems list.
     */
    private void setupNewsList() {
        newsRecyclerView = (RecyclerView) rootView.findViewById(R.id.news_recyclerView);
        newsAdapter       = new NewsAdapter(getActivity(), newsItems);
        newsRecyclerView.setAdapter(newsAdapter);
        newsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));
    }

    /**
     * Requests the full profile for the given session. Clearing or creating loadedProfiles first
     * makes the cache check fail until this reply is fully parsed. The reply writes to preferences
     * first, then the views, then the news list and marker.
     */
    public void loadProfile(final String email,final  String userNo,final  String uToken,final  String unid) {

        if(loadedProfiles!=null){
            loadedProfiles.clear();
        }else{
            loadedProfiles = new HashMap();
        }
        StringRequest userReq = new StringRequest(Request.Method.POST, ApiConfig.getUserUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Old news is dropped before parsing, even when the reply later fails, so
                        // a failed reply leaves newsItems empty.
                        if(newsItems!=null && newsItems.size()>0) {
                            newsItems.clear();
                        }

                        try {
                            JSONObject object=new JSONObject(response);
                            String responseCode=object.getString("responseCode");
                            if("0000".equals(responseCode)){

                                // Every profile field is stored before any view changes. A missing
                                // key throws JSONException, which skips the rest of this block, so
                                // the views and news are not updated and the marker stays unset;
                                // fields stored before the missing one stay stored.
                                MainActivity.putStringPref(ApiConfig.userNameKey, object.getString("username"));
                                MainActivity.putStringPref(ApiConfig.userEmailKey, email);
                                MainActivity.putIntPref(ApiConfig.uniqueIdKey, object.getInt("userId"));
                                MainActivity.putStringPref(ApiConfig.userNoKey, object.getString("userNo"));
                                MainActivity.putStringPref(ApiConfig.userTokenKey, object.getString("userToken"));
                                MainActivity.putStringPref(ApiConfig.userLevelKey, object.getString("userLevel"));
                                MainActivity.putStringPref(ApiConfig.userStatusKey, object.getString("status"));
                                MainActivity.putIntPref(ApiConfig.totalPointsKey, object.getInt("totalPoints"));
                                MainActivity.putIntPref(ApiConfig.totalStepsKey, object.getInt("totalSteps"));
                                MainActivity.putIntPref(ApiConfig.usedPointsKey, object.getInt("usedPoints"));
                                MainActivity.putStringPref(ApiConfig.userReceiverKey, object.getString("receiver"));
                                MainActivity.putStringPref(ApiConfig.userReceiverAddrKey, object.getString("receiverAddr"));
                                MainActivity.putStringPref(ApiConfig.userTelKey, object.getString("tel"));
                                MainActivity.putStringPref(ApiConfig.referNoKey, object.getString("referNo"));
                                MainActivity.putStringPref(ApiConfig.referNoPreKey, object.getString("referNoPre"));

                                levelView.setText(object.getString("userLevel"));
                                nameView.setText(padWithSpaces(object.getString("username"), 20, 0));
                                // Shows the raw string from the reply, while bindViews shows the
                                // stored int.
                                pointsView.setText(object.getString("totalPoints"));

                                // prepare news data
                                JSONArray arrays=object.getJSONArray("itemList");
                                // now is taken once, so every item in a reply is aged against the
                                // same instant.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date now = new Date();

                                for(int i=0;i<arrays.length();i++){
                                    JSONObject itemObj=arrays.getJSONObject(i);
                                    NewsEntity entity=new NewsEntity();
                                    entity.setTitle((String)itemObj.get("newsTitle"));
                                    entity.setDesc((String)itemObj.get("newsDesc"));
                                    Date nDate = null;
                                    try {
                                        // An unparseable date leaves nDate null, and it is then
                                        // set to the current time, so such an item gets the
                                        // minimal age text.
                                        nDate=simpleDateFormat.parse((String)itemObj.get("newsDate"));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if(nDate==null){
                                        nDate=new Date();
                                    }
                                    // Splits the elapsed milliseconds into whole days, remaining
                                    // hours and remaining minutes. For example, 26 h 30 min is
                                    // 95,400,000 ms: leftdays = 26/24 = 1, lefthours = 26 − 24 =
                                    // 2, and leftminutes = 1590 − 1440 − 120 = 30.
                                    long leftdays=(now.getTime()-nDate.getTime())/(1000*60*60)/24;
                                    long lefthours=(now.getTime()-nDate.getTime())/(1000*60*60)-leftdays*24;
                                    long leftminutes=(now.getTime()-nDate.getTime())/(1000*60)-leftdays*24*60-lefthours*60;
                                    String finalDate=null;
                                    // Only the largest non-zero unit is shown, so the 26 h 30 min
                                    // example shows the day text with 1. Minutes must exceed 1, so
                                    // ages of 0 or 1 minute both get the fixed one-minute text in
                                    // the else branch.
                                    if(leftdays>=1){
                                        finalDate=leftdays+"天前";
                                    }else if(lefthours>=1){
                                        finalDate=lefthours+"小時前";
                                    }else if(leftminutes>1){
                                        finalDate=leftminutes+"分鐘前";
                                    }else{
                                        finalDate="1分鐘前";
                                    }
                                    entity.setDate(finalDate);
                                    newsItems.add(entity);
                                }
                                // Set only after every item has parsed; setupNewsList then
                                // attaches the rebuilt list.
                                loadedProfiles.put(DateUtil.today(), DateUtil.today());
                                setupNewsList();

                            }else if("1010".equals(responseCode)){
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_user_notexists), Toast.LENGTH_SHORT).show();
                                }

                                // commit writes synchronously, so the stored session is gone
                                // before LoginActivity starts. Every daily marker is reset so that
                                // no screen reuses the removed user's data. The activity kept in
                                // context is used, as the reply may come after this fragment left.
                                SharedPreferences sharedPreferences = context.getSharedPreferences(ApiConfig.dataKey, Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.clear();
                                editor.commit();
                                loadedProfiles = null;
                                MissionFragment.signedDays = null;
                                ProfileFragment.loadedProfiles = null;
                                PointsFragment.loadedDates = null;
                                RedeemFragment.loadedDates = null;
                                RedeemHistoryFragment.loadedDates = null;
                                PointsHistoryFragment.loadedDates = null;
                                FriendsFragment.loadedFriends = null;
                                context.startActivity(new Intent(context, LoginActivity.class));
                                ((Activity) context).finish();
                            }else{
                                // Any other code shows the same message and drops these daily
                                // markers so each screen reloads. It keeps the stored session,
                                // stays on this screen, and leaves FriendsFragment.loadedFriends
                                // set.
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_user_notexists), Toast.LENGTH_SHORT).show();
                                }
                                loadedProfiles = null;
                                MissionFragment.signedDays = null;
                                ProfileFragment.loadedProfiles = null;
                                PointsFragment.loadedDates = null;
                                RedeemFragment.loadedDates = null;
                                RedeemHistoryFragment.loadedDates = null;
                                PointsHistoryFragment.loadedDates = null;
                            }
                        } catch (JSONException e) {
                            // A JSONException anywhere in the reply, including a missing field,
                            // shows the format message; the marker then stays unset, so the next
                            // visit retries.
                            if (isAdded()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // This is the POST form body; curVersion is taken from getAppVersionName when the
                // request is sent.
                Map<String, String> param = new HashMap<String, String>();
                param.put("email", email);
                param.put("userNo", userNo);
                param.put("userToken", uToken);
                param.put("unid", unid);
                param.put("curVersion", getAppVersionName());
                return param;
            }
        };

        // Uses the same tag as the other screens' requests, so the queue can cancel them as one
        // group.
        userReq.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(userReq);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Must be set before bindViews, which may call loadProfile, whose 1010 branch relies on
        // context.
        context = getActivity();
        bannerImages[0] = R.drawable.hpbfr;
        bannerImages[1] = R.drawable.homebanner1;
        bannerImages[2] = R.drawable.homebanner2;
        bannerImages[3] = R.drawable.homebanner3;
        bannerImages[4] = R.drawable.homebanner4;
        bannerViews = new ArrayList<View>();
        // Builds one ImageView per drawable id in array order; each one fills the banner and shows
        // its image centered without scaling.
        for (int i = 0; i < bannerImages.length; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            //設置ScaleType
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // 設置圖片資源
            imageView.setImageResource(bannerImages[i]);
            // .. 加入list
            bannerViews.add(imageView);
        }
        //取得BannerView
        bannerView = (BannerView) rootView.findViewById(R.id.banner);
        bannerView.setScrollable(true);
        bannerView.setViewList(bannerViews);// 資料傳入
        bannerView.setTransformAnim(true);
        bannerView.setCurrentActivity(getActivity());
        bannerView.setCurrentView(rootView);

        // Bound after the banner is set up; focus is then requested on the banner so that it holds
        // focus when the screen opens.
        bindViews(rootView);

        bannerView.setFocusable(true);
        bannerView.setFocusableInTouchMode(true);
        bannerView.requestFocus();

        return rootView;
    }

}
