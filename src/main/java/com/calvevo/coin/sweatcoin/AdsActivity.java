/*
 * Shows a screen with two banner ads and one interstitial ad. onCreate loads all three, makes the
 * first button show the interstitial when it is ready and the second button show a toast, and
 * attaches the interstitial's listener.
 */
package com.calvevo.coin.sweatcoin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private AdView adView;
    private AdView secondAdView;
    private Button submitButton;
    private Button secondSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        // interstitial ad setup
        interstitialAd = new InterstitialAd(AdsActivity.this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading starts here, so isLoaded() in the click handler can still be false if the button
        // is tapped before the ad arrives.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // These casts need the adView and adtView ids in activity_ads to be AdView widgets; any
        // other type throws ClassCastException here.
        adView = (AdView) findViewById(R.id.adView);
        secondAdView = (AdView)findViewById(R.id.adtView);

        submitButton = (Button) findViewById(R.id.submit);
        secondSubmitButton = (Button) findViewById(R.id.submit2);


        // One AdRequest object is built and passed to both banners.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        secondAdView.loadAd(adRequest);

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                // Tapping the first button calls show() only when isLoaded() returns true;
                // otherwise it only writes a debug log.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
             }
            });
        secondSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The toast text is fixed, and this button does not involve any ad.
                Toast.makeText(getApplicationContext(),"onRewardedVideoAdClosed1", Toast.LENGTH_SHORT).show();

            }
        });

        // The listener is attached after loadAd has been called. Of its callbacks, only onAdClosed()
        // does anything: it shows a toast.
        interstitialAd.setAdListener(new AdListener() {


            // Failure, open, leave-application and loaded events are ignored, so after a failed
            // load isLoaded() stays false and the first button only logs.
            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                Toast.makeText(getApplicationContext(),"close ads", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdLoaded() {

            }
        });



    }
}
