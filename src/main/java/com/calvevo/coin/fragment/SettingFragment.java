/*
 * Builds the settings screen: onCreateView inflates the layout and hands it to bindViews, which
 * finds every row, reads the stored user values and wires the click handlers. Most rows set the
 * action-bar title, show the AdMob interstitial if one is loaded, then swap a new fragment into
 * R.id.frame_container. The password row toggles an inline form whose submit handler validates
 * both inputs and calls changePassword, which posts them through the shared Volley queue and
 * reports the server's responseCode in a dialog. Logout clears stored preferences, nulls static
 * data held by other fragments and moves to LoginActivity.
 */
package com.calvevo.coin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.sweatcoin.LoginActivity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment {

    private static final String TAG = "com.calvevo.coin.a.m";

    private View rootView;

    /**
     * Clickable rows of the settings list, each found by id in bindViews and given its own click
     * handler there.
     */
    private RelativeLayout pointsHisBtn;
    private RelativeLayout redeemHisBtn;
    private RelativeLayout supportBtn;
    private RelativeLayout policeBtn;
    private RelativeLayout tcBtn;
    private RelativeLayout qaBtn;
    private RelativeLayout updatePwdBtn;
    private RelativeLayout logoutBtn;

    private TextView titleText;

    /**
     * Inline change-password panel, shown by showUpdatePwdForm and hidden by hideUpdatePwdForm;
     * updatePwdArrow is the icon that marks which state it is in.
     */
    private View updatePwdForm;
    private ImageView updatePwdArrow;
    /**
     * Submit button and the two password inputs inside updatePwdForm; the submit handler reads
     * both inputs fresh on each click.
     */
    private Button submitBtn;
    private EditText oldPwdInput;
    private EditText newPwdInput;

    /**
     * True while the form is hidden, so the next tap on updatePwdBtn shows it. It starts true, so
     * the first tap expands.
     */
    private boolean formHidden = true;
    /**
     * AdMob interstitial, created and first loaded in bindViews; each navigation click and each
     * valid submit calls show() only when isLoaded() is true, and its listener requests a new ad
     * after one closes.
     */
    private InterstitialAd interstitialAd;
    /**
     * Mintegral interstitial handler, built by initInterstitial and preloaded in bindViews; every
     * callback of its listener is empty.
     */
    private MTGInterstitialHandler interstitialHandler;

    /**
     * Builds the handler from a map whose only key is unit_id, read from the mintegral_popup_id
     * string resource. It runs from bindViews during onCreateView, when getActivity() and
     * getResources() are available.
     */
    private void initInterstitial() {
        Map<String, Object> map = new HashMap<>();
        map.put("unit_id", getResources().getString(R.string.mintegral_popup_id));
        interstitialHandler = new MTGInterstitialHandler(getActivity(), map);
        interstitialHandler.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialLoadSuccess() {
            }

            @Override
            public void onInterstitialLoadFail(String message) {
            }

            @Override
            public void onInterstitialShowSuccess() {
            }

            @Override
            public void onInterstitialShowFail(String message) {
            }

            @Override
            public void onInterstitialAdClick() {
            }

            @Override
            public void onInterstitialClosed() {
            }
        });
    }

    /**
     * Starts LoginActivity and then finishes the host activity, so Back from the login screen does
     * not return to this logged-out screen.
     */
    private void goToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Must run after the layout is inflated: every findViewById searches inside view, and the
     * click handlers read the fields assigned earlier in this method. onCreateView calls it once
     * per view creation.
     */
    private void bindViews(View view) {
        interstitialAd = new InterstitialAd(getActivity());
        // The unit id is set only while the fragment is attached; loadAd on the next line runs
        // either way.
        if (isAdded()) {
            interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
        }
        // loadAd starts an asynchronous fetch, so isLoaded() in the click handlers stays false
        // until it completes and a tap made earlier navigates with no ad.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        redeemHisBtn = (RelativeLayout) view.findViewById(R.id.setting_redeemhis_btn);
        pointsHisBtn = (RelativeLayout) view.findViewById(R.id.setting_pointshis_btn);
        supportBtn = (RelativeLayout) view.findViewById(R.id.setting_support_btn);
        policeBtn = (RelativeLayout) view.findViewById(R.id.setting_police_btn);
        tcBtn = (RelativeLayout) view.findViewById(R.id.setting_tc_btn);
        qaBtn = (RelativeLayout) view.findViewById(R.id.setting_qa_btn);
        updatePwdBtn = (RelativeLayout) view.findViewById(R.id.setting_updatepwd_btn);
        logoutBtn = (RelativeLayout) view.findViewById(R.id.setting_logout_btn);
        updatePwdForm = view.findViewById(R.id.setting_updatepwd_form);
        updatePwdArrow = (ImageView) view.findViewById(R.id.updatepwd_img);
        submitBtn = (Button) view.findViewById(R.id.submit);
        oldPwdInput = (EditText) view.findViewById(R.id.old_pwd);
        newPwdInput = (EditText) view.findViewById(R.id.new_pwd);

        // These four values are passed on later as email, userNo, userToken and unid (ANDROID_ID).
        // A missing preference yields an empty string, not null.
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        // ANDROID_ID comes from system settings, not from the app's preferences, so the logout
        // clear below does not affect it.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        email = MainActivity.getStringPref(ApiConfig.userEmailKey, "");
        // Title view inside the custom view of the activity's static action bar; every navigation
        // row rewrites it before switching fragments.
        titleText = (TextView) MainActivity.actionBar.getCustomView().findViewById(R.id.toolbar_img_title);

        // initInterstitial assigns interstitialHandler before returning, so the check below sees
        // the new handler.
        initInterstitial();
        if (interstitialHandler != null) {
            interstitialHandler.preload();
        }

        pointsHisBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is set here because the action bar belongs to the activity and stays
                // as set after the fragment is replaced.
                titleText.setText(R.string.setting_title_pointshis);
                // show() is called only when isLoaded() returns true. Otherwise only a debug line is logged.
                // Navigation happens either way.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                // replaceFragment runs in the same click right after show(), without waiting for
                // the ad to close, so the new screen is already in place behind the ad.
                replaceFragment(new PointsHistoryFragment());
            }
        });

        // Same sequence as the points-history row: title, optional interstitial, then
        // replaceFragment with a new RedeemHistoryFragment.
        redeemHisBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(R.string.setting_title_redeemhis);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                replaceFragment(new RedeemHistoryFragment());
            }
        });

        // Same sequence again, ending on a new SupportFragment.
        supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(R.string.title_setting_support);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                replaceFragment(new SupportFragment());
            }
        });

        tcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(R.string.title_setting_tc);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                // Unlike the rows above, this builds the transaction directly so InfoFragment can
                // carry a SETTING_OPTION argument. The TC, POLICE and QA rows differ only in the
                // title and that value, and the replace is not added to the back stack.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                InfoFragment infoFragment = new InfoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("SETTING_OPTION", "TC");
                infoFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.frame_container, infoFragment);
                fragmentTransaction.commit();
            }
        });

        policeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(R.string.title_setting_police);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                // Same transaction as the TC row, with SETTING_OPTION set to POLICE.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                InfoFragment infoFragment = new InfoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("SETTING_OPTION", "POLICE");
                infoFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.frame_container, infoFragment);
                fragmentTransaction.commit();
            }
        });

        qaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(R.string.title_setting_qa);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                // Same transaction as the TC row, with SETTING_OPTION set to QA.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                InfoFragment infoFragment = new InfoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("SETTING_OPTION", "QA");
                infoFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.frame_container, infoFragment);
                fragmentTransaction.commit();
            }
        });

        updatePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The animated show and hide flip formHidden, so taps alternate between them.
                if (formHidden) {
                    showUpdatePwdForm(updatePwdForm);
                } else {
                    hideUpdatePwdForm(updatePwdForm);
                }

            }
        });
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // editor.clear() removes every key in the ApiConfig.dataKey preferences file.
                // commit() writes synchronously, so the removal is on disk before LoginActivity
                // starts.
                SharedPreferences setting = getContext().getSharedPreferences(ApiConfig.dataKey, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.clear();
                editor.commit();
                // Sets static fields of eight other fragments back to null before leaving, so the
                // values they loaded during this session are dropped.
                HomeFragment.loadedProfiles = null;
                MissionFragment.signedDays = null;
                ProfileFragment.loadedProfiles = null;
                PointsFragment.loadedDates = null;
                RedeemFragment.loadedDates = null;
                RedeemHistoryFragment.loadedDates = null;
                PointsHistoryFragment.loadedDates = null;
                FriendsFragment.loadedFriends = null;
                goToLogin();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in the order old, new, then equality, and the first failure shows its
                // own dialog and stops; for example, an empty old field with a filled new one
                // shows only error_msg_null_oldpwd.
                if (oldPwdInput != null &&
                        oldPwdInput.getText() != null &&
                        oldPwdInput.getText().toString() != null &&
                        !oldPwdInput.getText().toString().equals("")) {
                    if (newPwdInput != null &&
                            newPwdInput.getText() != null &&
                            newPwdInput.getText().toString() != null &&
                            !newPwdInput.getText().toString().equals("")) {

                        // Identical old and new passwords are rejected here, before any ad is
                        // shown or any request is sent.
                        if (oldPwdInput.getText().toString().equals(newPwdInput.getText().toString())) {
                            if (isAdded()) {
                                showDialog(getResources().getString(R.string.title_info),
                                        getResources().getString(R.string.error_msg_null_samepwd));
                            }
                            return;
                        }

                        // The interstitial is shown only once both inputs have passed validation,
                        // just before the request goes out.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                        // The account values are the ones read in bindViews, so they reflect the
                        // preferences as they were when the view was created.
                        changePassword(email,
                                userNo,
                                token,
                                deviceId,
                                oldPwdInput.getText().toString(),
                                newPwdInput.getText().toString());
                    } else {
                        // Reached when the old password is filled but the new one is empty.
                        if (isAdded()) {
                            showDialog(getResources().getString(R.string.title_info),
                                    getResources().getString(R.string.error_msg_null_newpwd));
                        }
                    }
                } else {
                    // Reached when the old password is empty; the new input is not checked in this
                    // case.
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.title_info),
                                getResources().getString(R.string.error_msg_null_oldpwd));
                    }
                }
            }
        });
        // Only onAdClosed() and onAdLeftApplication() act; each repeats the setup call
        // loadAd(new AdRequest.Builder().build()). onAdLoaded(), onAdOpened() and
        // onAdFailedToLoad(int) are empty.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // Requests the next ad once one is closed, so isLoaded() can be true again for a
                // later click.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app through the ad also triggers a fresh request, so a later click
                // can show another ad.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }


    /**
     * The form becomes VISIBLE only when slide_down ends. formHidden flips at once, so a tap
     * during the animation already takes the hide path.
     */
    public void showUpdatePwdForm(final View view) {
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(animation);
        formHidden = false;
        // The down arrow marks the expanded state; hideUpdatePwdForm sets the right arrow back.
        updatePwdArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
    }

    /**
     * Posts the six values as form parameters to ApiConfig.updatePwdUrl. Volley delivers both
     * callbacks on the main thread, possibly after the fragment has detached, so each dialog is
     * shown only while isAdded() is true.
     */
    public void changePassword(final String email, final String userNo, final String userToken, final String unid, final String oldPwd, final String newPwd) {

        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.updatePwdUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // new JSONObject throws JSONException for a body that is not a JSON object,
                    // and getString throws it when responseCode is missing; both cases land in the
                    // catch.
                    JSONObject responseObject = new JSONObject(response);
                    String responseCode = responseObject.getString("responseCode");
                    // 0000 means success and clears both inputs. 1011 shows error_msg_oldpwd, and
                    // any other code shows error_msg_updatepwd.
                    if ("0000".equals(responseCode)) {
                        if (isAdded()) {
                            showDialog(getResources().getString(R.string.title_info),
                                    getResources().getString(R.string.msg_updatepwd_success));
                        }
                        // The inputs are cleared even when detached, because the isAdded() check
                        // covers only the dialog.
                        oldPwdInput.setText("");
                        newPwdInput.setText("");
                    } else if ("1011".equals(responseCode)) {
                        if (isAdded()) {
                            showDialog(getResources().getString(R.string.title_info),
                                    getResources().getString(R.string.error_msg_oldpwd));
                        }
                    } else {
                        if (isAdded()) {
                            showDialog(getResources().getString(R.string.title_info),
                                    getResources().getString(R.string.error_msg_updatepwd));
                        }
                    }
                } catch (JSONException e) {
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.title_info),
                                getResources().getString(R.string.error_msg_format));
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout, no connection or an HTTP error status,
                // shows error_msg_network instead of a server message.
                if (isAdded()) {
                    showDialog(getResources().getString(R.string.title_info),
                            getResources().getString(R.string.error_msg_network));
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                params.put("oldpwd", oldPwd);
                params.put("newpwd", newPwd);

                return params;
            }
        };
        // The tag lets every request carrying it be cancelled together through
        // RequestQueue.cancelAll; addToRequestQueue puts the request on the queue held by the
        // MyApplication instance.
        request.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Unlike showUpdatePwdForm, visibility becomes GONE before slide_up starts, and formHidden
     * flips at once, so the next tap takes the show path.
     */
    public void hideUpdatePwdForm(View view) {
        view.setVisibility(View.GONE);
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        view.startAnimation(animation);
        formHidden = true;
        updatePwdArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_24dp);
    }


    /**
     * A new view tree is bound on each call, so every creation issues a new AdMob request and
     * builds a new Mintegral handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        bindViews(rootView);

        return rootView;
    }
}
