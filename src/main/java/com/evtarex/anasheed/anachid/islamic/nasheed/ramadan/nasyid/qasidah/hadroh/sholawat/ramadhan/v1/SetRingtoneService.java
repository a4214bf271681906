/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, then save copies the track, from an asset or a URL, into a new media-store entry, and
 * that entry becomes the default sound of the type. The broadcast afterwards reports the outcome.
 * save picks the folder and the flag column from the ringtone type and takes one of two write
 * paths by SDK level. copy streams the bytes and closes the output it is given.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: copies it into the
 * device's shared sounds folder of that kind, adds it to the media store and makes it the default
 * sound of the kind. It broadcasts RINGTONE_SET, or ERROR when the track can't be copied or set.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra and broadcast action, so senders must build keys as PREFIX plus the
     * suffix, e.g. PREFIX + ".AUDIO_ITEM".
     */
    private static final String PREFIX = AudioService.PACKAGE + ".SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the track AUDIO_ITEM, whose asset lies in AUDIO_FOLDER, as the sound of RINGTONE_TYPE, a
     * RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + ".AUDIO_ITEM");
        // A missing type falls back to TYPE_RINGTONE, and save treats any value other than
        // notification or alarm as a ringtone too.
        int type = intent.getIntExtra(PREFIX + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Read only for asset items, where it names the assets subfolder that holds item.uri.
        String folder = intent.getStringExtra(PREFIX + ".AUDIO_FOLDER");
        String result = PREFIX + ".RINGTONE_SET";
        try {
            // Only IOException and SecurityException become ERROR. Any other runtime exception
            // leaves the handler without a broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException | SecurityException e) {
            result = PREFIX + ".ERROR";
        }
        // The broadcast is limited to this app's package and carries the default category so that
        // implicit receivers match it.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    /**
     * Copies the track into the sounds folder of the type and returns its media-store entry. Before
     * Android 10 the file is written there directly; since then the media store writes it.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // The URI's last path segment names the copied file and the store entry, e.g.
        // "songs/intro.mp3" gives "intro.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type comes from the extension. An unknown or missing extension yields null, and
        // the store then gets audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        // Ringtone values are the default. Notification and alarm switch both the shared folder
        // and the media-store flag column.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(kind, true);
        ContentResolver resolver = getContentResolver();
        Uri entry;
        // The source opens before the try, so a failure to open throws IOException with nothing
        // left to close. Assets resolve under folder, and other items are fetched by URL.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            // From API 29 the store creates the file under RELATIVE_PATH and hands back an output
            // stream, since direct writes to shared storage are restricted there.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null entry skips the copy and falls through to the IOException below, after
                // the source has been closed.
                if (entry != null) {
                    copy(in, resolver.openOutputStream(entry));
                }
            } else {
                // Before API 29 the file is written to the public folder of the kind, and DATA
                // points the new entry at it. An existing file of the same name is overwritten.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored, so a folder that can't be made surfaces as the
                // FileOutputStream's FileNotFoundException, which is reported as ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                entry = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            // The source is closed whether or not the copy or the insert succeeds; copy closes the
            // output itself.
            in.close();
        }
        // On the pre-29 path, a null insert leaves the copied file in place before this throws.
        if (entry == null) {
            throw new IOException("The media store took no " + name);
        }
        return entry;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Reads up to 8192 bytes at a time until read returns -1 at end of stream, writing
            // only the count read.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } finally {
            // copy owns out and closes it even when reading fails, while in stays with the caller.
            out.close();
        }
    }
}
