// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): the placeholder ad dialog
// shared by InterstitialAd and the rewarded video.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

final class PlaceholderAdDialog {

    static final String INTERSTITIAL_TITLE = "廣告";
    static final String INTERSTITIAL_MESSAGE = "這是一則廣告（替身）";
    static final String OPEN_AD = "開啟廣告";
    static final String REWARDED_TITLE = "獎勵影片廣告";
    static final String REWARDED_MESSAGE = "這是一則獎勵影片廣告（替身）";
    static final String WATCHED = "看完影片";
    static final String CLOSE = "關閉";

    private PlaceholderAdDialog() {
    }

    // Shows a non-cancelable dialog on the context (an Activity); each button runs its Runnable.
    static AlertDialog show(Context context, String title, String message,
                            String positiveText, final Runnable onPositive,
                            String negativeText, final Runnable onNegative) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onNegative.run();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
