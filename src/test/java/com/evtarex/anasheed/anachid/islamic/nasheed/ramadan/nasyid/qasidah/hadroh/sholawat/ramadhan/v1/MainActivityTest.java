package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEntriesAndOpensSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        String[] titles = main.getResources().getStringArray(R.array.start_screen_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        int settings = java.util.Arrays.asList(titles).indexOf(main.getString(R.string.settings));

        list.performItemClick(null, settings, settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(AndromoPreferencesFragment.class,
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
    }
}
