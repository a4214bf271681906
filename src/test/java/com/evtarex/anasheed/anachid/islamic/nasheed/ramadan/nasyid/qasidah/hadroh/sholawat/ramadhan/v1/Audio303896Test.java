/*
 * Runs the shared playlist-screen tests against Audio303896 through the PlaylistScreenTest runner,
 * supplying the context-menu entries that the sound tests pick.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import org.junit.runner.RunWith;

/**
 * The first playlist screen, opened from its start-screen entry and driven as a user drives it, with
 * the player the screen binds and starts.
 * Every screen's jobs are tested by PlaylistScreenTest; this names those only some screens' tests
 * take up, and holds the screen's own.
 */
@RunWith(PlaylistScreenTest.Runner.class)
@PlaylistScreenTest.TakesUp({"unreadableTagsLeaveTitleAndDescription", "refusedPermissionsSetNoSound",
        "shuffleAndRepeatAreKeptForTheNextVisit", "reopenedScreenTakesUpThePlayingTrack",
        "trackInfoSurvivesRecreation"})
public class Audio303896Test extends PlaylistScreenTest<Audio303896> {
    public Audio303896Test() {
        super(Audio303896.class);
    }

    // The entry the tests use to set a sound; on this screen it is the notification-sound item.
    @Override
    int soundEntry() {
        return R.string.audio_context_menu_notification_sound;
    }

    // A separate entry, the alarm-sound item, for the test in which permissions are refused.
    @Override
    int refusedSoundEntry() {
        return R.string.audio_context_menu_alarm_sound;
    }
}
