/*
 * doInBackground fetches and parses the page, leaving the stream URL and any error code in fields
 * that onPostExecute and onCancelled read afterwards. A null result means failure, which
 * onPostExecute reports as onError and then as onStreamInfo with the empty status. parse isolates
 * the page body and turns its comma-separated fields into a StreamInfo.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's station status from the SHOUTcast server that sends it: the page 7.html
 * on the stream's host and port, whose body is the line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Executed with the stream's URL.
 */
public class StreamMetadataTask extends MetadataTask<StreamInfo> {
    /**
     * The server answered, but not with a status line.
     */
    public static final int RESULT_UNREADABLE_PAGE = -1;
    /**
     * The task was cancelled.
     */
    public static final int RESULT_CANCELED = -2;
    /**
     * The server could not be reached.
     */
    public static final int RESULT_NO_CONNECTION = -3;

    /**
     * DOTALL lets the body span several lines, and the greedy group runs to the last </body>.
     * Case-insensitivity lets <BODY> match too.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Hears the result on the main thread.
     */
    public interface Listener {
        /**
         * The station's status, or StreamInfo.empty() right after onError.
         */
        void onStreamInfo(StreamInfo info);

        /**
         * Why there is no status: html is the stream URL whose status page failed, code one of
         * RESULT_UNREADABLE_PAGE, RESULT_NO_CONNECTION and RESULT_CANCELED. A cancelled task
         * reports nothing else.
         */
        void onError(String html, int code);
    }

    private final Listener listener;
    /**
     * Set by doInBackground and read by the callbacks, so each task instance serves one URL.
     */
    private String streamUrl;
    /**
     * Written only on the failure paths before doInBackground returns null, and read only when the
     * result is null.
     */
    private int error;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final StreamInfo doInBackground(Object... params) {
        // params[0] must be the URL as a String; a missing argument or one of another type throws.
        streamUrl = (String) params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // The server sends the page to browsers; to any other client it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 counts as an unreadable page, not as a lost
                // connection.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The \A delimiter makes next() return the whole stream as one token, and an
                    // empty body leaves hasNext false.
                    Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    StreamInfo info = page.hasNext() ? parse(page.next()) : null;
                    if (info != null) {
                        return info;
                    }
                }
                error = RESULT_UNREADABLE_PAGE;
            } finally {
                // disconnect runs on every path, including after the return and when reading
                // throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers failures at any stage, including a refused connection and read errors after a
            // 200 answer.
            error = RESULT_NO_CONNECTION;
        }
        return null;
    }

    /**
     * The status on a 7.html page, or null when the page holds no status line.
     */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim allows spaces around the numbers. A field that is not an integer, or is out
                // of int range, rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as sent, untrimmed, so it may carry surrounding whitespace.
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }

    @Override
    protected final void onPostExecute(StreamInfo info) {
        // null always means failure here, since doInBackground returns only parsed statuses
        // otherwise; error then holds the reason.
        if (info == null) {
            listener.onError(streamUrl, error);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    @Override
    protected final void onCancelled() {
        // Reports RESULT_CANCELED directly instead of reading error.
        listener.onError(streamUrl, RESULT_CANCELED);
    }
}
