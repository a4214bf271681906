/*
 * Stand-in for the ad network SDK behind the app's AdManager and interstitial helper: no network, no
 * real ads; a content ad is a plain placeholder view, and an interstitial is that placeholder shown
 * full screen until the user closes it.
 */
package adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class Ads {

    /** Starts the SDK: with no network, there is nothing to start. */
    public static void initialize() {
    }

    /** A content ad: a grey bar with the word "Ad". */
    public static View contentAd(Context context) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.LTGRAY);
        ad.setTextColor(Color.BLACK);
        ad.setPadding(0, 24, 0, 24);
        return ad;
    }

    /** Hears that a shown interstitial was closed. */
    public interface InterstitialListener {
        void onClosed();
    }

    /**
     * An interstitial ad. Loading needs no network, so it is ready at once; once shown it is used
     * up until the next load.
     */
    public static final class Interstitial {
        private final InterstitialListener listener;
        private boolean loaded;

        public Interstitial(InterstitialListener listener) {
            this.listener = listener;
        }

        public void load() {
            loaded = true;
        }

        public boolean isLoaded() {
            return loaded;
        }

        /** Shows the placeholder over the activity; a tap or back closes it. */
        public void show(Activity activity) {
            loaded = false;
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View ad = contentAd(activity);
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(ad);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface closed) {
                    listener.onClosed();
                }
            });
            dialog.show();
        }
    }
}
