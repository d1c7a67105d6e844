// Plain stand-in for the Mintegral SDK (not the real SDK): the connectivity receiver the app
// registers. It does nothing.
package com.mintegral.msdk.videocommon.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetStateOnReceive extends BroadcastReceiver {

    public NetStateOnReceive() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
