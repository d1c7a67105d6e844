// Part of the plain ad SDK stand-ins (Google Mobile Ads and Mintegral; not the real SDKs): the
// placeholder dialog that stands for a full-screen ad or a rewarded video.
package adplaceholder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class PlaceholderAdDialog {

    private PlaceholderAdDialog() {
    }

    // A full-screen ad: the person opens it (clicks through) or closes it.
    public static void showInterstitial(Context context, Runnable onOpen, Runnable onClose) {
        show(context, "廣告", "這是一則廣告（替身）", "開啟廣告", onOpen, onClose);
    }

    // A rewarded video: the person watches it to the end or closes it early.
    public static void showRewarded(Context context, Runnable onWatched, Runnable onClose) {
        show(context, "獎勵影片廣告", "這是一則獎勵影片廣告（替身）", "看完影片", onWatched, onClose);
    }

    // Shows a non-cancelable dialog on the context (an Activity); each button runs its Runnable.
    private static void show(Context context, String title, String message,
                             String positiveText, final Runnable onPositive, final Runnable onClose) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onPositive.run();
                    }
                })
                .setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onClose.run();
                    }
                })
                .create()
                .show();
    }
}
