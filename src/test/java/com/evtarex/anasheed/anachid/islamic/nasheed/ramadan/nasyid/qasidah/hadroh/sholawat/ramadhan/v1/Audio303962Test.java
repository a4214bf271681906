package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The playlist screen 'Tones 303962', opened from its start-screen entry and driven as a user
 * drives it, with the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"trackInfoOfAStationShowsItsStatus", "shuffleAndRepeatAreKeptForTheNextVisit",
        "playingTrackIsKeptAcrossRecreation", "trackInfoSurvivesRecreation"})
public class Audio303962Test extends PlaylistScreenTest<Audio303962> {
    public Audio303962Test() {
        super(Audio303962.class);
    }

    /** Its own: an asset that can't be opened is told of in a toast. */
    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedToastsItsError() {
        reopenWith(new String[] {"lost.mp3"}, new String[] {"asset"}, "Lost Tone");
        chooseFromTrackMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.error_getting_metadata, "Lost Tone"),
                ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
