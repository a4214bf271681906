/*
 * Shows the screen's playlist in a RecyclerView and plays it through a bound AudioService. A
 * tapped row becomes the playlist's current index, and play() hands the playlist and that index to
 * the player. Player state arrives through the service connection and broadcasts, and both are
 * ignored unless the service holds a playlist the same as this one. updatePlayerBar reposts itself
 * each second while playing. The bind and both receivers live only between onStart and onStop, and
 * onStop clears audioService, so every path checks it for null.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist screens Audio303898, Audio303941, Audio303967 and Audio303977: the list of the
 * screen's tracks, the player bar that plays them through AudioService, and a track's info, which
 * the screen's own helpers AudioNNNNNN_MetadataListener and the like fill: dialog 3 while it is
 * fetched, dialog 2 with what was found. A screen whose tracks name a playlist to expand gets its
 * list from its playlist manager. Each screen gives its resources, its manager's playlist, its
 * helpers and the fields they fill.
 */
abstract class PlaylistScreen extends AndromoActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * Prefix of every extra key sent to the manager, such as FILENAME and FILES_RES_ID.
     */
    private static final String MANAGER_EXTRA = AudioService.PACKAGE + ".PlaylistManager.extra.";
    /** The context menu group of the track info entry. */
    private static final int TRACK_INFO = 6;
    /** Dialog 2's sections below the title: the heading, line and text of each. */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * Resource ids the subclass passes in: the toolbar title string and the four arrays from which
     * the playlist is built or expanded.
     */
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    private final int rowLayoutId;
    /**
     * Decided once in onCreate. It selects whether the playlist comes from the manager and whether
     * managerReceiver is registered.
     */
    private boolean expandable;
    /**
     * Set in onStop when no playlist has arrived yet. Manager broadcasts sent while stopped are
     * missed because the receiver is unregistered, so the next onStart sends LOAD again.
     */
    private boolean reloadPlaylist;
    /**
     * Null until showPlaylist runs, which for an expandable screen waits on the manager.
     */
    private Playlist playlist;
    private AudioService audioService;
    private RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * The fetch under way, kept so that cancelling dialog 3 or destroying the screen can cancel
     * it.
     */
    private MetadataTask<?> metadataTask;

    /**
     * Posted on seekBar. updatePlayerBar removes it before reposting, and onStop removes it too.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            updatePlayerBar();
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            // A player still on this playlist keeps its copy, with the track it is at.
            if (isPlayingThisPlaylist()) {
                showPlaylist(audioService.getPlaylist());
            }
            // Also runs when another playlist plays, so that the play button shows and pause
            // hides.
            updatePlayerBar();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist leave this screen's bar and marked row as they
            // are.
            if (isPlayingThisPlaylist()) {
                updatePlayerBar();
                // Every row is redrawn because the current track may have moved and selection is
                // set only in bind.
                recyclerView.getAdapter().notifyDataSetChanged();
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    // The error replaces the now-playing title that updatePlayerBar set just
                    // above.
                    trackTitleView.setText(error);
                }
            }
        }
    };

    /**
     * Hears the manager: a playlist it loaded or expanded is shown; with none saved, or one too old,
     * the tracks are expanded anew.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only three actions are registered, so anything not ending in PLAYLIST_NOT_LOADED is
            // LOADED or EXPANDED, and both show the manager's playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    PlaylistScreen(int titleId, int filesId, int titlesId, int descriptionsId, int typesId, int rowLayoutId) {
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
        this.rowLayoutId = rowLayoutId;
    }

    /** The screen's MetadataListener, which hears a live stream's station status. */
    abstract StreamMetadataTask.Listener getStreamListener(AudioItem item);

    /** The screen's TrackInfoLoadedListener, which shows the tags read from a track. */
    abstract TrackInfoListener getTrackInfoListener(AudioItem item);

    /** The screen's ShowTrackInfoRunnable, which shows the track's own title and texts. */
    abstract Runnable getNoTrackInfoRunnable(AudioItem item);

    /** The screen's TrackInfoErrorRunnable, which tells that the track info can't be read. */
    abstract Runnable getTrackInfoErrorRunnable();

    /** The stream whose status page failed last, as the MetadataListener keeps it. */
    abstract String getLastBadStream();

    /** The texts of dialog 2 as the helpers left them: the title, then one a section. */
    abstract String[] getTrackInfoTexts();

    /** Sets the texts of dialog 2, in the order getTrackInfoTexts gives them. */
    abstract void setTrackInfoTexts(String[] texts);

    /**
     * The manager's playlist, which expandPlaylist sets to an empty one before EXPAND and
     * managerReceiver shows when the manager reports.
     */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The headings of dialog 2's sections; a screen whose helpers fill them otherwise names its own. */
    int[] getTrackInfoHeadings() {
        // The order matches SECTIONS and texts[1] through texts[5].
        return new int[] {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_shoutcast, R.string.track_info_description};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the texts saved by onSaveInstanceState before any view exists. A managed
            // dialog 2 restored with the screen then shows the same track once onPrepareDialog
            // runs.
            setTrackInfoTexts(savedInstanceState.getStringArray("TrackInfoTexts"));
        }
        setToolbarTitle(titleId);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        // The buttons and views below exist only after the stub is inflated.
        controls.inflate();
        for (int button : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(button).setOnClickListener(this);
        }
        // These screens play their tracks in order, with no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Decided from the screen's types and files arrays.
        expandable = Playlist.hasExpandableTracks(this, typesId, filesId);
        if (expandable) {
            // The manager loads the playlist it saved within a day, else says it has none.
            startService(getManagerIntent("LOAD"));
        } else {
            // With tracks taken straight from the arrays, no manager is involved.
            showPlaylist(buildPlaylist(true));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putStringArray("TrackInfoTexts", getTrackInfoTexts());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.ActivityHelper().isThemeEnabled(this, "material");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running, and playerConnection then
        // sets audioService.
        bindService(new Intent(this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
        IntentFilter player = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        player.addAction(AudioService.BROADCAST_ERROR);
        player.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playerReceiver, player);
        if (expandable) {
            // Broadcast names share the prefix used for the manager's actions, e.g. the prefix
            // followed by broadcast.PLAYLIST_LOADED.
            String broadcast = getManagerPrefix() + "broadcast.";
            IntentFilter manager = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            manager.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            manager.addAction(broadcast + "PLAYLIST_EXPANDED");
            manager.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(managerReceiver, manager);
            if (reloadPlaylist) {
                reloadPlaylist = false;
                startService(getManagerIntent("LOAD"));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(playerConnection);
        // Cleared at once because onServiceDisconnected is not called for an unbind, so nothing
        // uses the player while stopped.
        audioService = null;
        unregisterReceiver(playerReceiver);
        if (expandable) {
            unregisterReceiver(managerReceiver);
            // True only when no playlist was shown before the screen stopped.
            reloadPlaylist = playlist == null;
        }
        // Stops the per-second refresh while stopped. onServiceConnected starts it again on the
        // next bind.
        seekBar.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            // A fetch still running when the screen is destroyed is cancelled.
            metadataTask.cancel(true);
        }
    }

    /**
     * A playlist of this screen, "AudioNNNNNN/playlist_786870_592877_NNNNNN", with the tracks of its
     * arrays, or with none, for the manager to expand.
     */
    private Playlist buildPlaylist(boolean withTracks) {
        String name = getClass().getSimpleName();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // For class Audio303898 the id is Audio303898/playlist_786870_592877_303898: the simple
        // name, then its part after "Audio".
        builder.playlistId = name + "/playlist_786870_592877_" + name.substring("Audio".length());
        builder.activityClassName = getClass().getName();
        if (withTracks) {
            // Without tracks, the playlist carries only the id and activity class name.
            builder.fromResources(this, filesId, titlesId, descriptionsId, typesId);
        }
        return builder.build();
    }

    /**
     * What the screen's manager, AudioNNNNNN_PlaylistManager, names its actions and broadcasts with.
     */
    private String getManagerPrefix() {
        // For Audio303898 this gives the package prefix followed by .Audio303898.PlaylistManager.,
        // to which action.LOAD or broadcast.PLAYLIST_EXPANDED is appended.
        return AudioService.PACKAGE + "." + getClass().getSimpleName() + ".PlaylistManager.";
    }

    /**
     * An action for the screen's manager, on the playlist file it keeps for the screen.
     */
    private Intent getManagerIntent(String action) {
        // An explicit component: the subclass name followed by _PlaylistManager. The file, e.g.
        // Audio303898_playlist.json, is named after the screen so each screen keeps its own.
        return new Intent(getManagerPrefix() + "action." + action)
                .setClassName(this, getClass().getName() + "_PlaylistManager")
                .putExtra(MANAGER_EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
    }

    /**
     * Has the manager expand the screen's tracks into an empty playlist of the screen, and save it.
     */
    private void expandPlaylist() {
        // The manager's playlist is set to an empty one of this screen before EXPAND is sent.
        // PLAYLIST_EXPANDED then shows getManagerPlaylist.
        setManagerPlaylist(buildPlaylist(false));
        startService(getManagerIntent("EXPAND").putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesId)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesId)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesId)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        // A new adapter each time, so every row is rebuilt against the new playlist.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutId));
    }

    private boolean isPlayingThisPlaylist() {
        // The service's playlist need not be the same object: the match is whatever isSamePlaylist
        // decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startPlayer(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * Hands the player this playlist and plays its current track, or its first with none.
     */
    private void play() {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            // The track starts from its beginning.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Plays the playlist's current index, which onTrackSelected or next and previous set.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        }
    }

    /**
     * Shows what the player plays when it plays this playlist: the track's title and times, the
     * pause button while it plays and the play button otherwise. While it plays, the times move
     * on each second.
     */
    private void updatePlayerBar() {
        boolean thisPlaylist = isPlayingThisPlaylist();
        // Play and pause reflect the player only while it holds this playlist; otherwise play
        // shows.
        boolean playing = thisPlaylist && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (thisPlaylist) {
            // -1 stands for no time: none is ready, or a live stream has no end.
            int position = Math.max(0, audioService.getCurrentPosition());
            int duration = Math.max(0, audioService.getDuration());
            trackTitleView.setText(audioService.getNowPlayingText());
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            currentTimeView.setText(TimeFormat.format(position));
            totalTimeView.setText(TimeFormat.format(duration));
        }
        // Removing before posting keeps a single chain of updates, though the method runs from
        // broadcasts, the connection and the updater itself.
        seekBar.removeCallbacks(progressUpdater);
        if (playing) {
            seekBar.postDelayed(progressUpdater, 1000L);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // A row exists only when a playlist is shown, so playlist is not null here.
        playlist.setCurrentIndex(position);
        play();
    }

    /**
     * Play and pause go to the player. Next and previous too when it plays this playlist; else
     * they move this list's current track alone.
     */
    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            play();
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startPlayer(audioService.getPauseAction());
            }
        } else if (isPlayingThisPlaylist()) {
            // While the player holds this playlist, it moves the track and its broadcast redraws
            // the screen.
            startPlayer(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
        } else if (playlist != null) {
            if (id == R.id.next) {
                // Here the playlist only moves its current index. Play then starts from there.
                playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
            } else {
                playlist.moveToPrevious();
            }
            // Redraws the rows so that the new current track is marked.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // fromUser keeps the setProgress calls in updatePlayerBar from seeking the player.
        if (fromUser && isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The stop item is added before the superclass adds the rest of the menu.
        menu.add(Menu.NONE, R.id.stop, Menu.NONE, R.string.audio_options_menu_stop);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a bound player, stop falls through to the superclass.
        if (item.getItemId() == R.id.stop && audioService != null) {
            startPlayer(audioService.getStopAction());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The item id carries the row position, and the group marks it as this screen's.
        // onContextItemSelected reads both back.
        menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups belong to the superclass.
        if (item.getGroupId() != TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // Dialog 3 shows before the fetch starts, since a known bad stream's info is shown at once
        // inside fetchTrackInfo.
        showDialog(3);
        fetchTrackInfo(playlist.getItem(item.getItemId()));
        return true;
    }

    /**
     * Fetches what there is to know of a track while dialog 3 shows: a live stream's station
     * status, unless its status page failed last time, which leaves nothing to fetch; or the tags of
     * an asset or a remote file.
     */
    private void fetchTrackInfo(AudioItem item) {
        if (item.trackType.isLiveStream()) {
            if (item.uri.equals(getLastBadStream())) {
                // No network call is made: the stream's own texts are shown straight away.
                getNoTrackInfoRunnable(item).run();
            } else {
                metadataTask = new StreamMetadataTask(getStreamListener(item));
                metadataTask.execute(item.uri);
            }
            return;
        }
        final TrackInfoListener helper = getTrackInfoListener(item);
        // Tags read are passed to the screen's helper, while a failed read goes to the error
        // runnable instead.
        TrackInfoListener tags = new TrackInfoListener() {
            @Override
            public final void onTrackInfo(TrackInfo info) {
                helper.onTrackInfo(info);
            }

            @Override
            public final void onTrackInfoFailed() {
                getTrackInfoErrorRunnable().run();
            }
        };
        if (!item.isAsset()) {
            // Anything not an asset is fetched by its uri.
            metadataTask = new CacheMetadataTask(tags);
            metadataTask.execute(item.uri);
            return;
        }
        try {
            // An asset's uri is its path in the playlist's folder.
            AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
            metadataTask = new AssetMetadataTask(tags);
            metadataTask.execute(asset);
        } catch (IOException e) {
            // An asset that can't be opened is reported like a failed read.
            getTrackInfoErrorRunnable().run();
        }
    }

    /**
     * Shows dialog 2 for a live stream: its own texts, through the ShowTrackInfoRunnable, then the song and
     * the status lines when its station's server sent them.
     */
    final void showTrackInfo(AudioItem item, StreamInfo info) {
        // The stream's own texts come first, and with no status they are all that shows.
        getNoTrackInfoRunnable(item).run();
        // This is a reference comparison: only the very instance StreamInfo.empty() returns counts
        // as no info.
        if (info != StreamInfo.empty()) {
            String song = info.getSongTitle();
            String[] status = {
                    getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline),
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners),
                    getString(R.string.metadata_peak_listeners, info.peakListeners),
                    getString(R.string.metadata_max_listeners, info.maxListeners),
                    getString(R.string.metadata_bitrate, info.bitrate)};
            // The song goes into the title, the status into the station section, the fourth.
            String[] texts = getTrackInfoTexts();
            // For title Radio X and song A - B the title becomes Radio X, a blank line, then A -
            // B. An empty song leaves the title alone.
            texts[0] = song.length() > 0 ? item.title + "\n\n" + song : item.title;
            // texts[4] is the fourth section, the shoutcast one, with one status line each for
            // online or offline, listeners, peak, maximum and bitrate.
            texts[4] = TextUtils.join("\n", status);
            setTrackInfoTexts(texts);
            // Refreshes dialog 2's view if it has been made.
            updateTrackInfoViews();
        }
    }

    /**
     * The fetch is over: a later cancel of dialog 3 has nothing left to stop.
     */
    final void clearTrackInfoTask() {
        metadataTask = null;
    }

    /**
     * Makes dialog 2's view, once.
     */
    final void initTrackInfoDialog() {
        if (trackInfoView == null) {
            // Inflated without a root because the dialog takes it as its view. It is kept so that
            // later updates reach the dialog showing it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
    }

    /**
     * Shows the screen's track info texts in dialog 2's view, once made: the title, or
     * track_has_no_title, and each section with its heading and line only when it has a text.
     */
    final void updateTrackInfoViews() {
        if (trackInfoView == null) {
            // Before dialog 2 is first made there is nothing to update, and onPrepareDialog fills
            // it when shown.
            return;
        }
        String[] texts = getTrackInfoTexts();
        int[] headings = getTrackInfoHeadings();
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(texts[0]) ? getString(R.string.track_has_no_title) : texts[0]);
        for (int i = 0; i < SECTIONS.length; i++) {
            // texts[i + 1] pairs with SECTIONS[i] and headings[i], so texts must hold at least six
            // entries.
            String text = texts[i + 1];
            for (int part : SECTIONS[i]) {
                // An empty text hides the section's heading, line and text together.
                trackInfoView.findViewById(part).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
            ((TextView) trackInfoView.findViewById(SECTIONS[i][0])).setText(headings[i]);
            ((TextView) trackInfoView.findViewById(SECTIONS[i][2])).setText(text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            initTrackInfoDialog();
            // Dialog 2 is a managed dialog, so the same view is reused each time it shows.
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch; the next track info makes a new dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        clearTrackInfoTask();
                    }
                    // Removing dialog 3 makes the next showDialog(3) build a fresh dialog with its
                    // own cancel listener.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs each time dialog 2 shows, so it always has the latest texts.
            updateTrackInfoViews();
        }
    }
}
