/*
 * Handles sign-in: onCreate goes straight to MainActivity when a user token is already stored, and
 * otherwise wires up the form. The submit button checks that the email and password are non-empty,
 * then login posts them with the device id to ApiConfig.loginUrl through the app's Volley queue.
 * On response code 0000 the user's profile and token are stored in preferences and MainActivity
 * opens; other codes, malformed JSON and network errors each show an info dialog.
 * dispatchTouchEvent and isTouchOutside hide the keyboard when a tap lands outside the focused
 * text field.
 */
package com.calvevo.coin.sweatcoin;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseActivity;
import com.calvevo.coin.common.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{

    private Button submitButton;
    private TextView registerLink;
    private TextView resetLink;
    private EditText emailField;
    private EditText passwordField;

    /**
     * Only queues the request; the listeners run later on the main thread to hide the dialog and
     * act on the result.
     */
    public void login(final String email, final String password, final String unid){

        // The dialog is non-cancelable (set in onCreate), so it stays until one of the two
        // listeners hides it.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST
                , ApiConfig.loginUrl
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.hide();

                try {

                    // A body that is not JSON, or any missing key, throws JSONException, which the
                    // format-error dialog below handles.
                    JSONObject respJson = new JSONObject(response);

                    String responseCode = respJson.getString("responseCode");

                    // Keys are read in order, so a missing later key throws after the earlier put
                    // calls have already run.
                    if ("0000".equals(responseCode)) {

                        putStringPref(ApiConfig.userNameKey, respJson.getString("username"));
                        putStringPref(ApiConfig.userEmailKey, email);
                        putIntPref(ApiConfig.uniqueIdKey, respJson.getInt("userId"));
                        putStringPref(ApiConfig.userNoKey, respJson.getString("userNo"));
                        putStringPref(ApiConfig.userTokenKey, respJson.getString("userToken"));
                        putStringPref(ApiConfig.userLevelKey, respJson.getString("userLevel"));
                        putStringPref(ApiConfig.userStatusKey, respJson.getString("status"));
                        putIntPref(ApiConfig.totalPointsKey, respJson.getInt("totalPoints"));
                        putStringPref(ApiConfig.userReceiverKey, respJson.getString("receiver"));
                        putStringPref(ApiConfig.userReceiverAddrKey, respJson.getString("receiverAddr"));

                        // onCreate checks the same userTokenKey to decide whether to skip the
                        // form.
                        navigateTo(MainActivity.class);
                    }else if("1010".equals(responseCode)){
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_user_notexists));
                    }else{
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_login));
                    }

                }catch (JSONException ex){
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format));
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.hide();

                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_network));

            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as the request body. unid is the ANDROID_ID read into deviceId in onCreate.
                Map<String, String>  params = new HashMap<String, String> ();
                params.put("email", email);
                params.put("password", password);
                params.put("unid", unid);

                return params;
            }
        };

        // The tag lets the shared queue cancel these requests as a group with cancelAll.
        stringRequest.setTag("MyApplication");

        // queue the request
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Returns true only when the focused view is an EditText and the raw touch point lies outside
     * its rectangle; comparisons are strict, so a field at left 100, top 400, 300 wide and 50 high
     * counts x 101–399 and y 401–449 as inside, and a touch at (250, 470) or on an edge returns
     * true.
     */
    public boolean isTouchOutside(View currentFocus, MotionEvent event){

        if(currentFocus != null && currentFocus instanceof  EditText){

            int[] location = new int[2];
            currentFocus.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + currentFocus.getHeight();
            int right = left + currentFocus.getWidth();

            return (event.getRawX() > left && event.getRawX() < right
                    && event.getRawY() > top && event.getRawY() < bottom) ? false : true;

        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            View currentFocus = getCurrentFocus();

            // A true result implies currentFocus is a non-null EditText, so clearFocus is never
            // called on null.
            if(isTouchOutside(currentFocus, event)){
                currentFocus.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(currentFocus != null && imm.isActive()){
                    imm.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // Created before the form so that login can show it; setCancelable(false) stops back-press
        // from dismissing it while a request is pending.
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.title_load)+"...");
        progressDialog.setCancelable(false);

        setContentView(R.layout.activity_login);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        prefs = getSharedPreferences(ApiConfig.dataKey, MODE_PRIVATE);

        // An empty default means no stored session.
        token = getStringPref(ApiConfig.userTokenKey,"");

        // With a stored token, the form views and listeners are never set up.
        if(!token.isEmpty()) {
            navigateTo(MainActivity.class);
        }else {

            appContext = this;

            emailField = (EditText) findViewById(R.id.email);
            passwordField = (EditText) findViewById(R.id.password);
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            registerLink = (TextView) findViewById(R.id.registerLink);
            resetLink = (TextView) findViewById(R.id.resetLink);
            submitButton = (Button) findViewById(R.id.submit);

            // setFlags replaces the paint's whole flag set with the underline flag rather than
            // adding the flag to it.
            registerLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            resetLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            registerLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    navigateTo(RegisterActivity.class);
                }
            });

            resetLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    navigateTo(ResetPwdActivity.class);
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Email is checked before password, so with both empty only the email message
                    // appears; input is not trimmed, so a field of spaces alone passes.
                    if (emailField != null && emailField.getText() != null && emailField.getText().toString() != null
                            && !emailField.getText().toString().equals("")) {

                        if (passwordField != null && passwordField.getText() != null && passwordField.getText().toString() != null
                                && !passwordField.getText().toString().equals("")) {

                            // Both values are passed as typed; login only sends them and checks
                            // nothing further.
                            login(emailField.getText().toString(), passwordField.getText().toString(), deviceId);

                        } else {
                            showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_password));
                        }
                    } else {
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_email));
                    }
                }
            });
        }
    }
}
