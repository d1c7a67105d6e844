/*
 * Registers a new account: a form's fields are checked on the device, posted to the server, and on
 * success the returned account details are saved to shared preferences before moving on to the
 * completion screen. The flow starts in onCreate, which sends a user who already has a stored
 * token straight to the main screen and otherwise wires up the form. The submit button validates
 * the fields and calls registerUser, which sends a Volley POST; its two callbacks restore the UI
 * and either store the results or show an error dialog. A separate link opens the terms in a popup
 * that dims the window while it is shown.
 */
package com.calvevo.coin.sweatcoin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseActivity;
import com.calvevo.coin.common.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating an account; the progressDialog, prefs, token, appContext and deviceId fields
 * it sets are inherited from BaseActivity.
 */
public class RegisterActivity extends BaseActivity{
    private EditText usernameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText recommenderInput;
    private TextView loginLinkView;
    private TextView tcLinkView;


    /**
     * Created anew on each showTermsPopup call and kept so the close button and the dim helper can
     * reach the current popup.
     */
    private PopupWindow popupWindow;

    /**
     * Disabled while a registration request is in flight and re-enabled in both Volley callbacks,
     * so only one request is pending at a time.
     */
    private Button submitButton;

    /**
     * Inflates the popup layout, fills its text view with the HTML terms, and shows it centred
     * over the window with the background dimmed.
     */
    private void showTermsPopup(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.register_popupwindow,
                null, false);
        TextView contentTxt = (TextView) layout.findViewById(R.id.content_txt);
        // Adds 3 pixels of extra spacing and a 1.2 multiplier to each line of the long terms text.
        contentTxt.setLineSpacing(3.0f, 1.2f);
        // HTML markup is converted by Html.fromHtml below; only the tags that method supports
        // affect the rendering, and the rest is shown as plain text.
        String popupContent = "<b><font size='32pt'>服務條款和細則 (條款和細則)</b><p></p><p></p><font size='14pt'>通過訪問或下載「StrideMate」的任何應用程序，安裝或使用本應用程序或其任何部分，即表示您同意以下使用條款。這些使用條款影響您的法律權利和義務。 如果您不同意受所有這些使用條款的約束，請勿訪問或使用本服務。</font><p></p><p></p><font size='14pt' style='line-height:18px;'><b>基本條款</b></font><p></p><p></p><font size='14pt' style='line-height:18px;'>1.您必須年滿13歲才能使用本服務<br/>2.您不得通過本服務發布暴力，裸體，部分裸體，歧視性，非法，侵權，仇恨，色情或性暗示照片或其他內容。<br/>3.您對通過您的帳戶進行的任何活動負責，並且您同意不會出售，轉讓，許可或分配您的帳戶，「StrideMate」用戶積分，用戶名或任何帳戶權利。除了明確授權代表其雇主或客戶創建帳戶的人或企業，「StrideMate」禁止創建，並且您同意您不會為除自己以外的任何人創建帳戶。您還表示您在註冊時提供或提供給「StrideMate」的所有信息，將是真實，準確，最新和完整的，您同意更新您的信息，以保持其真實性和準確性。<br/>4.您同意不會徵求，收集或使用其他「StrideMate」用戶的個人資料。<br/>5.您有責任保持密碼的安全。<br/>6.您不得誹謗，騷擾，欺凌，虐待，騷擾，威脅，假冒或恐嚇人們或實體，您不得通過本服務發布私人或機密信息，包括但不限於您或任何其他人的信用卡信息，任何身份證明文件資料，非公共電話號碼或非公開電子郵件地址。<br/>7.您不得將本服務用於任何非法或未經授權的目的。您同意遵守適用於您使用本服務和您的內容（下文定義）的所有法律，規則和法規（例如聯邦，州，地方和省級），包括但不限於版權法。<br/>8.您授權對自己提交，發布或提供的任何數據，文本，文件，信息，用戶名，圖片，照片，個人資料，應用，鏈接和其他內容或材料（統稱為“內容”）顯示在或通過服務。<br/>9.您不得更改，修改，改編或更改服務；您不得更改，修改或更改其他網站，以虛假地暗示「StrideMate」服務或與「StrideMate」相關聯。<br/>10.您不得為任何「StrideMate」用戶創建或提交不想要的電子郵件，評論，或其他形式的商業或騷擾通信（例如濫發郵件）<br/>11.違反這些使用條款可能會導致您的「StrideMate」帳戶終止，任何時間獲得的積分，將不會退還。您理解並同意，「StrideMate」不能也不會對本服務上發布的內容負責，您使用本服務的風險由您自己承擔。如果您違反本使用條款的文字或精神，或以其他方式對「StrideMate」造成風險或可能的法律風險，我們可以停止向您提供全部或部分服務。「StrideMate」保留一切之最終決定權。</font><p></p><p></p><font size='14pt' style='line-height:18px;'><b>關於「StrideMate」</b></font><p></p><p></p><font size='14pt' style='line-height:18px;'>1.應用程序的使用<br/>&nbsp;&nbsp;&nbsp;a.「StrideMate」授予您獨家，不可轉讓，有限的權利和許可，以安裝和使用本應用程序單獨和專門為您的個人使用。<br/>&nbsp;&nbsp;&nbsp;b.您不得以任何可能損壞，禁用，覆蓋或損害「StrideMate」（或連接到「StrideMate」的服務器或網絡）的任何方式使用「StrideMate」，也不得以任何可能干擾任何其他方使用的方式使用「StrideMate」，享受「StrideMate」（或連接到「StrideMate」的服務器或網絡）<br/>&nbsp;&nbsp;&nbsp;c.您同意，您對您使用「StrideMate」，任何違反您根據使用條款所承擔的義務以及由此產生的任何後果（包括任何損失或損失）負全部責任（「StrideMate」對您或任何第三方不承擔任何責任） 「StrideMate」可能遭受的損害）任何此類違約。<br/><br/>2.知識產權<br/>&nbsp;&nbsp;&nbsp;a.「StrideMate」包含受適用的知識產權和其他法律保護的專有和機密信息<br/>&nbsp;&nbsp;&nbsp;b.「StrideMate」應用程序和內容的所有權利，所有權和利益，不包括您可以通過「StrideMate」提供或訪問，包括但不限於其中的所有知識產權。 “知識產權” 是指根據專利法，版權法，商業秘密法，商標法，不正當競爭法以及任何和所有其他專有權利以及任何和所有應用程序，續展，擴展，不時存在的任何和所有權利及其修復，現在或以後在全世界有效和有效。您同意，您不會，也不會允許任何第三方，（i）複製，銷售，許可，分發，傳輸，修改，改編，翻譯，準備衍生作品，反編譯，反向工程，從任何目的獲得源自「StrideMate」的源代碼或通過「StrideMate」提供或訪問的內容，除非另有許可，（ii）採取任何行動規避或破壞由任何功能提供，部署或實施的安全或內容使用規則包括但不限於數碼版權管理功能），（iii）使用「StrideMate」訪問，複製，傳輸，轉碼或轉發違反任何法律或第三方權利的內容，或（iv）刪除，隱藏或更改「StrideMate」或任何第三方版權聲明，商標或其他所有權聲明，附於或包含在或與「StrideMate」結合使用或通過「StrideMate」訪問。<br/><br/>3.權利<br/>&nbsp;&nbsp;&nbsp;a.「StrideMate」不會聲明您通過本服務發布的任何內容的所有權。相反，您特此授予「StrideMate」非獨占，全額付費和免版稅，可轉讓，可再授權的全球許可，以使用您通過或通過服務發布的內容。<br/></font>";
        contentTxt.setText(Html.fromHtml(popupContent));
        // Passing true makes the popup focusable, so it takes key and touch input while it is
        // open.
        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ImageView closeBtn = (ImageView) layout.findViewById(R.id.home_popup_close_img);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Must run after popupWindow is assigned above, because it registers the dismiss listener
        // on that object.
        dimWindowBackground();
        popupWindow.setAnimationStyle(R.style.popupwindow_anim_style);
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }
    /**
     * Sets the activity window's alpha to 0.7 and registers a dismiss listener that resets it to
     * 1, so the dim lasts only while the popup is open.
     */
    private void dimWindowBackground() {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.alpha = 0.7f;
        getWindow().setAttributes(p);

        // Restoring the alpha here rather than in the close button covers every way the popup can
        // be dismissed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams p = getWindow().getAttributes();
                p.alpha = 1f;
                getWindow().setAttributes(p);
            }
        });
    }
    /**
     * Shows the progress dialog, then queues a form POST whose fields come from getParams; all
     * outcomes are handled asynchronously in the two listeners.
     */
    public void registerUser(final String username, final String password, final String email, final String referNo, final String uniqueId) {
        progressDialog.show();
        // Disable submit button after clicking, so user cannot click submit button again.
        submitButton.setEnabled(false);

        String registerUrl = ApiConfig.registerUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, registerUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.hide();
                        // Both the success and the error callback re-enable the button, so a
                        // failed attempt can be retried.
                        submitButton.setEnabled(true);

                        try {
                            final JSONObject obj = new JSONObject(response);
                            final String responseCode = obj.getString("responseCode");
                            // On "0000" each returned value is written to preferences in order; if
                            // a key such as userId is missing, getInt throws, the remaining writes
                            // are skipped and the format-error dialog is shown.
                            if ("0000".equals(responseCode)) {
                                putStringPref(ApiConfig.userNameKey, username);
                                putStringPref(ApiConfig.userEmailKey, email);
                                // userId and totalPoints are read as ints, while the other values
                                // are stored as strings.
                                putIntPref(ApiConfig.uniqueIdKey, obj.getInt("userId"));
                                putStringPref(ApiConfig.userNoKey, obj.getString("userNo"));
                                putStringPref(ApiConfig.userTokenKey, obj.getString("userToken"));
                                putStringPref(ApiConfig.userLevelKey, obj.getString("userLevel"));
                                putStringPref(ApiConfig.userStatusKey, obj.getString("status"));
                                putIntPref(ApiConfig.totalPointsKey, obj.getInt("totalPoints"));

                                // Only reached after every preference write above has succeeded.
                                navigateTo(RegisterDoneActivity.class);
                            }
                            else {

                                // Code "1001" gets its own message; any other non-success code
                                // falls back to the generic login error text.
                                if ("1001".equals(responseCode)) {
                                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_user_double));
                                } else {
                                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_login));
                                }
                            }
                        } catch (JSONException e) {

                            // Reached when the body is not a JSON object, when it has no
                            // responseCode, or when a success reply is missing one of the fields
                            // read above.
                            showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley errors, such as a timeout or an HTTP error status, all lead to
                        // the same network error dialog.
                        progressDialog.hide();
                        submitButton.setEnabled(true);

                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_network));
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these values into the POST body; referno is sent even when
                // the recommender field is empty.
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("email", email);
                params.put("referno", referNo);
                params.put("unid", uniqueId);

                return params;
            }

        };

        // Adding request to request queue
        stringRequest.setTag("MyApplication");
        // The tag lets Volley cancel this request together with others that share the same tag.
        MyApplication.getInstance().addToRequestQueue(stringRequest);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before anything else so the application singleton is ready before this screen uses
        // its request queue.
        MyApplication.getInstance().initialize();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.title_load) + "...");
        // Non-cancelable, so Back cannot close it while a request is pending; only the callbacks
        // hide it.
        progressDialog.setCancelable(false);

        setContentView(R.layout.activity_register);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must be assigned before getStringPref is called on the next line, since that helper
        // reads from prefs.
        prefs = this.getSharedPreferences(ApiConfig.dataKey, Context.MODE_PRIVATE);
        token = getStringPref(ApiConfig.userTokenKey, "");

        // A stored token means the user is already registered or logged in, so the form is
        // skipped; the early return leaves every view and listener below unset.
        if (! token.isEmpty()){
            navigateTo(MainActivity.class);
            return;
        }

        // Set only on the path where the form is shown.
        appContext = this;

        usernameInput = (EditText)findViewById(R.id.username);
        emailInput = (EditText)findViewById(R.id.email);
        passwordInput = (EditText)findViewById(R.id.password);
        recommenderInput = (EditText)findViewById(R.id.recommender);

        // The device's ANDROID_ID is kept in deviceId and sent as the registration's unique id.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        loginLinkView = (TextView)findViewById(R.id.loginLink);
        tcLinkView = (TextView)findViewById(R.id.tcLink);
        submitButton = (Button)findViewById(R.id.submit);

        // The underline flag makes the two text links look clickable; note that setFlags replaces
        // the paint's existing flags rather than adding to them.
        loginLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loginLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(LoginActivity.class);
            }
        });

        tcLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tcLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsPopup();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: username empty, then email empty, then email format, then
                // password empty. Only the first failure is reported, and the method returns
                // without sending anything.
                if (usernameInput == null || usernameInput.getText() == null || usernameInput.getText().toString() == null || usernameInput.getText().toString().equals("")){
                    // Username is empty.
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_username));
                    return;
                }
                if (emailInput == null || emailInput.getText() == null || emailInput.getText().toString() == null || emailInput.getText().toString().equals("")){
                    // Email is empty.
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_email));
                    return;
                }
                // isValidEmail runs only after the empty check above, so it never sees an empty
                // string.
                if (! isValidEmail(emailInput.getText().toString())){
                    // Email is not valid.
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format_email));
                    return;
                }
                if (passwordInput == null || passwordInput.getText() == null || passwordInput.getText().toString() == null || passwordInput.getText().toString().equals("")){
                    // Password is empty.
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_password));
                    return;
                }

                // The recommender field is not validated and is sent as typed; deviceId supplies
                // the unique id parameter.
                registerUser(usernameInput.getText().toString(), passwordInput.getText().toString(), emailInput.getText().toString(), recommenderInput.getText().toString(), deviceId);
            }
        });

    }
}
