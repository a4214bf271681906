/*
 * Sets up every screen in a fixed order. onCreate installs the subclass's content and then
 * configures or hides the action bar. onPostCreate passes the themed primary colour to
 * onToolbarSwatchReady, and onStart logs a screen_view event with the subclass's title and type.
 * Subclasses supply the content and the two analytics strings; for up navigation they also supply
 * the parent class names and have isParentReachable return true. Up from a detail screen finishes
 * it; from any other screen the parent intent is built from the first parent class name.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: installs the screen's content under the toolbar, leads up to the
 * parent screen, and reports each view of the screen to the analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about the look the app is built with.
     */
    public static class ActivityHelper {

        /**
         * True when the activity's theme is of the given style (its theme_style attribute), such as
         * "material".
         */
        public boolean isThemeEnabled(Activity activity, String style) {
            // resolveAttribute returns false when the theme has no theme_style, so the method
            // gives false. When the attribute resolves to a value with no string,
            // String.valueOf(null) yields "null", so only the style "null" would match.
            TypedValue value = new TypedValue();
            return activity.getTheme().resolveAttribute(R.attr.theme_style, value, true)
                    && style.equals(String.valueOf(value.string));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is installed before the action bar is fetched. getSupportActionBar can
        // return null, and in that case the bar is left alone.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    /**
     * Once the screen has built its views, hands it the toolbar's colour, so that it can give its own
     * bars the same. No colour is picked from an image here, so the accent is -1 (none), and the
     * screen takes its colours from the toolbar_theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Reports a view of this screen, with its title and type, each time it comes into view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Map<String, String> parameters = new HashMap<>();
        // Both values come from the subclass on every start, and a null from either is stored as
        // it is.
        parameters.put("title", getActivityTitleForAnalytics());
        parameters.put("type", getActivityTypeForAnalytics());
        com.flurry.android.a.logEvent("screen_view", parameters);
    }

    /**
     * Sets the screen's content: each screen calls setContentView with its layout or view here.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by a screen after it has put its own items into the menu. The base screen has no
     * items of its own, so a screen asking for them (addBaseItems) gets none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The class names of the parent screen; up leads to the first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * The screen the up arrow leads to, or null when the parent can't be reached from here.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        String[] parents = getParentClassNamesArray();
        // Example: with reachable true and parents {"com.x.Home", "com.x.List"}, the intent
        // targets com.x.Home. An empty array or reachable false gives null.
        return isParentReachable() && parents.length > 0 ? new Intent().setClassName(this, parents[0]) : null;
    }

    /**
     * A detail screen goes up by returning to the screen that opened it; any other goes to its parent.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // finish() returns to whatever screen started this one and builds no parent intent.
        if (isDetailActivity()) {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * True when the toolbar shows the up arrow to the parent screen.
     */
    protected boolean isParentReachable() {
        // Defaults to false, so a screen shows no up arrow and getSupportParentActivityIntent
        // returns null until a subclass overrides this.
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returning false hides the action bar in onCreate and skips onToolbarSwatchReady in
     * onPostCreate.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the screen colours its window itself; the base leaves the window to the theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Hands the screen the toolbar's colour and an accent colour; -1 stands for none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }
}
