// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): a banner that is a TextView.
// Empty until loadAd; then it reads 「廣告」 on an amber background.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private static final int LOADED_BACKGROUND = 0xFFFFE082;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    // Called on the main thread, as the view changes.
    public void loadAd(AdRequest request) {
        setText("廣告");
        setBackgroundColor(LOADED_BACKGROUND);
    }
}
