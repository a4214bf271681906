/*
 * Builds the start screen as a plain ListView filled from the start_screen_titles array, and
 * routes a tap through the same position in start_screen_entries. Two entries open store links,
 * entries starting with Audio open by class name after the interstitial, and any other entry opens
 * by class name at once. The two arrays must stay aligned, since a position in one is looked up in
 * the other.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the playlists, the store links and the settings. It is the parent of the other
 * screens, so it leads up nowhere.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        // A view needs an id for the platform to save and restore its state, such as the scroll
        // position.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String entry = getResources().getStringArray(R.array.start_screen_entries)[position];
        if (entry.equals("Market243804")) {
            new Market243804().runIntent(this);
        } else if (entry.equals("Market243805")) {
            new Market243805().runIntent(this);
        } else if (entry.startsWith("Audio")) {
            // A playlist screen opens once the interstitial shown before it is closed.
            final Intent screen = new Intent().setClassName(this, getPackageName() + "." + entry);
            AdManager.getInterstitial().showAd(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(screen);
                }
            });
        } else {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + entry));
        }
    }
}
