/*
 * Shows one redeemable coupon, lets the user pick a quantity and a delivery or payment method, and
 * posts a redemption request that is sent only after an interstitial ad takes the user out of the
 * app. onCreateView creates and loads the ad, then initViews fills the views from the coupon
 * argument and saved preferences and wires every listener. The method buttons each write
 * paymentMethod and call updateMaxQuantity, hasEnoughPoints and setQuantity, which share
 * totalPoint, pointNeedNum, PickQty and the fixed deliveryFee. The submit button validates the
 * form, shows two confirmation dialogs and then the ad. The ad listener's onAdLeftApplication()
 * calls redeemCoupon with the form values, and its response updates the stored points and contact
 * details and swaps in RedeemFragment.
 */
package com.calvevo.coin.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.materialripple.GoodsEntity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.travijuu.numberpicker.library.NumberPicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemDetailFragment extends BaseFragment {
    public String defaultText = "";
    private View rootView;
    /**
     * Created in onCreateView and reloaded in onAdClosed() and onAdLeftApplication(); the submit
     * path shows it only when isLoaded() returns true.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * 0 marks a submit waiting for the ad listener to send the redemption, and onAdLeftApplication() sets it to 1
     * once handled. It starts at 0.
     */
    private int state;
    private ImageView imageView;
    private TextView nameText;
    private NumberPicker numberPicker;
    private RadioButton mail_rb;
    private RadioButton smail_rb;
    private RadioGroup methodRg;
    private RadioGroup payMethodRg;
    /**
     * Point balance read once from preferences in initViews. updateMaxQuantity and hasEnoughPoints
     * compare against it, and a successful redeemCoupon response updates only the stored
     * preference, not this field.
     */
    private int totalPoint;
    /**
     * Quantity the user picked. It starts at 1, is replaced by the PICK_QTY argument and then by
     * every setQuantity call, and onAdLeftApplication() sends it as pickQty.
     */
    private int PickQty = 1;
    private EditText mailTo_name,
            mailTo_tel,
            mailTo_address;
    private Button payBtn;
    /**
     * Coupon passed in under COUPON_ENTITY. updateMaxQuantity and setQuantity parse its
     * getGoodsPrice() and getCouponCode() strings as integers, so it must be set before either of
     * them runs.
     */
    private GoodsEntity coupon;
    /**
     * Shows computeTotalPoints() after every setQuantity call.
     */
    private TextView pointNeedText;
    /**
     * Shows the quantity times getCouponCode() parsed as an integer; setQuantity computes it.
     */
    private TextView backBuyText;
    /**
     * Price times quantity, without any delivery fee. Only setQuantity writes it and
     * computeTotalPoints reads it, so it stays 0 until the first setQuantity call.
     */
    private int pointNeedNum = 0;
    /**
     * Extra cost that updateMaxQuantity and computeTotalPoints add only when paymentMethod is "1".
     */
    private int deliveryFee = 500;
    private RadioGroup methodRg2;
    private RadioButton method_mail_1Rb;
    private RadioButton method_mail_2Rb;
    /**
     * Method code set by the listeners: "0" for mail_rb or method_mail_1, "1" for smail_rb, "2"
     * for pay_payme_rb or method_mail_2, "3" for pay_alipayhk_rb and "4" for pay_change_rb. It
     * decides which fields submit requires and is sent as mailMethod.
     */
    public String paymentMethod = "0";

    private TextView paymentMethod1, paymentMethod2, paymentMethod3;
    private RelativeLayout paymentLayout1, paymentLayout2;

    /**
     * Looks up every view in rootView, prefills the contact fields, reads the coupon arguments and
     * installs all listeners. It ends with the first updateMaxQuantity and setQuantity calls, so
     * the picker limit and the totals match the default method "0".
     */
    private void initViews(final View rootView) {
        imageView = (ImageView) rootView.findViewById(R.id.item_img);
        nameText = (TextView) rootView.findViewById(R.id.item_name);
        numberPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);

        methodRg = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
        mail_rb = (RadioButton) rootView.findViewById(R.id.rb_mail);
        smail_rb = (RadioButton) rootView.findViewById(R.id.rb_smail);

        payMethodRg = (RadioGroup) rootView.findViewById(R.id.radioGroup2);
        paymentMethod1 = (TextView) rootView.findViewById(R.id.title_payment_method_1);
        paymentMethod2 = (TextView) rootView.findViewById(R.id.title_payment_method_2);
        paymentMethod3 = (TextView) rootView.findViewById(R.id.title_payment_method_3);

        paymentLayout1 = (RelativeLayout) rootView.findViewById(R.id.layout_payment_method_1);
        paymentLayout2 = (RelativeLayout) rootView.findViewById(R.id.layout_payment_method_2);

        pay_payme_rb = (RadioButton) rootView.findViewById(R.id.pay_payme);
        pay_alipayhk_rb = (RadioButton) rootView.findViewById(R.id.pay_alipayhk);
        pay_change_rb = (RadioButton) rootView.findViewById(R.id.pay_change);
        payBtn = (Button) rootView.findViewById(R.id.submit);
        mailTo_name = (EditText) rootView.findViewById(R.id.mailto_name);
        mailTo_tel = (EditText) rootView.findViewById(R.id.mailto_tel);
        mailTo_address = (EditText) rootView.findViewById(R.id.mailto_address);
        pointNeedText = (TextView) rootView.findViewById(R.id.point_need);
        backBuyText = (TextView) rootView.findViewById(R.id.backbuy);

        methodRg2 = (RadioGroup) rootView.findViewById(R.id.radioGroup0);
        method_mail_1Rb = (RadioButton) rootView.findViewById(R.id.method_mail_1);
        method_mail_2Rb = (RadioButton) rootView.findViewById(R.id.method_mail_2);

        // Contact details saved by an earlier redeemCoupon response. The literal string "null" is
        // treated like an empty value and leaves the field blank.
        String receiver = MainActivity.getStringPref(ApiConfig.userReceiverKey, "");
        String tel = MainActivity.getStringPref(ApiConfig.userTelKey, "");
        String address = MainActivity.getStringPref(ApiConfig.userReceiverAddrKey, "");
        totalPoint = MainActivity.getIntPref(ApiConfig.totalPointsKey, 0);

        if (receiver != null && !receiver.equals("") && !receiver.equals("null")) {
            mailTo_name.setText(receiver);
        }

        if (tel != null && !tel.equals("") && !tel.equals("null")) {
            mailTo_tel.setText(tel);
        }

        if (address != null && !address.equals("") && !address.equals("null")) {
            mailTo_address.setText(address);
        }

        // Passed to redeemCoupon later as USERNO, USERTOKEN and UNID (the device ANDROID_ID).
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Arguments are read only once. Because setArguments(null) runs afterwards, a later
        // initViews on this same instance skips the block and keeps the coupon and PickQty already
        // held in the fields.
        if (getArguments() != null) {
            coupon = (GoodsEntity) getArguments().getSerializable("COUPON_ENTITY");
            PickQty = getArguments().getInt("PICK_QTY");
            // The picker is set here, before setQuantity runs at the end of initViews, so the
            // picker and the totals both start at the passed quantity.
            numberPicker.setValue(PickQty);
            imageView.setImageURI(coupon.getImgUri());
            if (isAdded()) {
                // getResources() needs the fragment to be attached, so the title is filled only
                // while isAdded() is true.
                nameText.setText(coupon.goodsName + " ("+getResources().getString(R.string.btn_redeem)+"$" + coupon.goodsPrice+" "+getResources().getString(R.string.title_sweatdollar)+")");
            }
            // These labels show the unit values first; setQuantity at the end of initViews
            // replaces them with the totals for PickQty.
            pointNeedText.setText("$" + coupon.getGoodsPrice());
            backBuyText.setText("$" + coupon.getCouponCode());
            setArguments(null);
        }
        // Top-level switch between the two layouts. setChecked on a RadioButton does not fire its
        // OnClickListener, so each branch repeats the styling that the mail_rb or pay_payme_rb
        // click listener would apply and sets paymentMethod itself.
        methodRg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Mail mode shows paymentLayout1 and the address field, uses the receiver hints
                // and selects mail_rb, which is method "0".
                if (checkedId == R.id.method_mail_1) {
                    if (isAdded()) {
                        method_mail_1Rb.setTextColor(Color.parseColor("#ffffff"));
                        method_mail_2Rb.setTextColor(Color.parseColor("#ffffff"));
                        paymentLayout1.setVisibility(View.VISIBLE);
                        paymentLayout2.setVisibility(View.GONE);
                        mailTo_name.setHint(R.string.receiver);
                        mailTo_tel.setHint(R.string.receiver_tel);
                        mailTo_address.setHint(R.string.receiver_addr);
                        mailTo_address.setVisibility(View.VISIBLE);
                        mail_rb.setChecked(true);
                        mail_rb.setTextColor(Color.parseColor("#ffffff"));
                        mail_rb.setBackground(getResources().getDrawable(R.drawable.btnselector));
                        smail_rb.setTextColor(Color.parseColor("#000000"));
                        smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        pay_payme_rb.setTextColor(Color.parseColor("#000000"));
                        pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));

                        pay_alipayhk_rb.setTextColor(Color.parseColor("#000000"));
                        pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        pay_change_rb.setTextColor(Color.parseColor("#000000"));
                        pay_change_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        paymentMethod = "0";
                        // The limit is recomputed before the points check, so the picker maximum
                        // follows the new method. The totals are refreshed only when the current
                        // pointNeedNum plus any fee is affordable.
                        updateMaxQuantity();
                        if (hasEnoughPoints()) {
                            setQuantity(PickQty);
                        }
                    }
                } else if (checkedId == R.id.method_mail_2) {
                    // Contact mode shows paymentLayout2 and selects pay_payme_rb, which is method
                    // "2". The address field is hidden because submit then checks only the name
                    // and tel, but its text is still sent as the address.
                    if (isAdded()) {
                        method_mail_2Rb.setTextColor(Color.parseColor("#ffffff"));
                        method_mail_1Rb.setTextColor(Color.parseColor("#ffffff"));
                        paymentLayout1.setVisibility(View.GONE);
                        paymentLayout2.setVisibility(View.VISIBLE);
                        mailTo_name.setHint(R.string.contact_name);
                        mailTo_tel.setHint(R.string.contact_tel);
                        mailTo_address.setHint(R.string.contact_addr);
                        mailTo_address.setVisibility(View.GONE);
                        pay_payme_rb.setChecked(true);
                        mail_rb.setTextColor(Color.parseColor("#000000"));
                        mail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        smail_rb.setTextColor(Color.parseColor("#000000"));
                        smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        pay_payme_rb.setTextColor(Color.parseColor("#ffffff"));
                        pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.btnpayme_enabled));
                        pay_alipayhk_rb.setTextColor(Color.parseColor("#000000"));
                        pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        pay_change_rb.setTextColor(Color.parseColor("#000000"));
                        pay_change_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        paymentMethod = "2";
                        updateMaxQuantity();
                        if (hasEnoughPoints()) {
                            setQuantity(PickQty);
                        }
                    }
                }
            }
        });
        // Each of the five click listeners restyles all five buttons so that only the tapped one
        // looks selected. It then sets its own paymentMethod and rechecks the limit and the
        // points.
        mail_rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    mail_rb.setTextColor(Color.parseColor("#ffffff"));
                    mail_rb.setBackground(getResources().getDrawable(R.drawable.btnselector));
                    smail_rb.setTextColor(Color.parseColor("#000000"));
                    smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_payme_rb.setTextColor(Color.parseColor("#000000"));
                    pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_alipayhk_rb.setTextColor(Color.parseColor("#000000"));
                    pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_change_rb.setTextColor(Color.parseColor("#000000"));
                    pay_change_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    paymentMethod = "0";
                    updateMaxQuantity();
                    if (hasEnoughPoints()) {
                        setQuantity(PickQty);
                    }
                }
            }
        });
        // Only this method adds deliveryFee, so only a switch to it can make the order
        // unaffordable, and in that case the selection is undone.
        smail_rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    mail_rb.setTextColor(Color.parseColor("#000000"));
                    mail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    smail_rb.setTextColor(Color.parseColor("#ffffff"));
                    smail_rb.setBackground(getResources().getDrawable(R.drawable.btnselector));
                    pay_payme_rb.setTextColor(Color.parseColor("#000000"));
                    pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_alipayhk_rb.setTextColor(Color.parseColor("#000000"));
                    pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_change_rb.setTextColor(Color.parseColor("#000000"));
                    pay_change_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    paymentMethod = "1";
                    updateMaxQuantity();
                    if (hasEnoughPoints()) {
                        setQuantity(PickQty);
                    } else {
                        // Example: totalPoint 1000, price 400 and quantity 2 give pointNeedNum
                        // 800. With the 500 fee the total is 1300 > 1000, so mail_rb, method "0"
                        // and its limit are restored, and the not-enough dialog is shown.
                        mail_rb.setChecked(true);
                        mail_rb.setTextColor(Color.parseColor("#ffffff"));
                        mail_rb.setBackground(getResources().getDrawable(R.drawable.btnselector));
                        smail_rb.setTextColor(Color.parseColor("#000000"));
                        smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                        paymentMethod = "0";
                        updateMaxQuantity();
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.sd_notenough));
                    }
                }
            }
        });
        pay_payme_rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    mail_rb.setTextColor(Color.parseColor("#000000"));
                    mail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    smail_rb.setTextColor(Color.parseColor("#000000"));
                    smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_payme_rb.setTextColor(Color.parseColor("#ffffff"));
                    pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.btnpayme_enabled));
                    pay_alipayhk_rb.setTextColor(Color.parseColor("#000000"));
                    pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_change_rb.setTextColor(Color.parseColor("#000000"));
                    pay_change_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    paymentMethod = "2";
                    updateMaxQuantity();
                    if (hasEnoughPoints()) {
                        setQuantity(PickQty);
                    }
                }
            }
        });
        pay_alipayhk_rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    mail_rb.setTextColor(Color.parseColor("#000000"));
                    mail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    smail_rb.setTextColor(Color.parseColor("#000000"));
                    smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_payme_rb.setTextColor(Color.parseColor("#000000"));
                    pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_alipayhk_rb.setTextColor(Color.parseColor("#ffffff"));
                    pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.btnalipay_enabled));
                    pay_change_rb.setTextColor(Color.parseColor("#000000"));
                    pay_change_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    paymentMethod = "3";
                    updateMaxQuantity();
                    if (hasEnoughPoints()) {
                        setQuantity(PickQty);
                    }
                }

            }
        });
        pay_change_rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    mail_rb.setTextColor(Color.parseColor("#000000"));
                    mail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    smail_rb.setTextColor(Color.parseColor("#000000"));
                    smail_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_payme_rb.setTextColor(Color.parseColor("#000000"));
                    pay_payme_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_alipayhk_rb.setTextColor(Color.parseColor("#000000"));
                    pay_alipayhk_rb.setBackground(getResources().getDrawable(R.drawable.my_edit_text_border));
                    pay_change_rb.setTextColor(Color.parseColor("#ffffff"));
                    pay_change_rb.setBackground(getResources().getDrawable(R.drawable.btnpaychange_enabled));
                    paymentMethod = "4";
                    updateMaxQuantity();
                    if (hasEnoughPoints()) {
                        setQuantity(PickQty);
                    }
                }
            }
        });

        // This runs before the value listener is attached and before the first setQuantity, so the
        // picker gets its limit for method "0" right away.
        updateMaxQuantity();
        // Picker changes only update the totals. The affordability check is left to submit and to
        // the method listeners.
        numberPicker.setValueChangedListener(new com.travijuu.numberpicker.library.Interface.ValueChangedListener() {
            @Override
            public void valueChanged(int value, com.travijuu.numberpicker.library.Enums.ActionEnum action) {
                setQuantity(value);
            }
        });

        setQuantity(PickQty);

        // Submit checks in order: the points, then a non-empty name, then the address for methods
        // "0" and "1" or the phone number for "2", "3" and "4". Each failure shows one dialog and
        // stops there.
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the totals from the last setQuantity, so it reflects the picker
                // value and any delivery fee.
                if (!hasEnoughPoints()) {
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.sd_notenough));
                    } else {
                        return;
                    }
                } else {
                    if (mailTo_name != null && mailTo_name.getText() != null && mailTo_name.getText().toString() != null && !mailTo_name.getText().toString().equals("")) {   //mailto_name
                        if ("1".equals(paymentMethod) || "0".equals(paymentMethod)) { //choose smail || choose mail
                            if (mailTo_address != null && mailTo_address.getText() != null && mailTo_address.getText().toString() != null && !mailTo_address.getText().toString().equals("")) {
                            } else {
                                if (isAdded()) {
                                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_mailaddress));
                                } else {
                                    return;
                                }
                                return;
                            }
                        }//end 1st if
                        if ("2".equals(paymentMethod) || "3".equals(paymentMethod) || "4".equals(paymentMethod)) { //select change/Alipay/payme
                            if (mailTo_tel != null && mailTo_tel.getText() != null && mailTo_tel.getText().toString() != null && !mailTo_tel.getText().toString().equals("")) {
                            } else {
                                if (isAdded()) {
                                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_tel));
                                } else {
                                    return;
                                }
                                return;
                            }
                        }//end 2nd if

                        // For methods "0" to "4" the checks above already ensure that tel or
                        // address is filled, so this test decides the path only for a
                        // paymentMethod value outside that range.
                        if (((mailTo_tel != null && mailTo_tel.getText() != null &&
                                        mailTo_tel.getText().toString() != null && !mailTo_tel.getText().toString().equals("")) ||
                                (mailTo_address != null && mailTo_address.getText() != null &&
                                        mailTo_address.getText().toString() != null && !mailTo_address.getText().toString().equals(""))
                        )) {
                            if (isAdded()) {
                                // Two confirmations run in a row: this cancellable one, then a
                                // non-cancelable one whose only button starts the ad.
                                new android.support.v7.app.AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.title_info))
                                        .setMessage(getResources().getString(R.string.msg_redeem_confirm))
                                        .setIcon(R.drawable.ic_report_black_24dp)
                                        .setPositiveButton(R.string.btn_submit, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                //new button
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(R.string.title_info)
                                                        .setMessage(getResources().getString(R.string.titel_get_redeem_before))
                                                        .setIcon(R.drawable.ic_report_black_24dp)
                                                        .setPositiveButton(R.string.btn_submit, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // User clicked OK so do some stuff
                                                                try {
                                                                    // Nothing is sent if the ad has not loaded yet; the
                                                                    // user has to press submit again and pass both
                                                                    // dialogs.
                                                                    if (mInterstitialAd.isLoaded()) {
                                                                        // The redemption is not sent here. Setting state to
                                                                        // 0 is what lets the listener's onAdLeftApplication() call
                                                                        // redeemCoupon. When the isLoaded() check fails, only a log
                                                                        // line is written and state is left as it was.
                                                                        state = 0;
                                                                        mInterstitialAd.show();
                                                                    } else {
                                                                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                                                                    }
                                                                } catch (android.content.ActivityNotFoundException ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null).show();
                            } else {
                                return;
                            }
                        } else {
                            if (isAdded()) {
                                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_tel_addr));
                            } else {
                                return;
                            }
                        }
                    } else {
                        // With the name missing, methods "0" and "1" get the receiver message and
                        // all other methods get the contact message.
                        if ("1".equals(paymentMethod) || "0".equals(paymentMethod)) {
                            if (isAdded()) {
                                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_mailreceiver));
                            } else {
                                return;
                            }
                        } else {
                            if (isAdded()) {
                                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_null_mailcontact));
                            } else {
                                return;
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Sets the picker maximum to the number of units the balance buys, after taking off
     * deliveryFee for method "1". Example: totalPoint 2300 and price "400" give 5 for method "0"
     * and (2300 − 500) / 400 = 4 for "1". With totalPoint 300 and method "1", Java integer
     * division of −200 by 400 gives 0. A price that is not an integer string makes
     * Integer.parseInt throw NumberFormatException, and a price of 0 throws ArithmeticException.
     */
    private void updateMaxQuantity() {
        int currentPoint = totalPoint;
        if (paymentMethod.equals("1")) {
            currentPoint -= deliveryFee;
        }
        int max = currentPoint / Integer.parseInt(coupon.getGoodsPrice());
        numberPicker.setMax(max);
    }

    /**
     * Cost of the current order: pointNeedNum from the last setQuantity, plus deliveryFee when the
     * method is "1". Example: 3 × 400 = 1200 becomes 1700 for "1".
     */
    private int computeTotalPoints() {
        int totalPoints = pointNeedNum;
        if (paymentMethod.equals("1")) {
            totalPoints += deliveryFee;
        }
        return totalPoints;
    }

    /**
     * True when the balance read in initViews covers computeTotalPoints(), and an equal value
     * counts as enough. It relies on pointNeedNum, so right after a method change it judges the
     * last quantity with the new fee.
     */
    public Boolean hasEnoughPoints() {
        return totalPoint >= computeTotalPoints();
    }

    /**
     * Stores the quantity and refreshes both labels, without checking the balance; callers do
     * that. Example: price "400", getCouponCode() "50", qty 3 and method "1" give pointNeedNum
     * 1200, a point text of "$1700" and a backbuy text of "$150".
     */
    public void setQuantity(int qty) {
        PickQty = qty;
        pointNeedNum = Integer.parseInt(coupon.getGoodsPrice()) * qty;
        pointNeedText.setText("$" + computeTotalPoints());
        int backBuyNum = qty * Integer.parseInt(coupon.getCouponCode());
        backBuyText.setText("$" + backBuyNum);
    }

    /**
     * Posts the redemption form to ApiConfig.redeemCouponUrl through the application's Volley
     * queue, and Volley delivers the reply on the main thread. Only the responseCode field is
     * read. "0000" updates local state and leaves through RedeemFragment, while "1011", "1010",
     * "1012" and any other code each show their own dialog. A body that is not JSON or has no
     * responseCode shows the format error.
     */
    public void redeemCoupon(final String USERNO, final String USERTOKEN, final String UNID, final String COUPONID,
                             final String RECEIVENAME, final String RECEIVETEL, final String RECEIVEADDR,
                             final String PICKQTY, final String MAILMETHOD) {
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiConfig.redeemCouponUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String responseCode = jsonObject.getString("responseCode");
                            if ("0000".equals(responseCode)) {
                                // The deduction uses computeTotalPoints() as it stands when the
                                // reply arrives, not PICKQTY. Only the stored preference changes,
                                // and the totalPoint field keeps its old value. Example: a stored
                                // 2300 with pointNeedNum 1200 and method "1" leaves 600.
                                MainActivity.putIntPref(ApiConfig.totalPointsKey,
                                        MainActivity.getIntPref(ApiConfig.totalPointsKey, 0) - computeTotalPoints());
                                // The remaining quantity is lowered on the same coupon object that
                                // is then handed to RedeemFragment. PICKQTY must parse as an
                                // integer.
                                coupon.setRemainQty(coupon.getRemainQty() - Integer.parseInt(PICKQTY));
                                // Saving the contact details here is what lets initViews prefill
                                // them next time.
                                MainActivity.putStringPref(ApiConfig.userReceiverKey, RECEIVENAME);
                                MainActivity.putStringPref(ApiConfig.userReceiverAddrKey, RECEIVEADDR);
                                MainActivity.putStringPref(ApiConfig.userTelKey, RECEIVETEL);
                                if (isAdded()) {
                                    // The dialog is non-cancelable, so it is dismissed through its
                                    // close button, which also switches the screen.
                                    new android.support.v7.app.AlertDialog.Builder(getActivity())

                                            .setTitle(R.string.title_info)
                                            .setMessage(getResources().getString(R.string.msg_redeem_success))
                                            .setIcon(R.drawable.ic_report_black_24dp)
                                            .setPositiveButton(R.string.title_close, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // User clicked OK so do some stuff
                                                    try {
                                                        PointsHistoryFragment.loadedDates = null;
                                                        RedeemHistoryFragment.loadedDates = null;
                                                        // The replace is not added to the back stack, so
                                                        // pressing back does not return to this detail
                                                        // screen.
                                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                        RedeemFragment fragment = new RedeemFragment();
                                                        Bundle mArgs = new Bundle();
                                                        mArgs.putSerializable("COUPON_ENTITY_DETAIL", coupon);
                                                        fragment.setArguments(mArgs);
                                                        fragmentTransaction.replace(R.id.frame_container, fragment);
                                                        fragmentTransaction.commit();
                                                    } catch (android.content.ActivityNotFoundException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }).setCancelable(false).show();
                                } else {
                                    return;
                                }
                            } else {
                                //1012 user sweatcoin not enough
                                if ("1011".equals(responseCode)) {
                                    if (isAdded()) {
                                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_coupon_deactive));
                                    }
                                    // A "1011" response sets the coupon's remaining quantity to
                                    // zero and goes back to RedeemFragment. The dialog and the
                                    // way back depend on isAdded(); the rest always runs.
                                    coupon.setRemainQty(0);
                                    // The contact details are saved here too, even though the
                                    // redemption was refused.
                                    MainActivity.putStringPref(ApiConfig.userReceiverKey, RECEIVENAME);
                                    MainActivity.putStringPref(ApiConfig.userReceiverAddrKey, RECEIVEADDR);
                                    MainActivity.putStringPref(ApiConfig.userTelKey, RECEIVETEL);
                                    if (isAdded()) {
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        RedeemFragment fragment = new RedeemFragment();
                                        Bundle mArgs = new Bundle();
                                        mArgs.putSerializable("COUPON_ENTITY_DETAIL", coupon);
                                        fragment.setArguments(mArgs);
                                        fragmentTransaction.replace(R.id.frame_container, fragment);
                                        fragmentTransaction.commit();
                                    }
                                } else if ("1010".equals(responseCode)) {
                                    if (isAdded()) {
                                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_user_active));
                                    }
                                } else if ("1012".equals(responseCode)) {
                                    if (isAdded()) {
                                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.sd_notenough));
                                    }
                                } else {
                                    if (isAdded()) {
                                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_redeem));
                                    }
                                }
                                // Every code other than "0000" ends here without changing the
                                // stored points.
                                return;
                            }
                        } catch (JSONException e) {
                            if (isAdded()) {
                                showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_format));
                            } else {
                                return;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as no connection, a timeout or an HTTP error status,
                // ends in the network dialog, and no local state changes.
                if (isAdded()) {
                    showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.error_msg_network));
                } else {
                    return;
                }
            }
        }) {

            // Volley calls this when it builds the POST body and form-encodes the map. The keys
            // are sent exactly as written here, and curVersion comes from getAppVersionName().
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userNo", USERNO);
                params.put("userToken", USERTOKEN);
                params.put("unid", UNID);
                params.put("couponId", COUPONID);
                params.put("receiverName", RECEIVENAME);
                params.put("receiverTel", RECEIVETEL);
                params.put("reciverAddr", RECEIVEADDR);
                params.put("pickQty", PICKQTY);
                params.put("mailMethod", MAILMETHOD);
                params.put("curVersion", getAppVersionName());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setTag("MyApplication");
        // The tag lets the queue cancel this request by tag.
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Assigned in initViews and styled by all five click listeners and by the methodRg2 listener.
     */
    private RadioButton pay_payme_rb;
    private RadioButton pay_alipayhk_rb;
    private RadioButton pay_change_rb;

    /**
     * Builds the ad before initViews so that mInterstitialAd exists when submit is wired, and
     * attaches the ad listener afterwards. The listener turns a submit into a request:
     * onAdLeftApplication() sends it, and onAdClosed() reports a failure if nothing was sent.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem_detail, container, false);
        mInterstitialAd = new InterstitialAd(getActivity());
        // The ad unit id comes from resources, which are read only while the fragment is attached;
        // loadAd follows right after.
        if (isAdded()) {
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        initViews(rootView);
        // An InterstitialAd shows once per load, so onAdClosed() and onAdLeftApplication() both
        // request a new ad for the next submit.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {

                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                // A pending submit (state 0) that reaches onAdClosed() gets the failure dialog and
                // no request. State is not changed here, so a later onAdLeftApplication() would
                // still send it.
                if (state != 1) {
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.titel_get_redeem_fail));
                    } else {
                        return;
                    }
                }
            }

            @Override
            public void onAdLeftApplication() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                if (state == 0) {
                    // The request uses the form values as they are when the user leaves the app,
                    // not as they were at submit. COUPONID is taken from coupon.getImgFileName().
                    redeemCoupon(userNo, token, deviceId, coupon.getImgFileName(), mailTo_name.getText().toString(),
                            mailTo_tel.getText().toString(), mailTo_address.getText().toString(), String.valueOf(PickQty),
                            paymentMethod);
                }
                // State is set after the check, so a second onAdLeftApplication() for the same ad
                // sends nothing, and the following onAdClosed() skips the failure dialog.
                state = 1;
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdLoaded() {

            }
        });
        return rootView;
    }
}
