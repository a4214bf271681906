/*
 * Holds a screen's track list with the current list index and a play order array, and moves
 * through them in sequential or shuffled order under a repeat mode. PlaylistBuilder collects
 * AudioItems from a screen's string arrays, reading .m3u or .pls files from their URLs for
 * playlist entries, and its state tells a caller whether the expansion ran, failed or was
 * cancelled. PlaylistFileStore turns a Playlist into a JSON file in internal storage and back
 * through a builder. The constructor takes over the builder's item list without copying it, so the
 * builder must not add tracks after build.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks, with the current track, the shuffled play order and the repeat mode. A
 * {@link PlaylistBuilder} makes it; a {@link PlaylistFileStore} keeps it in internal storage.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the current track moves: MANUAL is a skip the user asks for, AUTOMATIC follows a finished
     * track.
     */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /**
     * Names the playlist, as "AudioNNNNNN/playlist_…".
     */
    public final String id;
    public final String title;
    /**
     * The asset folder of the asset tracks, which the id names.
     */
    public final String folder;
    public PlaylistSource source;
    public String activityClassName;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    /**
     * The player's state, as a screen last saw it for this playlist.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items;
    /** The list indexes in play order when shuffled. */
    private final int[] order;
    /**
     * -1 until a track is chosen; setCurrentIndex takes any value, so the getters check the range.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.playlistId;
        title = builder.title;
        // folder always equals id, as both come from playlistId.
        folder = builder.playlistId;
        source = builder.source;
        activityClassName = builder.activityClassName;
        playlistMode = builder.playlistMode;
        repeatMode = builder.repeatMode;
        items = builder.items;
        // order starts as 0..n-1, so unshuffled it maps each place to the same list index; only
        // SHUFFLE mode permutes it at construction.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Whether the screen's track types name a playlist to expand, so that the screen's list comes
     * from its playlist manager.
     */
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // The loop runs over the length of the files array, so the types array needs at least as
        // many entries.
        int count = resources.getStringArray(filesResId).length;
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook the screens call before they compare their playlist with the player's; it does nothing.
     */
    public static void trace() {
    }

    public final int size() {
        return items.size();
    }

    /**
     * The track at a list index, or null past the list.
     */
    public final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The list index of the current track, or -1 for none.
     */
    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public final boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The list index of the same track, or -1.
     */
    public final int indexOf(AudioItem item) {
        // Matches by AudioItem.isSameTrack, not by reference; when a track appears twice, the
        // first one wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public final int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null uri match a null uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order, which the shuffle mode follows.
     */
    public final void shuffle() {
        // Fisher–Yates: each place from the end swaps with a random place at or before it, giving
        // every permutation the same chance. With 3 tracks, i runs 2 then 1, drawing j from 0..2
        // then 0..1. Only order changes, so the current index keeps naming the same track.
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swapped = order[i];
            order[i] = order[j];
            order[j] = swapped;
        }
    }

    /**
     * Moves to the next track in play order; past the last one only when all tracks repeat. With
     * no current track it moves to the first.
     */
    public final void moveToNext(TrackAdvance advance) {
        move(1);
    }

    public final void moveToPrevious() {
        move(-1);
    }

    /**
     * Finds the current track's place in play order, steps from there, and maps the new place back
     * to a list index.
     */
    private void move(int step) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
        // With no valid current track the place stays 0 and no step is taken, so both next and
        // previous start at the first place in play order.
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = currentIndex;
            // In shuffle mode this searches order for the current list index; the loop has no
            // break, but each index appears in order just once.
            for (int i = 0; shuffled && i < count; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
            position += step;
        }
        // Stepping off either end stops here, leaving the current index as it was, unless all
        // tracks repeat; ALL_TRACKS wraps, e.g. with 5 tracks place 5 becomes 0 and -1 becomes 4.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = (position + count) % count;
        }
        // Shuffled, the place is turned back into a list index through order: with order {2,0,1}
        // and current index 0 the place is 1, and next gives order[2] = 1.
        currentIndex = shuffled ? order[position] : position;
    }

    /**
     * Whether the other is this playlist, maybe in another copy or state.
     */
    public final boolean isSamePlaylist(Playlist other) {
        // Compares only the ids, and two null ids count as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Whether the other has the same play order, as a shuffled copy of this one does.
     */
    public final boolean hasSameOrder(Playlist other) {
        // Arrays.equals compares the length and each entry, so two unshuffled copies of the same
        // size always match.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Whether the other is this playlist with the same tracks in the same list order, at the same
     * current track: a screen that finds the player's list equal to its own has nothing to carry over.
     */
    public final boolean equalsPlaylist(Object other) {
        // The ids must match first; then every track of this list is compared with the other's
        // track at the same index.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(playlist.getItem(i))) {
                return false;
            }
        }
        // The length check comes after the loop, so an other list longer than this one fails here.
        return items.size() == playlist.size() && currentIndex == playlist.currentIndex;
    }

    /**
     * Makes a playlist: a screen builds its own from its track arrays, a playlist manager expands
     * the playlists these name. The state fields tell the manager how far an expansion went.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String activityClassName;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * addStreams between entries and lines.
         */
        private volatile PlaylistFileStore.FileTaskState state = PlaylistFileStore.FileTaskState.PENDING;

        /**
         * A builder for a screen, which sets the id and reads the tracks with
         * {@link #fromResources}.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * A builder for an expansion of the playlist with this id and title.
         */
        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks of a screen's four arrays, one entry per track.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds the tracks, reading each playlist entry's file and adding its addresses as streams
         * under the entry's title. A playlist that can't be read fails the expansion.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Setting RUNNING here replaces an earlier CANCELLED, so only a cancel that arrives
            // during the loop stops it.
            state = PlaylistFileStore.FileTaskState.RUNNING;
            // The titles, descriptions and types arrays are indexed alongside files and need at
            // least as many entries.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else {
                    try {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        // The first unreadable playlist ends the expansion; the tracks added so
                        // far stay in the list, but build then returns null.
                        state = PlaylistFileStore.FileTaskState.FAILED;
                        return this;
                    }
                }
            }
            // A cancel during the loop leaves CANCELLED in place, and build still makes a playlist
            // from the tracks gathered so far.
            if (state == PlaylistFileStore.FileTaskState.RUNNING) {
                state = PlaylistFileStore.FileTaskState.DONE;
            }
            return this;
        }

        /**
         * Reads an .m3u or .pls playlist: every line that is no comment, section or key gives an
         * address, as does a .pls "FileN=" key; relative ones are taken from the playlist's URL.
         */
        private void addStreams(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            // openStream follows the URL's protocol and blocks, so an http playlist is fetched
            // over the network on the calling thread.
            BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    String entry = line.trim();
                    // A .pls key "File1=a.mp3" yields "a.mp3"; the match ignores case, so "file1="
                    // counts too.
                    if (entry.matches("(?i)file\\d+=.*")) {
                        entry = entry.substring(entry.indexOf('=') + 1).trim();
                    } else if (entry.startsWith("#") || entry.startsWith("[") || entry.matches("\\w+=.*")) {
                        continue;
                    }
                    // Blank lines are dropped; new URL(base, entry) resolves a relative entry such
                    // as "b.mp3" against the playlist's directory and keeps an absolute URL as it
                    // is.
                    if (entry.length() > 0) {
                        items.add(new AudioItem(new URL(base, entry).toString(), title, description,
                                AudioItem.TrackType.STREAM));
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * The playlist, or null when the expansion failed.
         */
        public Playlist build() {
            return state == PlaylistFileStore.FileTaskState.FAILED ? null : new Playlist(this);
        }

        public final void cancel() {
            // Only sets the flag; expand and addStreams notice it at their next entry or line, and
            // a blocked read is not interrupted.
            state = PlaylistFileStore.FileTaskState.CANCELLED;
        }

        public final boolean isCancelled() {
            return state == PlaylistFileStore.FileTaskState.CANCELLED;
        }

        public final boolean isRunning() {
            return state == PlaylistFileStore.FileTaskState.RUNNING;
        }

        public final boolean isPending() {
            return state == PlaylistFileStore.FileTaskState.PENDING;
        }
    }

    /**
     * Reads or writes a playlist as a JSON file in internal storage. The file holds its save time,
     * the playlist's fields, its modes and its tracks. The state may be set to CANCELLED from
     * another thread; a load then ends cancelled.
     */
    public static class PlaylistFileStore {
        public enum FileTaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is visible; load and save set RUNNING at their
         * start, replacing any earlier value.
         */
        public volatile FileTaskState state = FileTaskState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A store to load with.
         */
        public PlaylistFileStore() {
        }

        /**
         * A store to save the playlist with.
         */
        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file.
         * @throws java.io.FileNotFoundException when there is none
         * @throws IOException when it can't be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = FileTaskState.RUNNING;
            try {
                JSONObject json = new JSONObject(readFile(context, filename));
                // id, title and activityClassName may be absent and then come back as null, while
                // source, the two modes, tracks and timestamp are required and getString or
                // getLong throws without them.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below reports as no playlist.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.activityClassName = json.optString("activityClassName", null);
                builder.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                timestamp = json.getLong("timestamp");
                // This builder is never expanded, so its state stays PENDING and build always
                // returns a playlist here.
                playlist = builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                state = FileTaskState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                state = FileTaskState.FAILED;
                throw e;
            }
            // A cancel set from another thread during the load leaves CANCELLED in place instead
            // of DONE, though the playlist is already set.
            if (state == FileTaskState.RUNNING) {
                state = FileTaskState.DONE;
            }
        }

        /**
         * Writes the playlist to the file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileTaskState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Tracks are written in list order; the shuffled order, the current index and the
                // player state are not saved, so a loaded playlist gets a fresh shuffle and no
                // current track.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name()));
                }
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value removes the key, so a null id, title or
                // activityClassName is left out and loads back as null through optString.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("source", playlist.source.name()).put("activityClassName", playlist.activityClassName)
                        .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", timestamp).put("tracks", tracks);
                writeFile(context, filename, json.toString());
            } catch (JSONException e) {
                state = FileTaskState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileTaskState.FAILED;
                throw e;
            }
            // Unlike load, save sets DONE whatever the state was, so a cancel during the save is
            // overwritten.
            state = FileTaskState.DONE;
        }

        /**
         * The text of a file in internal storage, read as UTF-8.
         * @throws java.io.FileNotFoundException when there is none
         */
        static String readFile(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException when the file is missing, and load's
            // IOException catch passes it on unchanged after marking FAILED.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    bytes.write(buffer, 0, read);
                }
                // The bytes are collected whole before decoding, so a multi-byte character split
                // across two buffers still decodes correctly.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * Writes the text as UTF-8 to a file in internal storage, in place of what it held.
         */
        static void writeFile(Context context, String filename, String text) throws IOException {
            // MODE_PRIVATE truncates an existing file, so the old content is replaced, not
            // appended to.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /**
         * The playlist loaded, or null before a load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public final boolean isCancelled() {
            return state == FileTaskState.CANCELLED;
        }

        public final boolean hasFailed() {
            return state == FileTaskState.FAILED;
        }

        public final boolean isRunning() {
            return state == FileTaskState.RUNNING;
        }

        public final boolean isPending() {
            return state == FileTaskState.PENDING;
        }
    }
}
