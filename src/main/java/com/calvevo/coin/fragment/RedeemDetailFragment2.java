/*
 * Shows one redeemable coupon, lets the user pick a quantity, and hands that choice to
 * RedeemDetailFragment. onCreateView inflates the header layout, starts loading an interstitial ad
 * and calls initViews. initViews reads the coupon from the arguments, caps the picker by the
 * user's points and wires the submit button. The picker listener and setQuantity keep quantity and
 * totalPrice in step. hasEnoughPoints compares the stored points against that total, plus a
 * reserve of creditThreshold points when creditFlag is "1". The coupon must be read before
 * updateMaxQuantity and setQuantity run, since both parse its prices.
 */
package com.calvevo.coin.fragment;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.materialripple.GoodsEntity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.travijuu.numberpicker.library.NumberPicker;

/**
 * A simple {@link Fragment} subclass.
 */
public class RedeemDetailFragment2 extends BaseFragment {

    private NumberPicker quantityPicker;
    private TextView itemName, paymentTitle1, paymentTitle2, paymentTitle3, paymentContent, pointsNeeded;
    private Button submitButton;
    private ImageView itemImage;
    private RelativeLayout paymentLayout1, paymentLayout2;
    private View headerView;
    public String selectedPayment = "";
    private GoodsEntity coupon;
    /**
     * quantity and totalPrice change together in setQuantity. userPoints is read once from
     * preferences in initViews. creditThreshold is the number of points held back when creditFlag
     * is "1".
     */
    private int quantity = 1, totalPrice = 0, userPoints, creditThreshold = 500;
    /**
     * Only the exact string "1" turns on the reserve; the default "0", or any other value, leaves
     * all points spendable.
     */
    public String creditFlag = "0";
    private InterstitialAd interstitialAd;
    private int adCounter;

    /**
     * onCreateView passes headerView as view, so every lookup here, whether through view or
     * headerView, searches the same inflated layout.
     */
    private void initViews(View view) {
        itemImage = (ImageView) headerView.findViewById(R.id.item_img);
        itemName = (TextView) headerView.findViewById(R.id.item_name);
        quantityPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        paymentTitle1 = (TextView) view.findViewById(R.id.title_payment_method_1);
        paymentTitle2 = (TextView) view.findViewById(R.id.title_payment_method_2);
        paymentTitle3 = (TextView) view.findViewById(R.id.title_payment_method_3);
        paymentLayout1 = (RelativeLayout) view.findViewById(R.id.layout_payment_method_1);
        paymentLayout2 = (RelativeLayout) view.findViewById(R.id.layout_payment_method_2);
        submitButton = (Button) view.findViewById(R.id.submit);
        pointsNeeded = (TextView) view.findViewById(R.id.point_need);
        paymentContent = (TextView) view.findViewById(R.id.payment_content);
        paymentContent.setLineSpacing(3, 1.2f);
        String address = MainActivity.getStringPref(ApiConfig.userReceiverKey, "");
        String telNo = MainActivity.getStringPref(ApiConfig.userTelKey, "");
        String receiverAddr = MainActivity.getStringPref(ApiConfig.userReceiverAddrKey, "");
        // Later checks use this stored balance rather than reading the preference again.
        userPoints = MainActivity.getIntPref(ApiConfig.totalPointsKey, 0);
        // token, userNo and deviceId are not declared here; they are inherited fields, filled from
        // preferences and the device's ANDROID_ID setting.
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (getArguments() != null) {
            coupon = (GoodsEntity) getArguments().getSerializable("COUPON_ENTITY");
            itemImage.setImageURI(coupon.getImgUri());
            if (isAdded()) {
                itemName.setText(coupon.goodsName + " (" + getResources().getString(R.string.btn_redeem) + "$" + coupon.goodsPrice + " " + getResources().getString(R.string.title_sweatdollar) + ")");
            }
            // The promotional price is used only when it is set and differs from the regular
            // price. With goodsPrice "300" and promPrice "200" this shows "$200"; if both are
            // "300" it falls back to goodsPrice.
            if (coupon.getPromPrice() != null && !coupon.getPromPrice().equals(coupon.getGoodsPrice())) {
                pointsNeeded.setText("$" + coupon.getPromPrice());
            } else {
                pointsNeeded.setText("$" + coupon.getGoodsPrice());
            }
            // Clears the arguments once they are read, so when this instance builds its view again
            // the block is skipped and the coupon already in the field is kept.
            setArguments(null);
        }
        updateMaxQuantity();
        quantityPicker.setValueChangedListener(new com.travijuu.numberpicker.library.Interface.ValueChangedListener() {
            @Override
            public void valueChanged(int value, com.travijuu.numberpicker.library.Enums.ActionEnum action) {
                setQuantity(value);
            }
        });
        // Starts at one item and replaces the price text set above with the required points, which
        // include the reserve when creditFlag is "1".
        setQuantity(1);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses totalPrice from the last setQuantity call, so the check matches the
                // quantity currently in the picker.
                if (!hasEnoughPoints()) {
                    if (isAdded()) {
                        showDialog(getResources().getString(R.string.title_info), getResources().getString(R.string.sd_notenough));
                    }
                    return;
                }
                // If the ad is ready it is shown, but the transaction below still commits at once;
                // navigation does not wait for the ad to close.
                if (interstitialAd.isLoaded()) {
                    adCounter = 0;
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                // Replaces this screen in frame_container, passing the coupon and the chosen count
                // under PICK_QTY. No back-stack entry is added here.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                RedeemDetailFragment redeemDetailFragment = new RedeemDetailFragment();
                Bundle args = new Bundle();
                args.putSerializable("COUPON_ENTITY", coupon);
                args.putInt("PICK_QTY", quantity);
                redeemDetailFragment.setArguments(args);
                transaction.replace(R.id.frame_container, redeemDetailFragment);
                transaction.commit();
            }
        });
    }

    /**
     * Sets the picker maximum to the number of whole coupons the spendable points cover, using the
     * same promotional-or-regular price rule as initViews. Example: 1250 points with creditFlag
     * "1" leaves 750 spendable; at price 200 that is 750 / 200 = 3, since integer division drops
     * the remainder.
     */
    private void updateMaxQuantity() {
        int userCurrentPoints = userPoints;
        if (creditFlag.equals("1")) {
            userCurrentPoints = userPoints - creditThreshold;
        }
        int couponPrice = 0;
        if (coupon.getPromPrice() != null && !coupon.getPromPrice().equals(coupon.getGoodsPrice())) {
            couponPrice = Integer.parseInt(coupon.getPromPrice());
        } else {
            couponPrice = Integer.parseInt(coupon.getGoodsPrice());
        }
        int maxQuantity = userCurrentPoints / couponPrice;
        quantityPicker.setMax(maxQuantity);
    }

    /**
     * Gives the total for the chosen quantity, plus creditThreshold when creditFlag is "1". For 3
     * coupons at 200 that is 600, or 1100 with the reserve.
     */
    private int getRequiredPoints() {
        int requiredPoints = totalPrice;
        if (creditFlag.equals("1")) {
            requiredPoints = totalPrice + creditThreshold;
        }
        return requiredPoints;
    }

    /**
     * Equal counts as enough: 1100 points against 1100 required returns true.
     */
    public Boolean hasEnoughPoints() {
        return userPoints >= getRequiredPoints();
    }

    /**
     * Called once from initViews and then by the picker listener on every change. Recomputes
     * totalPrice from the coupon's effective price and displays the required points, reserve
     * included, not the bare total.
     */
    public void setQuantity(int qty) {
        quantity = qty;
        int couponPrice = 0;
        if (coupon.getPromPrice() != null && !coupon.getPromPrice().equals(coupon.getGoodsPrice())) {
            couponPrice = Integer.parseInt(coupon.getPromPrice());
        } else {
            couponPrice = Integer.parseInt(coupon.getGoodsPrice());
        }
        totalPrice = quantity * couponPrice;
        pointsNeeded.setText("$" + String.valueOf(getRequiredPoints()));
        int cashCouponCode = Integer.parseInt(coupon.getCouponCode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        headerView = inflater.inflate(R.layout.fragment_redeem_header, container, false);

        // Loading starts here, before the views are set up; the submit handler shows the ad only
        // if isLoaded reports it ready at that moment.
        interstitialAd = new InterstitialAd(getActivity());
        if (isAdded()) {
            interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());

        initViews(headerView);

        // After an ad is closed, or the user leaves the app through it, a new ad is requested so a
        // later submit can show one. A failed load is not retried.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {

            }
        });

        return headerView;
    }
}
