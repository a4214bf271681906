package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = AudioServiceTest.PACKAGE + ".SetRingtoneService";
    private static final byte[] SOUND = {1, 2, 3, 4};

    /**
     * Plays the device's media store: keeps the entries inserted; the file of each is written to
     * the stream the test registers for it.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Entries are kept in insert order. An entry's id is its 1-based position in this list.
         */
        final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            entries.add(values);
            // For example, the first insert returns the base URI with id 1, and the third returns
            // it with id 3.
            return ContentUris.withAppendedId(uri, entries.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps a 1-based id back to its entry and answers with the MIME type that was stored
            // in it.
            return entries.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreProvider media;
    private File track;
    private ByteArrayOutputStream written;

    @Before
    public void setUp() throws Exception {
        // The "media" authority makes ContentResolver calls on MediaStore URIs reach this
        // provider.
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        track = new File(app.getCacheDir(), "tone.mp3");
        // The four SOUND bytes are what the service must copy into the media store.
        Files.write(track.toPath(), SOUND);
    }

    /** Sets the track as the sound of the type and returns the broadcast the service answers with. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SERVICE + ".AUDIO_ITEM", item)
                .putExtra(SERVICE + ".AUDIO_FOLDER", "Test/playlist").putExtra(SERVICE + ".RINGTONE_TYPE", type);
        // Earlier broadcasts are cleared so that get(0) below is this run's answer.
        shadowOf(app).clearBroadcastIntents();
        written = new ByteArrayOutputStream();
        // Predicts the URI of the next insert, which is one past the current count, so the
        // service's output stream for that row writes into written.
        Uri next = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.entries.size() + 1);
        shadowOf(app.getContentResolver()).registerOutputStream(next, written);
        // handleIntent runs the work on this thread, so the broadcast exists when the next line
        // reads it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return shadowOf(app).getBroadcastIntents().get(0).getAction();
    }

    @Test
    public void setsTrackAsEachKindOfSound() throws Exception {
        AudioItem item = new AudioItem(track.toURI().toString(), "Tone", "", AudioItem.TrackType.REMOTE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SERVICE + ".RINGTONE_SET", set(item, types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Each pass inserts one row, so pass i sets the default to id i + 1.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1), sound);
            assertArrayEquals(SOUND, written.toByteArray());
            ContentValues entry = media.entries.get(i);
            // Each sound type gets its own folder and flag, in the same order as types.
            assertEquals(folders[i], entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("tone.mp3", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(Boolean.TRUE, entry.getAsBoolean(kinds[i]));
        }
    }

    @Test
    public void unreadableTrackLeavesSoundAndReportsError() {
        AudioItem item = new AudioItem(new File(app.getCacheDir(), "gone.mp3").toURI().toString(), "Gone", "",
                AudioItem.TrackType.REMOTE);
        assertEquals(SERVICE + ".ERROR", set(item, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // An unreadable file must leave the default alarm unset and add no row to the media store.
        assertEquals(0, media.entries.size());
    }
}
