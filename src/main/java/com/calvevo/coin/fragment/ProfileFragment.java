/*
 * Shows the user's profile: name, level, points total, steps and used points. On creation the name
 * comes from stored preferences. If the static loadedProfiles marker shows a fetch today, the rest
 * comes from preferences too; otherwise the page posts to the get-user endpoint. A successful
 * response writes every field, including a fresh userNo and token, to preferences and then to the
 * views, so later pages read the refreshed values.
 */
package com.calvevo.coin.fragment;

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
import com.calvevo.coin.sweatcoin.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 這個是 我的頁面 的 Fragment
public class ProfileFragment extends BaseFragment {

    /**
     * Keyed by DateUtil.today(). It is cleared when a fetch starts and set only on success, so
     * after a failed fetch the next creation asks again.
     */
    static public Map loadedProfiles;
    private View rootView;
    private TextView nameText;
    private TextView dollarText;
    private TextView stepsText;
    private TextView usedText;
    private TextView levelText;

    /**
     * initViews must have found the text views first, because the response writes into them.
     */
    public void loadProfile(final String email, final String userNo, final String userToken, final String unid) {

        if (loadedProfiles != null) {
            loadedProfiles.clear();
        } else {
            loadedProfiles = new HashMap();
        }
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiConfig.getUserUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String responseCode = jsonObject.getString("responseCode");
                            if ("0000".equals(responseCode)) {

                                // All values are stored before any view changes. The email saved
                                // is the one sent, not a value from the response. If a field is
                                // missing, getString or getInt throws, and the writes made before
                                // it remain while later ones and the marker are skipped.
                                MainActivity.putStringPref(ApiConfig.userNameKey, jsonObject.getString("username"));
                                MainActivity.putStringPref(ApiConfig.userEmailKey, email);
                                MainActivity.putIntPref(ApiConfig.uniqueIdKey, jsonObject.getInt("userId"));
                                MainActivity.putStringPref(ApiConfig.userNoKey, jsonObject.getString("userNo"));
                                MainActivity.putStringPref(ApiConfig.userTokenKey, jsonObject.getString("userToken"));
                                MainActivity.putStringPref(ApiConfig.userLevelKey, jsonObject.getString("userLevel"));
                                MainActivity.putStringPref(ApiConfig.userStatusKey, jsonObject.getString("status"));
                                MainActivity.putIntPref(ApiConfig.totalPointsKey, jsonObject.getInt("totalPoints"));
                                MainActivity.putIntPref(ApiConfig.totalStepsKey, jsonObject.getInt("totalSteps"));
                                MainActivity.putIntPref(ApiConfig.usedPointsKey, jsonObject.getInt("usedPoints"));

                                // The numeric fields are shown through getString, which renders
                                // the JSON number as text.
                                levelText.setText(jsonObject.getString("userLevel"));
                                nameText.setText(jsonObject.getString("username"));
                                dollarText.setText(jsonObject.getString("totalPoints"));
                                stepsText.setText(jsonObject.getString("totalSteps"));
                                usedText.setText(jsonObject.getString("usedPoints"));

                                loadedProfiles.put(DateUtil.today(), DateUtil.today());

                            } else {
                                // Any code other than 0000 is reported as a missing user.
                                if (isAdded()) {
                                    Toast.makeText(getActivity(),getResources().getString(R.string.error_msg_user_notexists), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            if (isAdded()) {
                                Toast.makeText(getActivity(),getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                return params;
            }
        };
        request.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void initViews(View rootView) {

        // These are whatever the last login or profile fetch stored in preferences.
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        email = MainActivity.getStringPref(ApiConfig.userEmailKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        nameText = (TextView) rootView.findViewById(R.id.profile_name);
        dollarText = (TextView) rootView.findViewById(R.id.profile_total_dollar);
        stepsText = (TextView) rootView.findViewById(R.id.profile_total_steps);
        usedText = (TextView) rootView.findViewById(R.id.profile_total_use);
        levelText = (TextView) rootView.findViewById(R.id.profile_type);

        // The name always comes from preferences, even before a fetch. The other fields appear
        // only on the cached path or when the response arrives.
        nameText.setText( MainActivity.getStringPref(ApiConfig.userNameKey,""));
        if(loadedProfiles!=null && loadedProfiles.get(DateUtil.today())!=null) {
            levelText.setText( MainActivity.getStringPref(ApiConfig.userLevelKey,""));
            dollarText.setText( String.valueOf(MainActivity.getIntPref(ApiConfig.totalPointsKey,0)));
            stepsText.setText( String.valueOf(MainActivity.getIntPref(ApiConfig.totalStepsKey,0)));
            usedText.setText( String.valueOf(MainActivity.getIntPref(ApiConfig.usedPointsKey,0)));
        } else {
            loadProfile(email,userNo,token,deviceId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_myprofile, container, false);
        context = getActivity();
        initViews(rootView);
        return rootView;
    }

}
