/*
 * Background playback service built on one MediaPlayer at a time. Screens bind for the
 * ServiceBinder, set the Playlist and send action intents, which onStartCommand maps to play,
 * pause, stop, skip and the auto-pause pair. load replaces the player and prepares it
 * asynchronously. onPrepared, onCompletion and onError then drive the state through setState,
 * which keeps the foreground notification in step and broadcasts each change within the app's
 * package.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a screen's playlist. The screens bind it, hand it their playlist and start it with the
 * actions its getters name; it broadcasts each change of its state, track, position and
 * now-playing text, and while a track is loaded it shows a notification that opens the playlist's
 * screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared for position, duration and seeking.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The app's package, which begins the names of the actions, broadcasts and extras of its
     * services and screens.
     */
    static final String PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1";
    /**
     * Callers get these action names through getPlayAction and the like.
     */
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_PAUSE_IF_PLAYING = PACKAGE + ".audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PACKAGE + ".audio.action.PLAY_IF_PAUSED";
    /**
     * Extras read by onStartCommand; a missing track index arrives as -1.
     */
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_AUDIO_ITEM = PACKAGE + ".extra.AUDIO_ITEM";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    /**
     * A fixed id, so each startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Where, in milliseconds, the next track that is loaded starts; it is used once. The screens
     * set it to 0 when they hand over a playlist or ask for a track.
     */
    public int startPosition;

    /**
     * The list the actions play from; after setPlaylist it can differ from currentPlaylist until
     * another track loads.
     */
    private Playlist playlist;
    /**
     * Replaced by each load and set to null by release.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * The playlist the loaded track came from.
     */
    private Playlist currentPlaylist;
    private String nowPlayingText = "";
    /**
     * Taken from the PLAY intent and echoed in every state broadcast; the service itself never
     * interprets it.
     */
    private int playerType;
    /**
     * Set when PAUSE_IF_PLAYING paused the music, so that PLAY_IF_PAUSED may resume it.
     */
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Carries out one action. A service left stopped stops itself; while bound it lives on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only reaches the stopped check.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Keeps the previous player type when the extra is missing.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            skip(ACTION_NEXT.equals(action));
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // Recorded before pausing, so only music that was actually playing may be resumed
            // later.
            autoPlay = isPlaying();
            pause();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only if PAUSE_IF_PLAYING paused playback, the player is still paused, and
            // the intent names the track still loaded; autoPlay is cleared either way, so one
            // pause allows at most one resume.
            if (autoPlay && isPaused() && item != null && item.isSameTrack(currentItem)) {
                resume();
            }
            autoPlay = false;
        }
        // Checked after every action, known or not, so a start that leaves nothing playing ends
        // the started state at once.
        if (isStopped()) {
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer; no state broadcast is sent here.
        release();
        super.onDestroy();
    }

    /**
     * Plays the track at the list index, or the current one when the index is none; with no current
     * track, the first in play order. The track already loaded from this playlist resumes instead of
     * starting again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A valid index selects that track; otherwise the current index is kept if valid, and if
        // not, moveToNext picks the first track in play order.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        // Loads when stopped, when the chosen track differs from the loaded one, or when the same
        // track belongs to another playlist; otherwise a paused track resumes and a playing or
        // preparing one is left alone.
        if (item != null && (isStopped() || !item.isSameTrack(currentItem)
                || !playlist.isSamePlaylist(currentPlaylist))) {
            load(item);
        } else if (isPaused()) {
            resume();
        }
    }

    /**
     * Moves to the next or the previous track and plays it; at an end of the list it stays, unless
     * all tracks repeat.
     */
    private void skip(boolean next) {
        if (playlist == null) {
            return;
        }
        // If the move leaves the index unchanged, as at an end of the list, nothing reloads and
        // the current track is not restarted.
        int index = playlist.getCurrentIndex();
        if (next) {
            playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        } else {
            playlist.moveToPrevious();
        }
        if (playlist.getCurrentIndex() != index) {
            load(playlist.getCurrentItem());
        }
    }

    private void load(AudioItem item) {
        // Releasing first keeps at most one MediaPlayer; the old track stops at once without a
        // Stopped broadcast.
        release();
        currentItem = item;
        // Recorded so play can tell the loaded track from the same track in another playlist.
        currentPlaylist = playlist;
        // The title becomes the notification title and the name used in the error message.
        nowPlayingText = item.title;
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText));
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the playlist's folder among the app's assets; the
                // descriptor's offset and length locate the track inside the package.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
            // Preparing is set only after prepareAsync, so an IOException from setDataSource goes
            // straight to fail without a Preparing broadcast.
            setState(PlayerState.Preparing);
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a startPosition of 30000 seeks 30 seconds in before starting; it is then zeroed
        // so the next track starts at its beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track plays again when it repeats; else the next one plays, and past the last one
     * the first when all tracks repeat, or the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 stands for no playlist and always leads to stop.
        int index = playlist == null ? -1 : playlist.getCurrentIndex();
        // ONE_TRACK keeps the index, so the same track reloads.
        if (index != -1 && playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC);
        }
        // Reloads when the index moved or any repeat mode is on; with repeat OFF on the last track
        // the index stays and the player stops.
        if (index != -1 && (playlist.getCurrentIndex() != index || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail();
        return true;
    }

    /**
     * Stops, then reports that the track can't be played; the screens show the message as the title.
     */
    private void fail() {
        // stop comes first, so the Stopped broadcast goes out before the error broadcast.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void pause() {
        // Pausing while preparing or stopped does nothing, so a track still being prepared starts
        // once ready.
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // Reached from STOP, from onCompletion at the end of the list and from fail.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (isStopped()) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Every non-stopped state reposts the one notification, so its icon and title follow
            // pauses and track changes.
            startForeground(NOTIFICATION_ID, notification());
        }
        // Carries the state name, the current item and the player type; the item is null if stop
        // runs before any track was loaded.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PACKAGE + ".extra.STATE", state.name())
                .putExtra(PACKAGE + ".extra.CURRENT_ITEM", currentItem).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app; receivers' filters must list CATEGORY_DEFAULT to
        // match.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    /**
     * The notification of the track loaded; it opens the screen whose playlist plays.
     */
    private Notification notification() {
        // API 26 and up need a channel before posting; creating one that exists again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPaused() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText);
        // Without an activity class name the notification shows no text and opens nothing when
        // tapped.
        if (playlist != null && playlist.activityClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent's extras; FLAG_IMMUTABLE
            // stops the receiver from altering the intent.
            builder.setContentText(playlist.title).setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public final PlayerState getPlayerState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public final boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public final boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether a track is loaded and ready: playing or paused.
     */
    public final boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /**
     * Whether the track loaded is a live stream.
     */
    public final boolean isStreaming() {
        // currentItem is set whenever the state is not Stopped, since only load leaves Stopped.
        return !isStopped() && currentItem.trackType.isLiveStream();
    }

    /**
     * The position in the track, in milliseconds, or -1 while none is ready.
     */
    public final int getCurrentPosition() {
        // The position is read only while Playing or Paused, so a player still preparing is never
        // asked for it.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 while none is ready (and for a live stream).
     */
    public final int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public final void seekTo(int position) {
        if (isPrepared()) {
            // Only a prepared player seeks; the broadcast reports the requested position.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
        }
    }

    /**
     * The track last loaded, or null before the first.
     */
    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track last loaded.
     */
    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist the actions play from; a track loaded plays on until another is asked for.
     */
    public final void setPlaylist(Playlist playlist) {
        // currentPlaylist keeps the old list, so playing the same track from the new list reloads
        // it.
        this.playlist = playlist;
    }

    public final Playlist.PlaylistMode getPlaylistMode() {
        // Defaults apply when no playlist is set.
        return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
    }

    public final Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored with no playlist; the mode is stored on the Playlist object, so every holder of
        // that instance sees it.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Whether the music that PAUSE_IF_PLAYING paused is to resume on PLAY_IF_PAUSED; a screen turns
     * it off when it takes over, so that its own choice stands.
     */
    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
