/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar, and drives a bound AudioService by sending it intents that carry action strings and a
 * track index. The playlist is built straight from resource arrays, or, when its tracks are
 * expandable, it is loaded, expanded and saved by Audio303942_PlaylistManager, which hands the
 * list back through a static slot and a broadcast. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and applied to both the local playlist and the service's playlist. Each
 * row's context menu can set the track as a ringtone, notification or alarm sound through
 * SetRingtoneService after permission steps, share it, manage cached downloads, or open an info
 * dialog that async metadata tasks fill in. The service binding and the broadcast receivers are
 * set up in onStart and released in onStop.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.PlaylistMode;
import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio303942 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Background pass over the shown playlist that brings the cache service's per-URI entries in
	 * line with connectivity, the disk and the player, and reports whether any entry changed. Its
	 * activity field is dereferenced in doInBackground without a check, so it has to be set before
	 * execute; onStop cancels the task held in cacheSyncTask.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio303942 activity;

		/**
		 * Runs on a worker thread and returns a Boolean that is true when any setItemFlag or
		 * setItemStatus call was made; with no playlist or no cache service it returns false at
		 * once. The playlist is only read; just the cache entries change.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean restartForRepeat;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags are read once per pass: connectedToWifi decides whether a downloaded
				// entry may keep its flag, and autoDownloadOnWifiOnly decides whether queued
				// entries start downloading.
				boolean connectedToWifi = ConnectivityUtils.isCachingAllowed();
				boolean autoDownloadOnWifiOnly = ConnectivityUtils.isQueueingAllowed();

				if (activity.audioService != null) {
					// usePlaylist is true only when the service holds this activity's playlist;
					// otherwise currentItem is AudioItem.empty(), and the block further down that
					// mirrors the player's state is skipped because it also needs usePlaylist.
					boolean usePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = usePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numberOfItems = activity.playlist.size();
					restartForRepeat = false;
					// isCancelled is checked on each iteration so cancel(true) from onStop ends a
					// long pass early instead of letting it finish.
					for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(fromUri)) {
								CacheItem comparison = activity.cacheService.getItem(fromUri);
								// The downloaded flag is cleared when caching is not allowed or
								// the file is gone from disk. Example: downloaded is true and the
								// file exists; with connectedToWifi false the flag is cleared
								// anyway, with it true the flag stays.
								if (comparison.downloaded && !(connectedToWifi && activity.isCached(fromUri))) {
									activity.cacheService.setItemFlag(fromUri, false);
									restartForRepeat = true;
								}
								CacheItem.CacheState state = comparison.state;
								// The queued branch is tested first, so with
								// autoDownloadOnWifiOnly set a QUEUED entry never reaches the
								// STOPPED reset. Downloads start only for remote, non-live items
								// and use the same arguments as the cache-only context action.
								if (autoDownloadOnWifiOnly && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!usePlaylist || !currentTrack)) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									restartForRepeat = true;
								}
							}
							// This runs whether or not the cache already knew the URI. The current
							// track's status follows the service: STREAMING while streaming,
							// PLAYING while playing otherwise, PAUSED while paused; a stopped
							// player leaves the entry as it is.
							if (usePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										restartForRepeat = true;
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										restartForRepeat = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									restartForRepeat = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded-flag check runs; no status is
					// touched.
					int playlistSize = activity.playlist.size();
					restartForRepeat = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.contains(fromUri)
									&& activity.cacheService.getItem(fromUri).downloaded
									&& !(connectedToWifi && activity.isCached(fromUri))) {
								activity.cacheService.setItemFlag(fromUri, false);
								restartForRepeat = true;
							}
						}
					}
				}
			} else {
				restartForRepeat = false;
			}
			// Boxed into the Object result type so onPostExecute can cast it back.
			return new Boolean(restartForRepeat);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the cast relies on doInBackground returning a Boolean. The rows
		 * are redrawn only when the pass was not cancelled, something changed and a RecyclerView
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean doRefresh = (Boolean) result;
			if (!isCancelled() && doRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text: the title, then the non-empty artist, album and year joined by commas
	 * inside parentheses, then for remote items a space and the URI, all passed into the
	 * listening_to string. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
	 * With no title the URI alone is used, or an empty argument when the URI is empty too; a null
	 * item also yields listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText;
		if (audioItem != null) {
			String titleText = audioItem.title;
			if (titleText != null && titleText.length() > 0) {
				nowPlayingText = titleText;
				String artistText = audioItem.artist;
				String albumText = audioItem.album;
				String yearText = audioItem.year;
				boolean haveArtist = artistText != null && artistText.length() > 0;
				boolean haveAlbum = albumText != null && albumText.length() > 0;
				boolean haveYear = yearText != null && yearText.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String text = titleText + " (";
					if (haveArtist) {
						text = text + artistText;
						if (haveAlbum) {
							text = text + ", " + albumText;
						}
						if (haveYear) {
							text = text + ", " + yearText;
						}
					} else if (haveAlbum) {
						text = text + albumText;
						if (haveYear) {
							text = text + ", " + yearText;
						}
					} else if (haveYear) {
						text = text + yearText;
					}
					nowPlayingText = text + ")";
				}
				// Only titled items get the URI appended; untitled ones already use the URI as
				// their whole text.
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			} else {
				String fromUri = audioItem.uri;
				if (fromUri != null && fromUri.length() > 0) {
					nowPlayingText = audioItem.uri;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so the answer is true;
	 * from 23 on Settings.System.canWrite decides, and a false result sends sound actions through
	 * requestSettingsPermission first.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not 0, the TelephonyManager
	 * PHONE_TYPE_NONE value. The ringtone context entry is added only when this is true, and
	 * setTrackAsSound refuses TYPE_RINGTONE when it is false.
	 */
	private boolean isWifiOnly() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 0;
	}

	/**
	 * -1 means unset; onCreate replaces it with AccentResolver.getDefaultIndex, and both share
	 * paths pass it to AccentResolver.getLabel for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * pendingPermissionType and pendingTrackIndex remember which sound type and which track a
	 * permission flow is for, across the confirm dialog, the system prompt and the settings
	 * screen. -1 means no flow; each ending path (grant handled, denial, cancel, result callback)
	 * resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Storage step of setting a sound: with write access already granted the sound is set right
	 * away; otherwise the system prompt is shown, preceded by a confirm dialog when the platform
	 * says a rationale is due. The sound code doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
	 */
	private void requestFilePermission(int permissionResId, int position) {
		pendingPermissionType = permissionResId;
		pendingTrackIndex = position;
		int permissionCheckResult = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							// Read at click time, pendingPermissionType is the code stored above
							// unless another flow replaced it in between.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio303942.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel and any other button end the flow by resetting the pending
							// pair.
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(title, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionResId);
			}
		} else {
			// Codes 1 to 3 map to ringtone, notification and alarm; any other code only clears the
			// pending pair.
			switch (permissionResId) {
				case REQUEST_PERMISSION_WRITE_FILE_RINGTONE:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_WRITE_FILE_NOTIFICATION:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_WRITE_FILE_ALARM:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Passed as the FILENAME extra for each load, save and expand request to the playlist manager.
	 */
	static final String PLAYLIST_FILENAME = "Audio303942_playlist.json";

	// Fills the track info fields from a stream's metadata.
	private void setStreamTrackInfo(AudioItem item, StreamInfo si) {
		// Both null and the object returned by StreamInfo.empty() (compared by reference) take the
		// plain branch: track title only and no server lines. With data, a non-empty song title is
		// added below the track title after two line separators.
		if (si != null && si != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (si.getSongTitle().length() > 0) {
				infoTitle = item.title + separator + separator + si.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			String serverStatus;
			// A non-zero streamStatus reads as online, zero as offline.
			if (si.streamStatus != 0) {
				serverStatus = getString(R.string.metadata_status_online);
			} else {
				serverStatus = getString(R.string.metadata_status_offline);
			}
			// infoShoutcast gets five lines: status, current and unique listeners, peak, max and
			// bitrate, each from a format string resource.
			StringBuilder s7 = new StringBuilder();
			s7.append(serverStatus).append(separator).append(
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners))).append(separator).append(
							getString(R.string.metadata_peak_listeners, Integer.valueOf(si.peakListeners))).append(
							separator).append(
							getString(R.string.metadata_max_listeners, Integer.valueOf(si.maxListeners))).append(
							separator).append(
							getString(R.string.metadata_bitrate, Integer.valueOf(si.bitrate)));
			infoShoutcast = s7.toString();
		} else {
			infoTitle = item.title;
			infoShoutcast = "";
		}
		// Artist, album and year are emptied on each call, so onPrepareDialog hides those sections
		// for stream info; the description comes from the item in both branches.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Entry point for metadata listeners once data is ready. The task and pending item are dropped
	 * at once, and the dialog work is posted to handler, which belongs to the activity's thread,
	 * so this may be called from any thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo si) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog opens; infoScrollY is
					// reset so a new description starts at the top, and showingInfo must be true
					// before showDialog because onPrepareDialog fills the views only then.
					removeDialog(DIALOG_GETTING_INFO);
					setStreamTrackInfo(item, si);
					infoScrollY = 0;
					showingInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentTrack(item.uri);
				}
			});
		}
	}

	/**
	 * Ids for the managed showDialog API: 3 is the progress dialog while metadata loads, 2 the
	 * info dialog. 50 is the activity result code for the system write-settings screen, apart from
	 * the 1 to 3 permission request codes.
	 */
	static final int DIALOG_GETTING_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;
	static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * SHUFFLE only changes the tint to activeColor and keeps the current image; SEQUENTIAL and any
	 * other value reset the shuffle image and tint it inactiveColor.
	 */
	private void updateShuffleIcon(PlaylistMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode goes to the local playlist, which is reshuffled when shuffle turns on, then to the
	 * service's playlist. The service's list is shuffled only when hasSameOrder reports an order
	 * differing from the local one. The icon, the stored preference and an optional toast follow.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String toastText) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE) {
				boolean sameList = false;
				if (playlist != null) {
					sameList = servicePlaylist.hasSameOrder(playlist);
				}
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(playlistMode);
		// Stored as the enum name under PLAYLIST_MODE in a named preference file shared with
		// getSavedPlaylistMode and the repeat methods; commit writes synchronously so an immediate
		// read sees the new value. A null or empty toastText, as the options menu passes, shows
		// nothing.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown values show the plain repeat image in inactiveColor; ONE_TRACK shows the
	 * repeat-one image and ALL_TRACKS the plain image, both ending in activeColor.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service and the local playlist get the mode first, then
	 * the icon, the REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One click listener serves both buttons, so callers switch on BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; dismissing with back or an outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String dialogText,
			DialogInterface.OnClickListener yesNoClicked,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(dialogText)
				.setPositiveButton(android.R.string.ok, yesNoClicked)
				.setNegativeButton(android.R.string.cancel, yesNoClicked)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when the service is playing and holds this activity's playlist;
	 * in any other case the play button shows. Both buttons are looked up lazily and kept in their
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gate used by the play and pause buttons, prev and next, the seek bar, its listener and every
	 * AudioServiceReceiver broadcast.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Restored from and saved to instance state under LastBad7Html. onPrepareDialog starts a
	 * stream metadata fetch only when the item URI differs from it, and otherwise shows the info
	 * dialog with empty stream data.
	 */
	volatile String lastBadHtml;

	/**
	 * A null URI counts as not different.
	 */
	private boolean isDifferentTrack(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty URI, then checks the disk for the file at
	 * getFilePath; CacheSyncTask calls it off the UI thread.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * First step when the app may not write system settings: the pair is remembered, and the
	 * positive button opens the system write-settings screen for this package. The outcome arrives
	 * in onActivityResult under code 50, which continues with requestFilePermission.
	 */
	private void requestSettingsPermission(int permissionResId, int position) {
		pendingPermissionType = permissionResId;
		pendingTrackIndex = position;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:" + PACKAGE_NAME));
						startActivityForResult(writeSettingsIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(title, onClickListener, onCancelListener);
	}

	// Copies the service's playback position into a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new playlist nothing happens. The index copy is skipped
		// when the service's list equalsPlaylist the current local one, and the method returns
		// without handing anything over when the service holds an unrelated playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.trace();
				if (!servicePlaylist.equalsPlaylist((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while its item is still the service's
					// current item; otherwise that item is searched in the new list, first as an
					// item and then by URI. Example: the playing track sat at index 3 and is at 5
					// in the reloaded list, so indexOf gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied only when the service had a playlist; the hand-over and
				// the startPosition reset to 0 happen in either case.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused, so each showToast replaces the previous message
	 * rather than queueing another toast.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both start equal; applyThemeColors replaces them from the toolbar theme or the swatch text
	 * color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * -1 means no explicit text color, so activeColor comes from the primary text color of the
	 * toolbar_theme attribute when the theme sets one. inactiveColor starts as activeColor and
	 * becomes the theme's secondary text color, given activeColor as second argument. Transport
	 * buttons, title and both time labels take activeColor; shuffle and repeat take inactiveColor
	 * whatever their modes, so the icon update methods must run afterwards to show an active mode.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor != -1) {
			activeColor = toolbarTextColor;
		} else {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and for TYPE_RINGTONE isWifiOnly true; the first failure shows a long toast and stops. When
	 * all pass, SetRingtoneService is started with the item, the playlist folder and the type, and
	 * its outcome is broadcast back to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int i, int ringtoneType) {
		boolean writeSdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!writeSdCard) {
			String ringtoneTypeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(i)) {
				audioItem = playlist.getItem(i);
			}
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					boolean wifiOnly = isWifiOnly();
					if (!wifiOnly && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays a row: the local current index moves, the item is read from the adapter, and the
	 * service gets this playlist, startPosition 0, autoplay off and a play intent with the index.
	 * recyclerView is dereferenced without a check, so onCreate must have set it; without a bound
	 * service or an adapter item only the index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar read the now-playing
			// text from the service again.
			trackTitleView = null;
			// An unbound service is bound with the same intent and updateSeekBar then runs from
			// onServiceConnected; a bound one refreshes the bar right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their label strings; any other value throws
	 * IllegalArgumentException, so callers pass only these types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * statusText keeps the last title shown; it is saved in instance state and compared against
	 * no_track by the service receiver before the title is blanked.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A playlist carrying
	 * only the id, source, saved modes and this class name is put into the manager's static slot
	 * first; the intent carries the four array ids, the file name and SAVE_AFTER_EXPANDING, and
	 * the refresh spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null,
				getApplicationContext(), Audio303942_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getSavedPlaylistMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio303942_PlaylistManager.setLoadedPlaylist(newPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".FILES_RES_ID", R.array.Audio303942_track_files);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".TITLES_RES_ID", R.array.Audio303942_track_titles);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".DESCRIPTIONS_RES_ID", R.array.Audio303942_track_descriptions);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".TRACK_TYPES_RES_ID", R.array.Audio303942_track_types);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * listIndex that savePlaybackState stored (0 when absent). With pendingRefresh set, track 0
	 * starts when the service is stopped, or paused on another playlist, since && binds tighter
	 * than ||.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303942));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int lastItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastItem);
			}
		}
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean isPlayingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingNewPlaylist) {
				playTrackAt(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Reads the enum name stored under REPEAT_MODE, defaulting to OFF. valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant; because getString gets
	 * a non-null default, the fallback chain below runs only when the preference file is null.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private PlaylistMode getSavedPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			playlistMode = PlaylistMode.valueOf(sharedPreferences.getString(
					"PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio303942_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Records the first fully visible row (NO_POSITION becomes 0) as listIndex in the activity's
	 * own preferences, plus the player state name and current index when a playlist exists.
	 * refreshAdapter reads listIndex back; nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences skPrefs = getPreferences(MODE_PRIVATE);
			if (skPrefs != null) {
				SharedPreferences.Editor prefEditor = skPrefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isThemeEnabled(this, PLAYLIST_THEME);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return PLAYLIST_TOOLBAR_ENABLED;
	}

	/**
	 * Only the write-settings screen is handled: canWriteSettings is checked again instead of
	 * resultCode, and when it now passes and a pair is pending the flow moves on to the storage
	 * permission step; otherwise the pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestFilePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index (0 with no playlist)
	 * with player type 0; pause and stop just send the service's actions. Prev and next drive the
	 * service only when it plays this playlist; otherwise they move the local current index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
		    switch (view.getId()) {
		        case R.id.play:
		        {
		        	if (audioService != null) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
		        		Intent intent = new Intent(audioService.getPlayAction(),
		        				null, this, audioService.getClass());
		        		intent.putExtra(EXTRA_TRACK_INDEX,
		        				playlist != null ? playlist.getCurrentIndex() : 0);
		        		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		        		startService(intent);
		    			getAnalyticsEventName();
		    			getActivityTitleForAnalytics();
		        	}
		        	break;
		        }
		        case R.id.pause:
		        {
		        	if (audioService != null) {
		        		startService(new Intent(audioService.getPauseAction(),
		        				null, this, audioService.getClass()));
		        	}
		        	break;
		        }
		        case R.id.stop:
		        {
		        	if (audioService != null) {
		        		startService(new Intent(audioService.getStopAction(),
		        				null, this, audioService.getClass()));
		        	}
		        	break;
		        }
		        case R.id.prev:
		        {
		        	if (isPlayingCurrentPlaylist()) {
		        		startService(new Intent(audioService.getPreviousAction(),
		        				null, this, audioService.getClass()));
		        	} else if (playlist != null) {
		        		playlist.moveToPrevious();
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		        	} else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        	break;
		        }
		        case R.id.next:
		        {
		        	if (isPlayingCurrentPlaylist()) {
		        		startService(new Intent(audioService.getNextAction(),
		        				null, this, audioService.getClass()));
		        	} else if (playlist != null) {
		        		playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		        	} else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        	break;
		        }
		        case R.id.indicator_shuffle:
		        {
		        	// The saved preference, not the playlist field, decides the toggle, so the
		        	// button, the options menu and a recreated activity agree.
		        	PlaylistMode playlistMode = getSavedPlaylistMode();
		        	if (playlistMode == PlaylistMode.SEQUENTIAL) {
		            	setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        	} else {
		            	setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        	}
		        	break;
		        }
		        case R.id.indicator_repeat:
		        {
		        	// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
		        	// naming the new mode.
		        	RepeatMode repeatMode = getSavedRepeatMode();
		        	switch (repeatMode) {
		        		case OFF:
		        			setRepeatMode(RepeatMode.ONE_TRACK,
		        					getString(R.string.repeating_current_song));
		        			break;
		        		case ONE_TRACK:
		        			setRepeatMode(RepeatMode.ALL_TRACKS,
		        					getString(R.string.repeating_all_songs));
		        			break;
		        		case ALL_TRACKS:
		        			setRepeatMode(RepeatMode.OFF,
		        					getString(R.string.repeat_is_off));
		        			break;
		        		default:
		        			break;
		        	}
		        	break;
		        }
		    }
		}
	}

	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Polls the service once a second, putting the position into the bar and the current time
	 * label, with -1 shown as 0:00. It re-posts itself only while the service plays, and stops
	 * once seekBar is null, which onStop sets.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Context entries carry the track position as item id and the action as group id, as
	 * onCreateTrackMenu adds them. Sound actions go through the write-settings step first when
	 * needed, then the storage step. Recognized groups return true even when a flag or a missing
	 * service skipped the work; id -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case MODE_SET_RINGTONE:
					if (showRingtoneAction) {
						if (canWriteSettings()) {
							requestFilePermission(REQUEST_PERMISSION_WRITE_FILE_RINGTONE, position);
						} else {
							requestSettingsPermission(REQUEST_PERMISSION_WRITE_FILE_RINGTONE, position);
						}
					}
					break;
				case MODE_SET_NOTIFICATION:
					if (showNotificationAction) {
						if (canWriteSettings()) {
							requestFilePermission(REQUEST_PERMISSION_WRITE_FILE_NOTIFICATION, position);
						} else {
							requestSettingsPermission(REQUEST_PERMISSION_WRITE_FILE_NOTIFICATION, position);
						}
					}
					break;
				case MODE_SET_ALARM:
					if (showAlarmAction) {
						if (canWriteSettings()) {
							requestFilePermission(REQUEST_PERMISSION_WRITE_FILE_ALARM, position);
						} else {
							requestSettingsPermission(REQUEST_PERMISSION_WRITE_FILE_ALARM, position);
						}
					}
					break;
				// Shares the row's now-playing text as plain text; the accent label fallback
				// applies only when that text is empty.
				case MODE_SHARE:
				{
					if (showShareAction) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AccentResolver.getLabel(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Only records the item and opens the progress dialog; onPrepareDialog picks and
				// starts the metadata task for it.
				case MODE_SHOW_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				// Remote, non-live items only. A bound cache service downloads directly; otherwise
				// an intent asks AudioCacheService to download with autoplay true, so both paths
				// work without the binding.
				case MODE_CACHE_FILE_AND_PLAY:
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								startService(intent);
							}
			    			getAnalyticsEventName();
			    			getActivityTitleForAnalytics();
						}
					}
					break;
				}
				// Same as the entry above with autoplay false.
				case MODE_CACHE_FILE_ONLY:
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
					break;
				}
				case MODE_CANCEL_DOWNLOAD:
				{
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case MODE_PLAY:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case MODE_PLAY_NOW:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Acts only when the row is the service's current track in this playlist:
				// startPosition goes to 0, autoplay off, and the service is paused.
				// MODE_REPLACE_NOW below does the same with stop.
				case MODE_PLAY_LATER:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				}
				case MODE_REPLACE_NOW:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				}
				// For the current track, playback seeks to 0 and its cache entry index is set to
				// 0; for any other row only the cache entry changes, and only with a bound cache
				// service. The rows are redrawn when either happened.
				case MODE_LOAD_TO_PLAYER:
				{
					if (audioService != null && playlist != null) {
						boolean moveToTop;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemIndex(playlist.getItemUri(position), 0);
							}
							moveToTop = true;
						} else if (cacheService != null) {
							cacheService.setItemIndex(playlist.getItemUri(position), 0);
							moveToTop = true;
						} else {
							moveToTop = false;
						}
						if (moveToTop) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy directly, or through a DELETE intent to
				// AudioCacheService when no cache service is bound.
				case MODE_DELETE_CACHED_FILE:
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(selectedItem.uri);
							} else {
								Intent intent = new Intent(PACKAGE_NAME + ".AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen: inflates the control bar stub, wires the transport listeners, sets up the
	 * list, restores saved dialog and menu state, then gets the playlist from resources or from
	 * the playlist manager, and finally sets the volume stream, loads a content ad and applies
	 * theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio303942_activity_title);

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID (-1) as the inflated id, the inflated view keeps the id from its own
			// layout.
			musicControlsStub.setInflatedId(-1);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentResolver.getDefaultIndex(this);
        }

        // hadTrack is true when an info fetch was pending or the info dialog was open before
        // recreation; then the max age sent to the manager drops from one day to 0.
        boolean hadTrack = false;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			hadTrack = pendingItem != null ? true : showingInfo;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// Unless the manager is loading one, an expandable playlist is loaded in the background and
		// shows the refresh action. Otherwise the list is built from the resource arrays right
		// here.
		if (!Audio303942_PlaylistManager.isLoading(this)) {
			// Expandable tracks are detected from the type and file arrays; such a list is loaded
			// through the manager and marks the refresh action as needed.
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audio303942_track_types, R.array.Audio303942_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = CACHE_MAX_AGE;
				if (showingInfo || hadTrack) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_ID;
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio303942_track_files,
						R.array.Audio303942_track_titles,
						R.array.Audio303942_track_descriptions, R.array.Audio303942_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playlistMode = getSavedPlaylistMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// A recreated activity keeps its restored flags; only a fresh start recomputes them
			// while the manager is busy, and a running expansion shows the spinner again.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.hasExpandableTracks(this,
						R.array.Audio303942_track_types, R.array.Audio303942_track_files);
			}
			if (Audio303942_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies a text color.
		applyThemeColors(-1);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The info dialog's view is kept in infoDialogView so onPrepareDialog can fill it each time it
	 * is shown; OK and cancel both clear showingInfo so it is not reopened after recreation.
	 * Cancelling the progress dialog stops a running metadata task and removes the dialog so the
	 * next showDialog builds a fresh one; with no task running, cancel only closes it.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
			{
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public final void onClick(DialogInterface dialogInterface, int id) {
										showingInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {

									@Override
									public final void onCancel(DialogInterface dialog) {
										showingInfo = false;
									}
								})
						.create();
				break;
			}
			case DIALOG_GETTING_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									Audio303942.this.removeDialog(DIALOG_GETTING_INFO);
								}
							}
						});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share is pinned to the toolbar when enabled, otherwise removed. The refresh item stays only
	 * when needRefresh is set; if showRefreshAction ran before the menu existed, startProgress
	 * makes it expand now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshAction();
			}
		} else {
    		refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops any running metadata fetch and drops the pending item and the service reference;
	 * unbinding is handled in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Repeat items need a playlist to count as handled; the shuffle items set the mode but return
	 * false, so the base class also sees them. Share prefers the prepared service's now-playing
	 * text, unless it is the no_track placeholder, plus a remote URI, then the local current item,
	 * then the accent label. Refresh saves the scroll position before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio303942.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AccentResolver.getLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
		    	getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
		    	handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground, and
	 * clears retainingConfig.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * The progress dialog is where fetching starts: live streams use StreamMetadataTask unless the
	 * URI equals lastBadHtml, assets use AssetMetadataTask on an opened asset descriptor, and
	 * other items use CacheMetadataTask by URI. infoTask keeps the task so the dialog's cancel can
	 * stop it.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_GETTING_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isDifferentTrack(item.uri)) {
							StreamMetadataTask asyncTask = new StreamMetadataTask(new Audio303942_MetadataListener(this, item));
							infoTask = asyncTask;
							asyncTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						TrackInfoListener metadataListener = new Audio303942_TrackInfoLoadedListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask asyncTask = new AssetMetadataTask(metadataListener);
							infoTask = asyncTask;
							try {
								String fileUri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Joins the playlist folder and the URI: folder "music" and URI
								// "a.mp3" give "music/a.mp3"; a null or empty folder leaves
								// "a.mp3".
								String file = folder != null && !"".equals(folder)
										? folder + "/" + fileUri : fileUri;
								asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio303942_ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							CacheMetadataTask asyncTask = new CacheMetadataTask(metadataListener);
							infoTask = asyncTask;
							asyncTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item an Audio303942_TrackInfoErrorRunnable is posted.
					if (handler != null) {
						handler.post(new Audio303942_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			// Fills the info view from the info fields only when showingInfo is set and the view
			// exists. The title falls back to track_has_no_title, and each of the artist, album,
			// year, server and description sections is hidden together with its heading and
			// divider when its text is null or empty.
			case DIALOG_TRACK_INFO:
			{
				if (showingInfo && infoDialogView != null) {
					View artistHeading;

					TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							titleText.setText(infoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					artistHeading = infoDialogView.findViewById(R.id.artist_heading);
					final View artistLine = infoDialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
					if (infoArtist == null || infoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(infoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					final View albumHeading = infoDialogView.findViewById(R.id.album_heading);
					final View albumLine = infoDialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
					if (infoAlbum == null || infoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					final View yearHeading = infoDialogView.findViewById(R.id.year_heading);
					final View yearLine = infoDialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
					if (infoYear == null || infoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					final View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast == null || infoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					final View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
					final View descriptionLine = infoDialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
					if (infoDescription == null || infoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a post so it runs after
							// layout; it is restored only when a description is shown.
							final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
	 * opens; unknown repeat modes check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shufflePlaylist = menu.findItem(R.id.shuffle_mode);
		if (shufflePlaylist != null) {
			SubMenu submenu = shufflePlaylist.getSubMenu();
			if (submenu != null) {
				MenuItem shuffleItem = null;
				PlaylistMode playlistMode = getSavedPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					shuffleItem = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatPlaylist = menu.findItem(R.id.repeat_mode);
		if (repeatPlaylist != null) {
			SubMenu submenu = repeatPlaylist.getSubMenu();
			if (submenu != null) {
				MenuItem repeatItem = null;
				RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatItem =  submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Grants for codes 1 to 3 set the sound for pendingTrackIndex, and denials do nothing; other
	 * codes go to the base class. The pending pair is reset afterwards whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_FILE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_WRITE_FILE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_WRITE_FILE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-syncs with the manager: an EXPANDED status triggers a new expand, and SAVED reloads
		// with a one-day max age. Other statuses load only a list that never came.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio303942_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_MAX_AGE);
			} else if (playlist == null) {
				loadPlaylist(CACHE_MAX_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is going away for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key here is read back in onCreate. The dialog scroll offset is taken live from its
	 * scroll view only while the info dialog shows; otherwise the key is left out and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingInfo);
		if (showingInfo && infoDialogView != null) {
			final View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START action unless already bound or binding, and registers the
	 * three receivers once each, matching the nulling in onStop. updateSeekBar also runs here and
	 * disables the bar while no service is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(PACKAGE_NAME + ".audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
					new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is written back unless the manager is saving it already.
		if (playlistExpandable && !Audio303942_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// cancel(true) lets the background pass stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are reset so onStart binds again; audioService keeps its reference
		// until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Receivers are unregistered and nulled, pairing with the null checks in onStart.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart, and the refresh
		// spinner is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * When true, refreshAdapter or onServiceConnected starts track 0 and clears it; onCreate sets
	 * it false.
	 */
	private boolean pendingRefresh;

	private int themeColor;

	/**
	 * A background of -1 leaves the control bar as is; the text color goes to applyThemeColors,
	 * where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			themeColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(themeColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private TextView totalTimeView;

	private String statusText;

	private SeekBar seekBar;

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * On connect the seek bar, blink state and icons are brought up to date. If the service
	 * already holds a non-empty list that isSamePlaylist matches to this one, that instance
	 * replaces the local playlist so both share index and state; with a null or empty list the
	 * local playlist is handed over; a non-empty unrelated list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// ServiceBinder exposes the service through serviceRef; the result is used right below
			// without a null check.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean isNewPlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (isNewPlaylist) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getSavedPlaylistMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the list from the
	 * manager's static slot, reapply the saved modes, sync the service and refresh the list and
	 * icons; LOADED also saves the list back and updates the seek bar and blinking. NOT_LOADED
	 * starts an expansion, an ERROR whose status is ERROR_EXPANDING hides the spinner, and SAVED
	 * is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service's
				// list with the old one: false with no service, true when the service has no
				// playlist or holds the same one. Example: the service plays another activity's
				// list, so updateService is false and the service keeps it.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				PlaylistMode playlistMode = getSavedPlaylistMode();
				Playlist loadedPlaylist = Audio303942_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() &&
								audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				PlaylistMode playlistMode = getSavedPlaylistMode();
				Playlist loadedPlaylist = Audio303942_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!BROADCAST_PLAYLIST_SAVED.equals(action)
					&& BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusString = intent
						.getStringExtra(EXTRA_PLAYLIST_PREFIX + ".STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * The track whose info is being fetched: set by the context menu, read by onPrepareDialog,
	 * cleared by showTrackInfo, cancel and onDestroy, and parcelled into instance state.
	 */
	AudioItem pendingItem;

	/**
	 * Row taps with a negative position are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
    	}
    }

	/**
	 * Adds entries with the action as group id and the position as item id, which
	 * onContextItemSelected reads back. Info is offered only when the row has an item, and the
	 * ringtone entry also needs isWifiOnly true; out-of-range positions get no entries.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
	    		menu.add(MODE_SHOW_TRACK_INFO, position, 0,
	    				R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneAction && isWifiOnly()) {
				menu.add(MODE_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(MODE_SET_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(MODE_SET_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(MODE_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the manager to load the saved list, with maxAge in milliseconds; the answer arrives as
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null,
				this, Audio303942_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the list itself goes through the manager's static
	 * slot, which is filled before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null,
				this, Audio303942_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_PREFIX + ".FILENAME", PLAYLIST_FILENAME);
		Audio303942_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Permission request codes 1 to 3 and menu groups 1 to 3 share values but are read in
	 * different places: onRequestPermissionsResult and onContextItemSelected.
	 */
	private static final int REQUEST_PERMISSION_WRITE_FILE_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_WRITE_FILE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_WRITE_FILE_ALARM = 3;
	private static final int MODE_SET_RINGTONE = 1;
	private static final int MODE_SET_NOTIFICATION = 2;
	private static final int MODE_SET_ALARM = 3;
	static final int MODE_SHARE = 4;
	private static final int MODE_SHOW_TRACK_INFO = 6;
	private static final int MODE_CACHE_FILE_AND_PLAY = 11;
	private static final int MODE_CACHE_FILE_ONLY = 12;
	private static final int MODE_CANCEL_DOWNLOAD = 13;
	private static final int MODE_PLAY = 14;
	private static final int MODE_PLAY_NOW = 15;
	private static final int MODE_PLAY_LATER = 16;
	private static final int MODE_REPLACE_NOW = 17;
	private static final int MODE_LOAD_TO_PLAYER = 18;
	private static final int MODE_DELETE_CACHED_FILE = 19;

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long CACHE_MAX_AGE = 86400000L;

	private static final String PACKAGE_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1";
	private static final String PLAYLIST_ID = "Audio303942/playlist_786870_592877_303942";
	/**
	 * Action, extra and broadcast names are built from the package name; senders must use the same
	 * strings for the filters in onStart to match.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".Audio303942.PlaylistManager";
	private static final String EXTRA_PLAYLIST_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra";
	private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
	private static final String AUDIO_CACHE_ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
	private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	private static final String BROADCAST_RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

	/**
	 * Info dialog content, filled by setStreamTrackInfo and shown by onPrepareDialog; kept across
	 * recreation under the TrackInfo keys.
	 */
	private View infoDialogView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * blinker ticks toggle the current time label while paused; stopBlinking forces the label
	 * visible so it is not left hidden mid-blink, and does nothing before that label has been
	 * looked up.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the bar and shows 0:00; used when the service stops.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up on each call because onStop clears it. The bar is enabled only while
	 * the service holds this playlist; then a prepared player sets max to the duration, the
	 * position and both time labels (-1 shown as 0:00), and playback starts the one-second
	 * updater. The listener seeks only for user drags on this playlist, and the play and pause
	 * buttons are updated only in this enabled branch.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
	        } else {
	        	seekBar.setEnabled(true);
		        if (audioService.isPrepared()) {
		            seekBar.setMax(audioService.getDuration());
		            if (trackTitleView == null) {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000L);
		            }
		        } else {
		            seekBar.setProgress(0);
		        }

		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
							{
			            		audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
		          });
		        updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. A state change updates
	 * buttons, blinking, progress and title per state and then redraws the rows; a position change
	 * moves the bar; new now-playing text replaces the title; an error message is shown as the
	 * title; TRACK_CHANGED takes no action here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					String state = intent.getStringExtra(PACKAGE_NAME + ".extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					switch (AudioService.PlayerState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(PACKAGE_NAME + ".extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlayingText = intent.getStringExtra(PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; non-empty text arriving while
					// the service is stopped is blanked unless the title already shows no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if (!BROADCAST_TRACK_CHANGED.equals(action)
						&& BROADCAST_ERROR.equals(action)) {
					String errorMessage = intent.getStringExtra(PACKAGE_NAME + ".extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * If the menu exists the refresh item's action view expands now; otherwise startProgress asks
	 * onCreateOptionsMenu to expand it once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgress = false;
	}

	private MenuItem refreshItem;

	/**
	 * startProgress, needRefresh, showingInfo and playlistExpandable survive recreation through
	 * instance state.
	 */
	private boolean startProgress;

	private boolean needRefresh;

	boolean showingInfo;

	private boolean playlistExpandable;

	static final String PLAYLIST_THEME = "material";
	static final boolean PLAYLIST_TOOLBAR_ENABLED = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean sFirstLaunch = true;

	private Playlist playlist;
	private AudioCacheService cacheService;
	MetadataTask infoTask;
	private AudioCache pendingRequest;
	private boolean cacheBound;
	/**
	 * On connect it stores the cache service and asks it for the cache file Audio303942_cache.dat;
	 * on disconnect cacheBound and pendingRequest are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio303942_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};
	/**
	 * Each tick flips the current time label between visible and invisible; blinkOn starts false,
	 * so the first tick hides it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	/**
	 * Switches for the context and options menu actions, all on here.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private boolean retainingConfig;
	private int displayRotation = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private PlayerType playerType = PlayerType.STREAM;
}
