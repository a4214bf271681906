/*
 * Checks what the two Market activities open through runIntent, depending on the installer package
 * recorded for the app. installedBy sets that installer; opened takes the next started activity's
 * data string, or null when none was started. Market243804 opens the app's details link under the
 * Play installer and under an unknown one, and the store's own link under AMAZON_STORE.
 * Market243805 opens nothing under AMAZON_STORE, where it toasts, or under an unknown store, but
 * opens a web page when no installer is set and a browser can take it.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void installedBy(String store) {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), store);
    }

    /**
     * Takes the start off the recorded queue, so each call sees only the next start.
     */
    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void applicationStarts() {
        // AndromoApplication.getContext must be the very application Robolectric started.
        assertSame(app, AndromoApplication.getContext());
    }

    @Test
    public void playInstallOpensMarketLink() {
        installedBy(MarketHelper.PLAY_STORE);
        new Market243804().runIntent(app);
        assertEquals("market://details?id=" + app.getPackageName(), opened());
    }

    @Test
    public void amazonInstallOpensAmazonLinkOrToastsWithoutId() {
        installedBy(MarketHelper.AMAZON_STORE);
        new Market243804().runIntent(app);
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), opened());

        new Market243805().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensDetailsLinkOnly() {
        // An installer that is none of MarketHelper's constants.
        installedBy("org.example.store");
        new Market243804().runIntent(app);
        assertEquals("market://details?id=" + app.getPackageName(), opened());

        new Market243805().runIntent(app);
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void webLinkWhenNoStoreAppTakesTheLink() {
        // With activity checking on, a start that no activity resolves fails, so the registered
        // browser's http filter decides what can be opened.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        new Market243805().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=evtarex", opened());
    }
}
