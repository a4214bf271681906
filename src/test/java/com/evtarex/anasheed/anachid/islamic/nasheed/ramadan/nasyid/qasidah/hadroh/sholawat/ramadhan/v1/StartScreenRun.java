/*
 * Starts the app's launcher activity under Robolectric and prints its visible text. When the entry
 * system property is set, it also clicks the matching list row and prints what that opens. show()
 * starts a fresh AudioService for each screen and gives it to bindService before building the
 * activity, so screens that bind the player receive that service's binder. print() walks the view
 * tree, printing each visible TextView's text and every row an adapter view can produce.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: Robolectric plays Android's part. It starts the launcher activity the
 * manifest names and prints its screen; given -Dentry=title, it opens that entry and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenRun {
    /** The playback service, held as Android holds a running one: its binder refers to it weakly. */
    private static AudioService player;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = show(launch);

        String entry = System.getProperty("entry");
        // With no entry given, only the start screen is printed.
        if (entry == null || entry.isEmpty()) {
            return;
        }
        ListView list = (ListView) start.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the string form of their adapter items, so the entry must equal
            // that text exactly.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                System.out.println("> " + entry);
                // Clicks the row with no view, using the position as the id, then runs the main
                // looper so that posted work such as starting an activity or showing a dialog
                // takes place.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(start).getNextStartedActivity();
                Dialog ad = ShadowDialog.getLatestDialog();
                // If nothing has started yet and a dialog is showing, the dialog is taken to come
                // before the screen.
                if (next == null && ad != null && ad.isShowing()) {
                    // An interstitial comes first: the user closes it, then the screen opens.
                    System.out.println("(ad closed)");
                    ad.dismiss();
                    ShadowLooper.idleMainLooper();
                    next = shadowOf(start).getNextStartedActivity();
                }
                // An intent with a component is one of the app's own screens and is shown. An
                // intent without one is printed by its data, and a toast is printed if no intent
                // followed.
                if (next != null && next.getComponent() != null) {
                    show(next);
                } else if (next != null) {
                    System.out.println("opens " + next.getDataString());
                } else if (ShadowToast.getLatestToast() != null) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                return;
            }
        }
        System.out.println("no entry named " + entry);
    }

    private static Activity show(Intent intent) throws Exception {
        // The intent must name a component whose class is an Activity, or the cast throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Android hands a screen that binds the player the running player's binder.
        Application app = RuntimeEnvironment.getApplication();
        // A new service replaces the one in player. Keeping it in the static field means it stays
        // reachable while its binder refers to it.
        player = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work that the activity posted while it was being created, so the screen is printed
        // in its settled state.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Asks the adapter for every row instead of using the laid-out children, so every row
            // is printed whether or not it would be on screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
