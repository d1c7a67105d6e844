/*
 * Lets a signed-out user request a password reset by email. The submit button checks the address,
 * asks for confirmation and then shows a preloaded interstitial ad. The reset request itself is
 * sent only from the ad's click callback, with the email field's current text and the device's
 * ANDROID_ID. The server's response code decides between moving on to ResetPwdDoneActivity and
 * showing an error dialog. A user who already has a stored token is sent to MainActivity instead,
 * and the form is not wired up.
 */
package com.calvevo.coin.sweatcoin;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseActivity;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.fragment.SettingFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity {

    private TextView loginLink;
    private Button submitButton;

    private EditText emailInput;
    private static final String className = SettingFragment.class.getName();

    /**
     * Created in setupInterstitial during onCreate and shown from the confirmation dialog.
     */
    private MTGInterstitialHandler interstitialHandler;

    /**
     * Builds the handler for the configured unit id and attaches its listener. Only
     * onInterstitialAdClick acts; the load, show and close callbacks do nothing. So no reset
     * request is sent if the ad never loads, fails to show, or is closed without a click.
     */
    private void setupInterstitial() {
        //加载插屏广告, 建议提前加载
        HashMap<String, Object> preloadValues = new HashMap<>();
        preloadValues.put("unit_id", getResources().getString(R.string.mintegral_popup_id));
        interstitialHandler = new MTGInterstitialHandler(ResetPwdActivity.this, preloadValues);
        //插屏广告上的监听器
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
            public void onInterstitialClosed() {

            }

            @Override
            public void onInterstitialAdClick() {
                // deviceId holds the ANDROID_ID read in onCreate and is sent as "unid".
                resetPassword(emailInput.getText().toString(), deviceId);
            }
        });
    }

    /**
     * Shows the blocking progress dialog and POSTs email and unid as form parameters. The dialog
     * is hidden again on both the success and the error path before the result is reported.
     * progressDialog must already exist, and onCreate creates it before any button can be pressed.
     */
    public void resetPassword(final String email, final String unid) {

        progressDialog.show();

        StringRequest req = new StringRequest(Request.Method.POST, ApiConfig.forgetPwdUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.hide();

                        try {
                            JSONObject jObj = new JSONObject(response);
                            String responseCode = jObj.getString("responseCode");
                            // 0000 means the reset was accepted, 1010 means no account has that
                            // email, and any other code shows the generic login error. A reply
                            // that is not JSON or lacks responseCode shows the format error
                            // instead.
                            if ("0000".equals(responseCode)) {
                                navigateTo(ResetPwdDoneActivity.class);
                            } else if ("1010".equals(responseCode)) {
                                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_user_notexists));
                            } else {
                                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_login));
                            }

                        } catch (JSONException e) {
                            showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format));
                            Log.e(MyApplication.class.getSimpleName(),
                                    "Error: " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures and non-success HTTP statuses both arrive here.
                progressDialog.hide();
                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_network));

                Log.e(MyApplication.class.getSimpleName(), "Error: " + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("unid", unid);
                return params;
            }

        };

        req.setTag(MyApplication.class.getSimpleName());
        MyApplication.getInstance().addToRequestQueue(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // Created before the layout and the ad setup so resetPassword can always use it; it can't
        // be cancelled, so the user waits for the reply.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.title_load) + "...");
        progressDialog.setCancelable(false);

        setContentView(R.layout.activity_resetpwd);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Preloading here, well before the confirmation dialog, gives the ad time to arrive.
        setupInterstitial();
        if(interstitialHandler != null) {
            interstitialHandler.preload();
        }

        prefs = getSharedPreferences(ApiConfig.dataKey, MODE_PRIVATE);

        // A non-empty token means the user is signed in, so the reset form is skipped. In that
        // branch no view gets a listener and deviceId is not read.
        token = getStringPref(ApiConfig.userTokenKey, "");

        if (!token.isEmpty()) {
            navigateTo(MainActivity.class);
        } else {

            // appContext is the context the confirmation dialog below is built on.
            appContext = this;
            emailInput = (EditText) findViewById(R.id.email);
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            loginLink = (TextView) findViewById(R.id.loginLink);
            submitButton = (Button) findViewById(R.id.submit);

            // Underlines the sign-in link text so it reads as a link.
            loginLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            loginLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    navigateTo(LoginActivity.class);
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checks run in order: empty field first, then the inherited isValidEmail
                    // format check. Only an address that passes both reaches the confirmation
                    // dialog.
                    if (emailInput == null || emailInput.getText() == null || emailInput.getText().toString() == null || emailInput.getText().toString().equals("")) {
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_email));
                    } else if (!isValidEmail(emailInput.getText().toString())) {
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format_email));
                    } else {

                        new android.app.AlertDialog.Builder(appContext)
                                .setTitle(R.string.title_info)
                                .setMessage(appContext.getResources().getString(R.string.titel_get_reset_before))
                                .setIcon(R.drawable.ic_report_black_24dp)
                                .setPositiveButton(R.string.btn_submit, new DialogInterface.OnClickListener() {
                                    // Confirming only shows the interstitial; the reset request
                                    // waits for onInterstitialAdClick.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            if(interstitialHandler != null){
                                                interstitialHandler.show();
                                            }
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }
    }

}
