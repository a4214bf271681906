/*
 * Stand-in for the ad network SDK behind the app's AdManager: no network, no real ads; a content ad
 * is a plain placeholder view.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class Ads {
    private static boolean initialized;

    public static void initialize() {
        initialized = true;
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
}
