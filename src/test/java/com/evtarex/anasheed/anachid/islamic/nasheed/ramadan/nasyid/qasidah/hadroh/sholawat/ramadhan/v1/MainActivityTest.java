/*
 * Starts MainActivity and checks the start screen. The list has one row per start_screen_titles
 * entry, and the settings entry starts SettingsActivity with AndromoPreferencesFragment as its
 * content. The action bar shows the app name without the up arrow, and a screen view is logged
 * under the tag the test reads.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEntriesAndOpensSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        String[] titles = main.getResources().getStringArray(R.array.start_screen_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        // The settings row sits at the index of the settings string among the titles; the click
        // passes that index as both position and id.
        int settings = java.util.Arrays.asList(titles).indexOf(main.getString(R.string.settings));

        list.performItemClick(null, settings, settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the start, so the test builds SettingsActivity itself from the
        // recorded intent and runs it through setup.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(AndromoPreferencesFragment.class,
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
    }

    @Test
    public void showsTitleWithoutUpAndReportsView() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ActionBar toolbar = main.getSupportActionBar();
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 when the up arrow is off.
        assertEquals(0, toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FlurryAgent");
        String view = events.get(events.size() - 1).msg;
        // The last message logged under that tag must name the app as title and Dashboard as type;
        // it is also passed as the failure message.
        assertTrue(view, view.contains("title=" + main.getString(R.string.app_name)) && view.contains("type=Dashboard"));
    }
}
