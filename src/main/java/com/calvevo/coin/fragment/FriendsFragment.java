/*
 * Shows how many friends the current user has and the name of the user's referrer, and lets the
 * user share an invitation text. When the view is created, the static loadedFriends map is checked
 * for an entry keyed by DateUtil.today(). If that entry is present, the static friend list and
 * referrer name from an earlier load are shown again. Otherwise loadReferrer posts a request, and
 * only after it succeeds does loadFriends post a second one. Both results live in static fields,
 * so they outlive the fragment and are shared by every instance, and HomeFragment nulls
 * loadedFriends to force a reload.
 */
package com.calvevo.coin.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.calvevo.coin.materialripple.FriendsEntity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseFragment {
    /**
     * Static so the parsed friends survive the fragment being recreated; refreshViews shows only
     * its size.
     */
    private static ArrayList<FriendsEntity> friendList = new ArrayList<FriendsEntity>();
    private View rootView;
    private TextView friendCountView;
    private TextView referrerNameView;
    /**
     * Static for the same reason as friendList; an empty string means no referrer is known, and
     * refreshViews then leaves the label untouched.
     */
    private static String referrerName = "";
    private TextView shareButton;
    /**
     * Daily load marker: loadFriends adds the key DateUtil.today() only after a successful parse,
     * and onCreateView skips the network while that key is present. It is a raw Map, so any key
     * type is accepted.
     */
    public static Map loadedFriends = null;

    /**
     * Clears the cached list and the marker before requesting, so if the request fails or returns
     * a non-success code the marker stays empty and the next onCreateView tries again.
     */
    private void loadFriends(final String uNo, final String uToken, final String unid) {

        friendList.clear();
        if(loadedFriends!=null){
            loadedFriends.clear();
        }else{
            loadedFriends = new HashMap();
        }
        StringRequest friendsRequest = new StringRequest(Request.Method.POST, ApiConfig.myFriendsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object=new JSONObject(response);
                            String responseCode=object.getString("responseCode");
                            // Only responseCode "0000" is parsed; any other code ends the callback
                            // with no message and no view update, and leaves the marker unset.
                            if("0000".equals(responseCode)){
                                JSONArray arrays=object.getJSONArray("itemList");
                                // Emptied again here, in case another load filled it meanwhile.
                                friendList.clear();
                                //parsing json data
                                for(int i=0;i<arrays.length();i++){
                                    JSONObject itemObj=arrays.getJSONObject(i);
                                    FriendsEntity entity=new FriendsEntity();
                                    // Each item contributes only its userName, stored through
                                    // setNo; the screen uses just the number of items.
                                    entity.setNo((String)itemObj.get("userName"));
                                    friendList.add(entity);
                                }
                                // The marker is set only after every item has parsed, so a
                                // JSONException part-way leaves it unset and forces a fresh load
                                // next time, while friendList may keep the items added so far.
                                loadedFriends.put(DateUtil.today(),DateUtil.today());
                                // Volley delivers responses on the main thread, so the TextViews
                                // can be set directly here.
                                refreshViews();
                            }
                        } catch (JSONException e) {
                            // isAdded guards getActivity and getResources, which need the fragment
                            // attached; a reply arriving after the user left shows no toast.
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
                // Volley sends these as the POST form body; uNo, uToken and unid are the final
                // arguments captured by this anonymous class.
                Map<String, String> param = new HashMap<String, String>();
                param.put("userNo", uNo);
                param.put("userToken", uToken);
                param.put("unid", unid);
                return param;
            }
        };

        // This tag lets the shared queue cancel every request tagged this way as one group.
        friendsRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(friendsRequest);

    }

    /**
     * First step of the two-request chain: it posts referNo and, on a "0000" reply, records the
     * referrer and then calls loadFriends with userNo, which is not sent in this request itself.
     */
    private void loadReferrer(final String userNo,final String referNo,final String uToken,final String unid) {

        // Reset so that a referrer from an earlier load is not shown if this reply has no items.
        referrerName="";
        StringRequest referRequest = new StringRequest(Request.Method.POST, ApiConfig.invitationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object=new JSONObject(response);
                            String responseCode=object.getString("responseCode");
                            if("0000".equals(responseCode)){
                                JSONArray arrays=object.getJSONArray("itemList");
                                //parsing json data
                                if(arrays.length()>0){
                                    JSONObject itemObject=arrays.getJSONObject(0);
                                    referrerName=(String)itemObject.get("userName");
                                }
                                // Friends are requested only from here, so a network error or a
                                // non-success code on the referrer request also skips the friend
                                // count.
                                loadFriends(userNo,uToken,unid);
                            }
                        } catch (JSONException e) {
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
                Map<String, String> param = new HashMap<String, String>();
                param.put("referNo",referNo);
                param.put("userToken", uToken);
                param.put("unid", unid);
                return param;
            }
        };

        referRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(referRequest);

    }

    /**
     * Writes the list size, so 3 loaded friends show "3". The referrer label is replaced only when
     * a non-empty name is known; otherwise the layout's own text stays.
     */
    private void refreshViews() {

        if(friendList!=null) {
            friendCountView.setText(String.valueOf(friendList.size()));
        }
        if(referrerName!=null && !referrerName.equals("")) {
            referrerNameView.setText(String.valueOf(referrerName));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        friendCountView = (TextView) rootView.findViewById(R.id.friends_desc);
        referrerNameView = (TextView) rootView.findViewById(R.id.friends_invation);
        shareButton = (TextView) rootView.findViewById(R.id.mintegral_banner_tv_cta);

        // Session values are read again on every creation, as HomeFragment may have replaced them
        // after a profile load.
        token = MainActivity.getStringPref(ApiConfig.userTokenKey,"");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey,"");
        referNo = MainActivity.getStringPref(ApiConfig.referNoKey,"");
        // ANDROID_ID is sent as the unid parameter with each request.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);

        progressDialog = new ProgressDialog(getActivity());
        if (isAdded()) {
            progressDialog.setMessage(getResources().getString(R.string.title_load) + "...");
        }
        progressDialog.setCancelable(false);

        // A cache hit needs both a non-null map and an entry for today's key. After loadedFriends
        // is nulled, or once DateUtil.today() returns a new value, both requests run again.
        if(loadedFriends!=null && loadedFriends.get(DateUtil.today())!=null){
            refreshViews();
        }else {
            loadReferrer(userNo,referNo,token,deviceId);
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Values are read at click time rather than taken from the fields, so the share
                // text reflects what is stored when the button is pressed.
                String userNo=MainActivity.getStringPref(ApiConfig.userNoKey,"");
                String userName=MainActivity.getStringPref(ApiConfig.userNameKey,"");
                String userId=String.valueOf(MainActivity.getIntPref(ApiConfig.uniqueIdKey,0));
                String referNoPre=MainActivity.getStringPref(ApiConfig.referNoPreKey,"");
                // The invite code is the stored prefix followed by the unique id as formatted by
                // padWithZerosTruncated with arguments 4 and 1.
                String referNo=referNoPre+padWithZerosTruncated(userId,4,1);
                String appLink="https://play.google.com/store/apps/details?id="+getActivity().getPackageName();
                String updatedLink=MainActivity.getStringPref(ApiConfig.userUpdatedLinkKey,"");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
                // The message joins five string resources, with the user name, the invite code and
                // updatedLink inserted between them.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_msg_1)+"\n"
                        +getResources().getString(R.string.share_msg_2)+userName
                        +getResources().getString(R.string.share_msg_3)+referNo
                        +getResources().getString(R.string.share_msg_4)+"\n"
                        +getResources().getString(R.string.share_msg_5)+"\n"
                        +updatedLink);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // createChooser wraps the send intent so the user picks the target app each time;
                // the title joins the share and app_name strings.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)+getResources().getString(R.string.app_name)));
            }
        });

        return rootView;
    }
}
