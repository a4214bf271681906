/*
 * Runs download requests one at a time on the IntentService worker thread, while onStartCommand,
 * on the main thread, records a cancelled URI the moment the cancel arrives. onHandleIntent clears
 * that field, announces DOWNLOADING, has download copy the response into the part file, renames
 * the part file onto the target and sends one closing broadcast. download checks the field between
 * buffers, which is how a cancel reaches a transfer already running.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import static com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioService.PACKAGE;

/**
 * Downloads a file for AudioCacheService, one request at a time: FROM_URI to TO_PATH, by way of a
 * part file beside it. It broadcasts DOWNLOADING when it takes a request up, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUTOPLAY. The action
 * CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Ends the name of the part file, the file that a download is written to until it is whole.
     */
    static final String PART_SUFFIX = ".part";

    private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = PACKAGE + ".FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";

    /**
     * The URI whose download is to stop. It is set as the cancel arrives, not in its turn behind
     * the download.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only one URI is held: a later cancel replaces an earlier one.
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its part as it arrived.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // AudioCacheService cancels only a download that has begun: one cancelled before is over.
        cancelledUri = null;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // The closing broadcast is built up front as DOWNLOADED and only its action changes on
        // cancel or error, so every outcome carries the same extras.
        Intent result = new Intent(BROADCAST + "DOWNLOADED");
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // A relabeled copy, so the start notice carries FROM_URI, TO_PATH and AUTOPLAY as well.
        broadcast(new Intent(result).setAction(BROADCAST + "DOWNLOADING"));

        File file = new File(toPath);
        File part = new File(toPath + PART_SUFFIX);
        // Without OVERWRITE a file already in place is kept.
        if (intent.getBooleanExtra(PACKAGE + ".extra.OVERWRITE", false) || !file.exists()) {
            try {
                if (!download(intent, fromUri, part)) {
                    result.setAction(BROADCAST + "CANCELLED");
                } else if (!part.renameTo(file)) {
                    throw new IOException("Unable to move the download to " + toPath);
                }
            } catch (IOException e) {
                result.setAction(BROADCAST + "ERROR");
                result.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", e.getMessage());
            }
            // After a rename no part file is left; after a cancel or error this removes the
            // partial data.
            part.delete();
        }
        // When the target exists and OVERWRITE is unset, nothing is fetched and this still reports
        // DOWNLOADED.
        broadcast(result);
    }

    /**
     * Writes the download to the part file; false when it was cancelled.
     * @throws IOException when the server refuses it, sends a refused MIME type, or the transfer
     * breaks
     */
    private boolean download(Intent intent, String fromUri, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setRequestProperty("Accept", intent.getStringExtra(PACKAGE + ".extra.ACCEPT_HEADER"));
        try {
            // getResponseCode sends the request; any status other than 200, even another 2xx, ends
            // in ERROR with the code and reason in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type lowercased first, e.g. "Text/HTML;
            // charset=utf-8" is checked as "text/html"; with no type or no list the download goes
            // on.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(fromUri + " is " + type);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    // Checked once per buffer, between a read and its write, so a cancel takes
                    // hold once the current read returns; the finally blocks still close the file
                    // and disconnect.
                    if (fromUri.equals(cancelledUri)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(Intent intent) {
        // Every category on a broadcast must be listed in a receiver's filter, so receivers have
        // to declare CATEGORY_DEFAULT to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
