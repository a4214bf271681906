/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar, and drives playback by
 * binding to AudioService and sending it action intents. When the track arrays contain expandable
 * entries, the playlist is loaded, expanded and saved in the background by
 * Audio303962_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; otherwise it is
 * built directly from resource arrays in onCreate. AudioServiceReceiver and the once-a-second
 * progressUpdater keep the seek bar, time texts, title and play/pause buttons in step with the
 * service, but only while the service is playing this activity's playlist. Shuffle and repeat
 * modes are stored in a shared preferences file and applied to both the local playlist and the
 * service's copy. A long-press menu on each row offers track info (metadata fetched by background
 * tasks behind a progress dialog), sharing, cache downloads, and setting the track as ringtone,
 * notification or alarm sound after the write-settings and storage permission checks.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.Manifest;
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

//
//  Audio303962 - Audio Activity
//

public class Audio303962 extends AndromoActivity
									implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
										PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Request codes for the sound-assignment flow, stored in permissionRequestCode and passed to
	 * requestPermissions; handlePermissionThenSet and onRequestPermissionsResult map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM respectively.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound assignment once the user returns.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids handled in onCreateDialog and onPrepareDialog: the first shows the
	 * gathered track details, the second is an indeterminate progress dialog whose preparation
	 * starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the item id as
	 * the playlist index of the row the menu was opened for, because onCreateTrackMenu adds every
	 * entry with that index as its id.
	 */
	private static final int MENU_GROUP_ID_RINGTONE = 1;
	private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int MENU_GROUP_ID_SHARE = 4;
	private static final int MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int MENU_GROUP_ID_SAVE_ON_DEVICE = 11;
	private static final int MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ID_PLAYBACK = 14;
	private static final int MENU_GROUP_ID_PLAY_AFTER = 15;
	private static final int MENU_GROUP_ID_PAUSE = 16;
	private static final int MENU_GROUP_ID_STOP = 17;
	private static final int MENU_GROUP_ID_RESET = 18;
	private static final int MENU_GROUP_ID_DELETE_FROM_DEVICE = 19;

	private static boolean startupFlag = true;

	/**
	 * Static, so it is shared by every instance; in this class it is only asked whether the
	 * material theme is enabled, which decides isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Background color of the control bar, set from the accent swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means no accent index yet; onCreate replaces it with AccentResolver.getDefaultIndex, and
	 * both share paths pass it to AccentResolver.getLabel when no track text could be built.
	 */
	int themeColor = -1;

	/**
	 * Pending sound assignment: the PERMISSION_SET_* code and the playlist index of the track.
	 * Both stay set across the trip to the settings screen or permission prompt, and every outcome
	 * (grant, denial, cancel, dismissal) resets them to -1 so a later result cannot act on a stale
	 * index.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Created once by showToast and reused; later messages only change its text before show is
	 * called again.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control bar: activeColor for buttons and time texts and for indicators whose
	 * mode is on, inactiveColor for shuffle and repeat indicators that are off. applyToolbarColors
	 * replaces them from the toolbar theme or the accent text swatch.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Set by playerConnection when the bind completes; it is null before that, so nearly every
	 * control path checks it first.
	 */
	private AudioService audioService;
	/**
	 * audioCacheService is only set by cacheConnection; while it is null, the save, download and
	 * delete menu actions fall back to starting AudioCacheService with an intent, while cancel and
	 * reset need the bound instance.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Looked up lazily by the set* helpers. onStop clears trackTitleView and seekBar, and
	 * playTrackAt clears trackTitleView, so the next lookup finds the current views and
	 * updateSeekBar refills the title.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. serviceBindRequested blocks onStart from calling bindService again while a bind
	 * is still pending; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Decide which long-press entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on the matching group.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	/**
	 * shareMenuEnabled controls the per-row share entry; shareOptionEnabled controls whether the
	 * toolbar share action is kept in onCreateOptionsMenu.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo and written to and read from the
	 * instance state so an open dialog survives recreation. A non-null trackInfoItem marks a
	 * metadata fetch in progress; trackInfoScrollY is the scroll offset of the description.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * isNewBadHtml treats a URI equal to this value as already known, so no stream metadata fetch
	 * starts for it. Being volatile, a write from any thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset. showingTrackInfo is true from showTrackInfo until the dialog's
	 * OK button or cancel clears it.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist object; after onServiceConnected it may be the very instance the
	 * service holds. playlistExpandable is true when the resource track types contain expandable
	 * tracks, which routes loading through the playlist manager.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only when needRefreshAction keeps the refresh entry.
	 * startProgressOnReady records a spin requested before the menu was created, and
	 * onCreateOptionsMenu honors it. pendingRefresh asks refreshList or onServiceConnected to
	 * start track 0 once both a playlist and the service exist.
	 */
	private MenuItem refreshMenuItem;
	private boolean pendingRefresh, needRefreshAction, startProgressOnReady;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null checks in onStart keep
	 * a receiver from being registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * metadataTask is the running metadata fetch, set in onPrepareDialog and cleared by
	 * showTrackInfo or by cancelling the progress dialog. onStop cancels and drops
	 * cacheUpdateTask. pendingService is cleared when the cache service disconnects.
	 */
	MetadataTask metadataTask;
	private CacheStateUpdateTask cacheUpdateTask;
	private AudioCache pendingService;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the activity; showTrackInfo and the asset error path post their dialog and toast work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * retainingConfig is set when a non-configuration instance is being retained and reset in
	 * onPause. lastRotationValue is the display rotation read in onCreate, -1 until then.
	 */
	private boolean retainingConfig;
	private int lastRotationValue = -1;
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Lowercases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache
	 * service's path for that URI exists; each missing piece gives false rather than an exception.
	 */
	private boolean isCachedOnDisk(String fromUri)
	{
		return (audioCacheService != null && fromUri != null && fromUri.length() > 0 &&
				new File(audioCacheService.getFilePath(fromUri)).exists());
	}

	/**
	 * Builds the text used by the row share entry and the toolbar share fallback. The title is
	 * followed by a comma-separated list, in parentheses, of whichever of album, artist and year
	 * are non-empty, then the URI for remote items, and the whole is passed to the listening_to
	 * string. Example: title "Song", album "Live", artist "Band", no year gives "Song (Live,
	 * Band)". A blank title uses the bare URI with no list, and a null item formats the template
	 * with an empty argument.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String title = "";
		String album, artist, year;
		boolean hasAlbum, hasArtist, hasYear;

		if (item != null)
		{
			title = item.title;

			if (title != null && title.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.year;

				hasAlbum = (album != null && album.length() > 0 ? true : false);
				hasArtist = (artist != null && artist.length() > 0 ? true : false);
				hasYear = (year != null && year.length() > 0 ? true : false);

				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";

					if (hasAlbum)
					{
						title = title + album;

						if (hasArtist)
						{
							title = title + ", " + artist;
						}

						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasArtist)
					{
						title = title + artist;

						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}

					title = title + ")";
				}

				// Remote items also carry their URI, after a space, so the shared message names
				// the source.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}

					title = title + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				title = item.uri;
			}
			else
			{
				title = "";
			}
		}

		// The argument is substituted into the listening_to resource, so an empty title still
		// produces that string's fixed text.
		return getString(R.string.listening_to, title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio303962_activity_title);
	}

	/**
	 * Sends the LOAD action to the playlist manager with the playlist filename and maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED
	 * adopts the result, PLAYLIST_NOT_LOADED expands the playlist from the resource arrays
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.LOAD",
				null, this, Audio303962_PlaylistManager.class);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
				"Audio303962_playlist.json");
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The parent can be navigated to only under the material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Completes a metadata fetch: clears the pending task and item at once, then on the handler
	 * removes the progress dialog, fills the info fields and shows the info dialog. When info is
	 * present and not the shared empty instance, a non-empty song title is added under the track
	 * title after a blank line, and the stream text lists online or offline status, current and
	 * unique listeners, peak, maximum and bitrate, one per line. Otherwise only the track title is
	 * shown and the stream text is empty.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					String separator;

					// removeDialog discards the managed progress dialog, so the next showDialog
					// for it goes through onCreateDialog again.
					removeDialog(DIALOG_GET_TRACK_INFO);

					if (info != null && info != StreamInfo.empty())
					{
						separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared on every call, so onPrepareDialog hides
					// those three sections in the info dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens scrolled to the top; a non-zero offset only comes back
					// through the instance state.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog uses it to
	 * choose between fetching stream metadata and showing the dialog with empty stream info.
	 */
	private boolean isNewBadHtml(String badHtml)
	{
		return (badHtml == null || badHtml.equals(lastBadHtml) ? false : true);
	}
	
	/**
	 * Before API 23 there is no per-app write-settings grant to check, so access is assumed; from
	 * API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back-press and outside taps, which press neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the pending request, then asks whether to open the system write-settings screen. OK
	 * launches it for a result handled in onActivityResult; Cancel or dismissal clears the pending
	 * state so nothing is assigned later.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int type)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent;

						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the settings entry of this application's
								// package.
								intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1"));
								startActivityForResult(intent, REQ_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Second stage of a sound assignment, after write-settings access is known. Despite its name,
	 * type holds the playlist index of the track. Without WRITE_EXTERNAL_STORAGE it requests the
	 * permission, first through a rationale dialog when the platform says one is due, and
	 * onRequestPermissionsResult finishes using the stored index. With the permission, it maps the
	 * request code to a RingtoneManager type and calls setAsSound straight away.
	 */
	private void handlePermissionThenSet(final int requestCode, int type)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneType = type;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestCode was set above to the same
										// requestCode, so the result arrives under the code that
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Audio303962.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Any code other than the three PERMISSION_SET_* values matches no case and assigns
			// nothing.
			switch (requestCode)
			{
				case PERMISSION_SET_RINGTONE:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_SET_NOTIFICATION_SOUND:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_SET_ALARM_SOUND:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Pending state is reset here only on the already-granted path; the request paths
			// leave it set for onRequestPermissionsResult.
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Completes a storage permission request: when the first result is granted, the stored track
	 * index is set as the sound matching the code; a denial or an empty results array does
	 * nothing. Unknown codes go to the superclass, and the pending state is reset on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On return from the write-settings screen, a granted access plus a pending request re-enters
	 * handlePermissionThenSet so the storage permission is checked next; denial drops the pending
	 * request. The superclass sees every result, this one included.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingRingtoneType != -1)
				{
					handlePermissionThenSet(permissionRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager also counts as capable. It hides the ringtone entry and blocks ringtone
	 * assignment on devices without telephony, while notification and alarm sounds stay allowed.
	 */
	private boolean isPhoneCapable()
	{
		boolean isCapable = true;
		int phoneType;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			phoneType = manager.getPhoneType();

			isCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isCapable;
	}

	/**
	 * statusText is recorded even when no title view exists, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Keeps play and pause mutually exclusive: pause shows only while playing and the service
	 * holds this activity's playlist; if the service is busy with a different playlist, play stays
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean active = (playing && isPlaylistActive());
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (active)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds a playlist from a builder given this activity's playlist id, current shuffle and
	 * repeat modes and class name, makes it the manager's current playlist, then sends the EXPAND
	 * action with the four track array ids and asks for a save afterwards. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops the refresh spin started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio303962_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// The same id is used in onCreate, so both ways of building the playlist give it the same
		// id.
		builder.playlistId = "Audio303962/playlist_786870_592877_303962";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio303962_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio303962_track_files);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio303962_track_titles);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio303962_track_descriptions);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio303962_track_types);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
				"Audio303962_playlist.json");
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Attaches an adapter on first use and otherwise swaps the playlist into the existing adapter,
	 * then scrolls to the index stored by saveListState (0 when none). A requested refresh starts
	 * track 0 only when the service is stopped, or paused on a different playlist, so playback of
	 * this list is not restarted; pendingRefresh is then cleared.
	 */
	private void refreshList()
	{
		PlaylistAdapter adapter;
		SharedPreferences preferences;
		int firstItem;

		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303962));
			}
			else
			{
				adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences(0) is private to this activity, the same store saveListState writes.
			preferences = getPreferences(0);

			if (preferences != null)
			{
				firstItem = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(firstItem);
				}
			}

			// Now open or start playing the specified file, if requested.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * True when the service exists and holds a playlist that isSamePlaylist matches with this
	 * activity's playlist; most UI updates and the service receiver are gated on it.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL. Enum valueOf
	 * never returns null, so the fallback chain below runs only when the preferences object is
	 * null; a stored name that is not a mode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		SharedPreferences preferences;
		Playlist.PlaylistMode mode = null;

		preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);

		if (preferences != null)
		{
			mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and tint it inactive; SHUFFLE only
	 * retints the current drawable to the active color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton shuffleIndicator;
		Resources resources;

		shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					resources = getResources();
					shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					resources = getResources();
					shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist. The service list is reshuffled only when there is no local playlist or
	 * hasSameOrder reports that its order differs from the local one. The icon is updated, the
	 * mode name stored under PLAYLIST_MODE, and a non-empty message toasted; a null message, as
	 * the menu passes, shows nothing.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
	{
		Playlist serviceList;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (playlist != null)
		{
			playlist.playlistMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		else
		{
			serviceList = null;
		}

		if (serviceList != null)
		{
			serviceList.playlistMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE &&
					(playlist == null ? true : !serviceList.hasSameOrder(playlist)))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);
		preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);

		if (preferences != null)
		{
			editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF; an unrecognized
	 * stored name throws in valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences;
		Playlist.RepeatMode mode = null;

		preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);

		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * OFF and any other mode show the plain repeat icon tinted inactive; ONE_TRACK shows the
	 * repeat-one icon tinted active; ALL_TRACKS shows the plain icon tinted active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		Resources resources;
		int toolbarColor;

		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					resources = getResources();
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					resources = getResources();
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					resources = getResources();
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					// A view holds one color filter, so the activeColor filter set next replaces
					// this one.
					toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(toolbarColor);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					resources = getResources();
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike setPlaylistMode, the service is updated through audioService.setRepeatMode rather
	 * than by editing its playlist; the mode is stored under REPEAT_MODE and a non-empty message
	 * is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		preferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioActivity", 0);

		if (preferences != null)
		{
			editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row under listIndex (0 when no row is fully visible) for
	 * refreshList to scroll back to, plus the playlist's player state and current index. Nothing
	 * is written if the layout manager was never created.
	 */
	private void saveListState()
	{
		int firstItem;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (layoutManager != null)
		{
			firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}

			preferences = getPreferences(0);

			if (preferences != null)
			{
				editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);

					if (playlist != null)
					{
						// Save player state
						editor.putString("playerState", playlist.playerState.name());
						// Save current track index
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Starts SetRingtoneService with the track, the playlist folder and the RingtoneManager type.
	 * Each refusal is a long toast, checked in this order: no mounted external storage, no
	 * playlist, an invalid index, a live stream, and a ringtone on a device without telephony.
	 */
	private void setAsSound(int index, int type)
	{
		AudioItem item;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index gives a null item and the could-not-get-item toast instead
				// of an exception.
				item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

				if (item != null)
				{
					if (!item.trackType.isLiveStream())
					{
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE)
						{
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to their display names for toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;

		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Inflates the options menu, then keeps the share action shown as an icon or removes it, and
	 * keeps or removes the refresh action. The superclass is called last, with the inflater, after
	 * this menu is configured.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;
		boolean result;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Find the menu items.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Configure the refresh menu item.
			if (startProgressOnReady)
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
	 * modes; any other mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu subMenu;
		MenuItem item;
		int id = R.id.goto_current_track;
		Playlist.RepeatMode repeat;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				switch (getShuffleMode())
				{
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;

					case SHUFFLE:
						id = R.id.shuffle_mode_on;
						break;

					default:
						id = R.id.shuffle_mode_off;
						break;
				}

				item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				repeat = getRepeatMode();

				switch (repeat)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. The shuffle entries, and repeat entries chosen with no playlist,
	 * return false so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String message, selectedTitle;
		boolean itemSelected = true;
		Intent intent;
		AudioItem currentItem;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			// Prefers the service's now-playing text, unless it is the no_track placeholder, plus
			// the current item's URI for remote tracks. Without a prepared service it formats the
			// playlist's current item, and if both give nothing it shares the listening_to string
			// with the accent label.
			case R.id.share:
				message = "";

				if (audioService != null && audioService.isPrepared())
				{
					selectedTitle = audioService.getNowPlayingText();

					if (selectedTitle != null && selectedTitle.length() > 0 &&
							!selectedTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, selectedTitle);
					}

					currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}

						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = formatNowPlaying(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AccentResolver.getLabel(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					message = null;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				}
				else
				{
					itemSelected = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					message = null;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				}
				else
				{
					itemSelected = false;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					message = null;
					setRepeatMode(Playlist.RepeatMode.OFF, message);
				}
				else
				{
					itemSelected = false;
				}

				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				itemSelected = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				itemSelected = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position before expanding so refreshList can restore it once the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				itemSelected = false;
				break;
		}

		return (itemSelected || super.onOptionsItemSelected(item));
	}

	/**
	 * The item id is the playlist index stored when the row menu was built. An id of -1 or an
	 * unknown group is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean itemSelected = true;
		boolean refresh, playback;
		String message;
		AudioItem itemForMenu;
		Intent intent;

		int itemId = item.getItemId();

		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				// trackInfoItem must be set before showDialog, because onPrepareDialog of the
				// progress dialog reads it to choose and start the metadata task.
				case MENU_GROUP_ID_TRACK_INFO:
					if (playlist != null)
					{
						itemForMenu = playlist.getItem(itemId);

						if (itemForMenu != null)
						{
							trackInfoItem = itemForMenu;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}

					break;

				// With write-settings access the flow goes straight to the storage check; without
				// it the user is first sent to the system screen. Both routes store the request
				// code and the track index.
				case MENU_GROUP_ID_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionThenSet(PERMISSION_SET_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, itemId);
						}
					}

					break;

				case MENU_GROUP_ID_NOTIFICATION_SOUND:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionThenSet(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
						}
					}

					break;

				case MENU_GROUP_ID_ALARM_SOUND:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							handlePermissionThenSet(PERMISSION_SET_ALARM_SOUND, itemId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, itemId);
						}
					}

					break;

				case MENU_GROUP_ID_SHARE:
					if (shareMenuEnabled)
					{
						intent = null;

						if (playlist != null)
						{
							itemForMenu = playlist.getItem(itemId);

							if (itemForMenu != null)
							{
								message = formatNowPlaying(itemForMenu);

								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, AccentResolver.getLabel(this,
											themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Both the playback and play-after groups start the chosen track immediately.
				case MENU_GROUP_ID_PLAYBACK:
					playTrackAt(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_ID_PLAY_AFTER:
					playTrackAt(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; the start position is reset and autoplay turned off before the
				// action is sent.
				case MENU_GROUP_ID_PAUSE:
					playback = false;

					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						playback = true;
					}

					if (playback)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case MENU_GROUP_ID_STOP:
					playback = false;

					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						playback = true;
					}

					if (playback)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				// Resets the stored index of a track to 0. For the current track of the active
				// playlist the player also seeks to 0; for any other track only the cache entry
				// changes, which needs a bound cache service. The list is redrawn when something
				// changed.
				case MENU_GROUP_ID_RESET:
					refresh = false;
					playback = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							playback = true;
						}

						if (playback)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setItemIndex(playlist.getItemUri(itemId), 0);
							}

							refresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemIndex(playlist.getItemUri(itemId), 0);
							refresh = true;
						}

						if (refresh)
						{
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Only remote, non-live tracks are downloaded. This group passes true as the last
				// download argument and as the AUTOPLAY extra; the plain download group below
				// passes false in both places.
				case MENU_GROUP_ID_SAVE_ON_DEVICE:
					if (playlist != null)
					{
						itemForMenu = playlist.getItem(itemId);

						if (itemForMenu != null && itemForMenu.isRemote() && !itemForMenu.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(itemForMenu.uri, false, true);
							}
							else
							{
								intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI",
										itemForMenu.uri);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;

				case MENU_GROUP_ID_DOWNLOAD:
					if (playlist != null)
					{
						itemForMenu = playlist.getItem(itemId);

						if (itemForMenu != null && itemForMenu.isRemote() && !itemForMenu.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(itemForMenu.uri, false, false);
							}
							else
							{
								intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI",
										itemForMenu.uri);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}

					break;

				// Cancelling needs the bound cache service; there is no intent fallback.
				case MENU_GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						itemForMenu = playlist.getItem(itemId);

						if (itemForMenu != null)
						{
							audioCacheService.cancelDownload(itemForMenu.uri);
						}
					}

					break;

				case MENU_GROUP_ID_DELETE_FROM_DEVICE:
					if (playlist != null)
					{
						itemForMenu = playlist.getItem(itemId);

						if (itemForMenu != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(itemForMenu.uri);
							}
							else
							{
								intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.FROM_URI",
										itemForMenu.uri);
								startService(intent);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			itemSelected = super.onContextItemSelected(item);
		}

		return itemSelected;
	}

	/**
	 * A swatch of -1 takes the primary text color of the toolbar theme and leaves activeColor
	 * unchanged when no theme attribute resolves; any other swatch is used as the color.
	 * inactiveColor is the theme's secondary text color derived from activeColor, or activeColor
	 * itself without a toolbar theme. Buttons and texts get the active color, shuffle and repeat
	 * indicators the inactive one until their update methods retint them by mode.
	 */
	private void applyToolbarColors(int swatch)
	{
		int themeId;
		ImageView playView, pauseView, prevView, nextView, shuffleIndicator, repeatIndicator;
		TextView titleView, currentView, totalTimeView;

		if (swatch == -1)
		{
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = swatch;
		}

		inactiveColor = activeColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		playView = (ImageView) findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		currentView = (TextView) findViewById(R.id.time_current);

		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}

		prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * An accentSwatch of -1 leaves the control bar background as it is; the text swatch is always
	 * forwarded, so -1 there falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentSwatch, int accentTextSwatch)
	{
		LinearLayout controls;

		if (accentSwatch != -1)
		{
			toolbarColor = accentSwatch;

			controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentTextSwatch);
	}

	/**
	 * Order matters: the control stub is inflated before its buttons are looked up, and the
	 * instance state is restored before the playlist source is chosen, because a restored
	 * track-info request changes the load age limit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		long maxAge;
		ViewStub controls;
		ImageButton prev, next;
		Display defaultDisplay;
		WindowManager windowManager;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio303962_activity_title);
		controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the stub does not override the id of the inflated root, which
			// keeps the id given in its own layout.
			controls.setInflatedId(-1);

			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		next = (ImageButton) findViewById(R.id.next);

		if (next != null)
		{
			next.setOnClickListener(this);
		}

		// prev and next are reused for the shuffle and repeat indicators, which share this
		// activity's onClick.
		prev = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		next = (ImageButton) findViewById(R.id.indicator_repeat);

		if (next != null)
		{
			next.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AccentResolver.getDefaultIndex(this);
		}

		boolean trackInfoAllowed = false;

		if (savedInstanceState != null)
		{
			// These keys mirror the ones written in onSaveInstanceState and must stay in step with
			// them.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				trackInfoAllowed = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared before any refreshList call below, so building the playlist here never starts
		// playback on its own.
		pendingRefresh = false;

		// When the manager is idle, expandable track lists are loaded through it, with age limit
		// 86400000 ms (24 × 60 × 60 × 1000, one day) or 0 when a track-info dialog or request is
		// being restored. Otherwise the playlist is built synchronously from the resource arrays
		// and shown. While the manager is busy, its broadcast will deliver the playlist, and only
		// the flags are recomputed on a fresh start.
		if (!Audio303962_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303962_track_types,
					R.array.Audio303962_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				maxAge = (showingTrackInfo || trackInfoAllowed ? 0 : 86400000L);
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio303962/playlist_786870_592877_303962";
				builder = builder.fromResources(this, R.array.Audio303962_track_files, R.array.Audio303962_track_titles,
						R.array.Audio303962_track_descriptions, R.array.Audio303962_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio303962_track_types,
						R.array.Audio303962_track_files);
			}

			// If we're already expanding the playlist, start the progress spin right away.
			if (Audio303962_PlaylistManager.isExpanding(this))
			{
				startRefreshSpin();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		defaultDisplay = windowManager.getDefaultDisplay();

		if (defaultDisplay != null)
		{
			lastRotationValue = defaultDisplay.getRotation();
		}

		// Applies theme default colors now; onToolbarSwatchReady can replace them later.
		applyToolbarColors(-1);
	}

	/**
	 * Binds AudioService once per visible period, registers the three receivers if they are not
	 * registered yet, then syncs the seek bar. Each step pairs with its undoing in onStop, so
	 * broadcasts are only handled between onStart and onStop.
	 */
	@Override
	protected void onStart()
	{
		IntentFilter filter;

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			// Bind to AudioService
			serviceBindRequested = true;
			Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. When prepared, its max
	 * becomes the duration and its progress and the time texts follow the position (-1 shows
	 * 0:00), and progressUpdater is scheduled in 1000 ms if playing. The title is filled only when
	 * the title view has not been looked up yet. A new listener replaces the old one on each call:
	 * user drags seek only while this playlist is active, while the time text follows the drag
	 * either way.
	 */
	private void updateSeekBar()
	{
		int pos, time;

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					pos = audioService.getCurrentPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					time = audioService.getDuration();

					if (time != -1)
					{
						setTotalTimeText(TimeFormat.format(time));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	// Update the progress bar on every tick, if we're playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int pos;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					pos = audioService.getCurrentPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//
	// Receives the state, position, track, now playing text and error
	// broadcasts from AudioService.
	//

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
		 * turns the state name into a PlayerState with valueOf, updates title, buttons, blinking
		 * time text and seek bar for that state, then redraws the rows. POSITION_CHANGED moves the
		 * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
		 * title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			AudioService.PlayerState playerState;
			RecyclerView.Adapter<?> adapter;
			String stateName;
			int pos;

			if (isPlaylistActive())
			{
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED".equals(action))
				{
					stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
					intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
					playerState = AudioService.PlayerState.valueOf(stateName);

					switch (playerState)
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							// Preparing, Playing and Stopped start the blinker and force the time
							// text visible when the view exists; only Paused stops it.
							if (blinker != null && currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null)
							{
								blinker.stop();
							}

							break;

						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// A stopped player blanks the title unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;

						default:
							break;
					}

					adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						pos = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				}
				else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.NOW_PLAYING_TEXT");

					// An empty text shows no_track; while the player is stopped and the title is
					// not no_track, the title is blanked instead.
					if (stateName == null || stateName.length() == 0)
					{
						stateName = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						stateName = "";
					}

					setTrackTitle(stateName);
				}
				else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.ERROR".equals(action))
				{
					stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.ERROR_MESSAGE");

					if (stateName != null)
					{
						setTrackTitle(stateName);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The sound was set; no feedback is shown.
			}
			else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.SetRingtoneService.ERROR".equals(action))
			{
				// Errors are not reported here.
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track if it is the same playlist.
	private void syncServicePlaylist(Playlist loaded)
	{
		Playlist serviceList;
		AudioItem item;
		int index;

		if (audioService != null && loaded != null)
		{
			serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.trace();

				if (!serviceList.equalsPlaylist(playlist))
				{
					if (!serviceList.isSamePlaylist(loaded))
					{
						return;
					}

					// Keeps the service's current index if its item still matches what the service
					// is playing; otherwise locates the playing item in loaded, first by indexOf
					// and then by URI, and -1 when nothing is playing.
					index = serviceList.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem()))
					{
						item = audioService.getCurrentItem();

						if (item != null)
						{
							index = loaded.indexOf(item);

							if (index == -1)
							{
								index = loaded.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// Make sure player continues to play the same song if possible.
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}

				// The player state is copied so the new list reports the same state; with no
				// service list at all, loaded is handed over without it.
				loaded.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, reapply
		 * the stored repeat and shuffle modes, sync it into the service, redraw and update the
		 * icons. LOADED also saves the list and resyncs the seek bar and blinker; EXPANDED stops
		 * the refresh spin even when no playlist came back. NOT_LOADED expands from the resource
		 * arrays, and ERROR stops the spin only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean activePlaylist;
			Playlist.RepeatMode repeat;
			Playlist.PlaylistMode shuffle;
			Playlist loaded;
			PlaylistStatus status;
			String statusStr;

			if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check to see if we're streaming and whether this is the playlist we're streaming.
				activePlaylist = (audioService != null ? (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)) : false);

				// Get the current shuffle/repeat status
				repeat = getRepeatMode();
				shuffle = getShuffleMode();
				loaded = Audio303962_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (activePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.stop();
							}
						}
					}
				}
			}
			else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check to see if we're streaming and whether this is the playlist we're streaming.
				activePlaylist = (audioService != null ? (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)) : false);

				// Get the current shuffle/repeat status
				repeat = getRepeatMode();
				shuffle = getShuffleMode();
				loaded = Audio303962_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (activePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpin();
			}
			else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.broadcast.ERROR".equals(action))
			{
				statusStr = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						case ERROR_EXPANDING:
							// We will just continue to use the old playlist, if any.
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles cache entries with the disk and with playback. It clears the
	 * downloaded flag where caching is not allowed or the file is gone, starts downloads of QUEUED
	 * remote non-live tracks when queueing is allowed, marks PLAYING or STREAMING entries that are
	 * not the current track STOPPED, and marks the current track PLAYING, STREAMING or PAUSED.
	 * onPostExecute redraws the list only when something changed and the task was not cancelled;
	 * onStop cancels it.
	 */
	final class CacheStateUpdateTask extends AsyncTask
	{
		/**
		 * Every step reads the activity through this field, so it must be assigned before execute.
		 */
		Audio303962 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast matches.
			boolean listChanged = (Boolean) result;
			RecyclerView.Adapter<?> adapter;
			
			if (!isCancelled() && listChanged && activity.recyclerView != null)
			{
				adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean listChanged = false;
			boolean activePlaylist, autoCache, autoDelete;
			AudioItem current, selected;
			CacheItem item;
			CacheItem.CacheState status;
			int count, index;
			String uri;
			boolean selectedItem;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				autoCache = ConnectivityUtils.isCachingAllowed();
				autoDelete = ConnectivityUtils.isQueueingAllowed();
				
				if (activity.audioService != null)
				{
					activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not the active one, current is AudioItem.empty(), and
					// selectedItem is only acted on together with activePlaylist.
					current = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					
					// isCancelled is checked on every iteration, so cancel from onStop ends the
					// pass at the next track.
					for (index = 0; index < count && !isCancelled(); index++)
					{
						selected = activity.playlist.getItem(index);
						
						if (selected != null)
						{
							uri = selected.uri;
							selectedItem = selected.isSameTrack(current);
							
							if (activity.audioCacheService.contains(uri))
							{
								item = activity.audioCacheService.getItem(uri);
								
								// A downloaded entry loses its flag when caching is not allowed or
								// its file is missing on disk.
								if (item.downloaded && (!autoCache ||
										!activity.isCachedOnDisk(uri)))
								{
									activity.audioCacheService.setItemFlag(uri, false);
									listChanged = true;
								}
								
								status = item.state;
								
								if (autoDelete && status == CacheItem.CacheState.QUEUED)
								{
									if (selected.isRemote() && !selected.trackType.isLiveStream())
									{
										activity.audioCacheService.download(selected.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING)
								{
									if (!activePlaylist || !selectedItem)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
							
							// The current track's state is written on every pass while it plays or
							// is paused, so listChanged is true on each such pass.
							if (activePlaylist && selectedItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										listChanged = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled; playback states
					// are left as they are.
					count = activity.playlist.size();
					
					for (index = 0; index < count && !isCancelled(); index++)
					{
						selected = activity.playlist.getItem(index);
						
						if (selected != null)
						{
							uri = selected.uri;
							
							if (activity.audioCacheService.contains(uri))
							{
								item = activity.audioCacheService.getItem(uri);
								
								if (item.downloaded && (!autoCache ||
										!activity.isCachedOnDisk(uri)))
								{
									activity.audioCacheService.setItemFlag(uri, false);
									listChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(listChanged);
		}

	}

	/**
	 * Negative indices are ignored; any other tap starts the track at once.
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a row, each entry using the row index as its item id for
	 * onContextItemSelected. Track info is offered only when the item exists, and the ringtone
	 * entry also needs telephony; with no playlist or an invalid index the menu is left empty.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int selectedPosition)
	{
		AudioItem item;
		int index = selectedPosition;

		if (playlist != null && playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneCapable())
			{
				menu.add(MENU_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(MENU_GROUP_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * The SAVE intent carries only the filename, so the playlist is first made the manager's
	 * current playlist for the save to use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.Audio303962.PlaylistManager.action.SAVE",
				null, this, Audio303962_PlaylistManager.class);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.PlaylistManager.extra.FILENAME",
				"Audio303962_playlist.json");
		Audio303962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * For expandable playlists only: ads are refreshed, then an EXPANDED status runs the expansion
	 * again, SAVED reloads the file with the one-day limit, and any other status reloads only when
	 * no playlist is held.
	 */
	@Override
	protected void onRestart()
	{
		PlaylistStatus status;

		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			status = Audio303962_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
			else if (playlist == null)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that a non-configuration instance is being retained; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds the player and resets both bind flags so onStart binds again, unregisters and nulls
	 * each receiver so onStart registers fresh ones, drops the cached views and stops the refresh
	 * spin.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if appropriate.
		if (playlistExpandable && !Audio303962_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	/**
	 * Writes everything onCreate restores, under the same keys. The scroll offset is read from the
	 * live view only while the info dialog is showing; otherwise no TrackInfoScrollY is written
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState)
	{
		View scroll;

		super.onSaveInstanceState(instanceState);

		if (trackInfoItem != null)
		{
			instanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		instanceState.putString("LastBad7Html", lastBadHtml);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			scroll = trackInfoView.findViewById(R.id.scrollview);

			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);

		instanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on each pause so the list returns to the same rows when the activity resumes or is
		// recreated.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Collapses the refresh action view when the menu exists and always clears a deferred spin
	 * request.
	 */
	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressOnReady = false;
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise records the request so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}

	/**
	 * Play gives the service this activity's playlist and plays its current index (0 without a
	 * playlist), even if the service was playing another list. Prev and next go through the
	 * service only while it holds this playlist; otherwise they move the local current index and
	 * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, then
	 * ONE_TRACK, then ALL_TRACKS, then OFF, each change with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent;
		int index;
		int id;

		if (view != null)
		{
			id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", index);
					intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();

				switch (repeat)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both of its exits clear showingTrackInfo. Cancelling the progress
	 * dialog cancels the running metadata task, clears the pending item and removes the dialog so
	 * the next request creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int which)
	{
		Dialog dialog;
		ProgressDialog progress;

		switch (which)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);

				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_GET_TRACK_INFO:
				progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(which);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before each show of a managed dialog. For the info dialog it fills the title, or a
	 * no-title text, and shows each optional section (artist, album, year, stream text,
	 * description) only when its text is non-empty, hiding heading, divider and text together
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		TextView artistView, titleView, albumView, yearView, shoutcastView, descriptionView;
		View artistLine, artistHeading, albumLine, albumHeading, yearLine, yearHeading,
				shoutcastLine, shoutcastHeading, descriptionHeading, descriptionLine;

		super.onPrepareDialog(which, dialog);

		switch (which)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the description's
							// height is known, and restores the offset kept across recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}

				break;

			// Starts the fetch for trackInfoItem: stream metadata for a live stream whose URI is
			// not lastBadHtml, asset metadata for bundled assets, and cache metadata for
			// everything else. Each result arrives through a listener that ends in showTrackInfo.
			case DIALOG_GET_TRACK_INFO:
				final AudioItem infoItem = trackInfoItem;

				if (infoItem != null)
				{
					if (infoItem.trackType.isLiveStream())
					{
						if (isNewBadHtml(infoItem.uri))
						{
							StreamMetadataTask streamMetadataTask;

							streamMetadataTask = new StreamMetadataTask(new Audio303962_MetadataListener(this, infoItem));

							metadataTask = streamMetadataTask;
							streamMetadataTask.execute(new String[]{infoItem.uri});
						}
						else
						{
							// A URI equal to lastBadHtml skips the fetch and shows the dialog with
							// empty stream info.
							showTrackInfo(infoItem, StreamInfo.empty());
						}
					}
					else
					{
						CacheMetadataTask task;
						AssetFileDescriptor afd;
						String assetPath, folder;
						AssetMetadataTask assetTask;

						Audio303962_TrackInfoLoadedListener listener = new Audio303962_TrackInfoLoadedListener(this, infoItem);

						if (infoItem.isAsset())
						{
							assetTask = new AssetMetadataTask(listener);
							metadataTask = assetTask;

							try
							{
								assetPath = infoItem.uri;
								folder = playlist != null ? playlist.folder : null;
								// The asset path is folder/uri when the playlist has a non-empty
								// folder: folder "audio" and uri "a.mp3" give "audio/a.mp3";
								// otherwise the uri is used alone.
								assetPath = (folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath);
								afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the pending fetch is cleared
								// and, on the handler, an error toast is shown and the progress
								// dialog removed.
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											String message = getString(R.string.error_getting_metadata, infoItem.title);
											showToast(message);
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							task = new CacheMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[]{infoItem.uri});
						}
					}
				}
				else
				{
					// With no pending item, a track-not-available toast is posted.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(Audio303962.this, R.string.track_not_available,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder, syncs the seek bar and stops the blinker if paused.
		// If the service already holds a non-empty playlist that isSamePlaylist matches, the
		// activity adopts the service's instance so both share one object; if it holds none or an
		// empty one, it receives the activity's playlist without autoplay; a different playlist is
		// left alone. A pending refresh then starts track 0, and the icons follow the stored
		// modes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			PlaylistAdapter adapter;
			Playlist loaded;

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.stop();
				}
			}

			// Compare our playlist with the one in the service and update either side as needed.
			if (playlist != null && audioService != null)
			{
				loaded = audioService.getPlaylist();

				if (loaded != null && loaded.size() != 0)
				{
					if (playlist.isSamePlaylist(loaded))
					{
						playlist = loaded;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(loaded);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Update the repeat/shuffle icons/menu to match the service state
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService field keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Moves the local current index, then, if the adapter has an item at that index and the
	 * service is connected, hands the playlist to the service with start position 0 and sends the
	 * play action with the index. trackTitleView is reset so updateSeekBar refills the title from
	 * the service; if the service is not bound, the same play intent is used to bind it.
	 */
	private void playTrackAt(int index)
	{
		PlaylistAdapter adapter;
		AudioItem item;
		Intent intent;

		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * On connect, keeps the cache service and asks it to load this activity's cache file;
	 * disconnect clears the bound flag and pendingService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio303962_cache.dat");
		}
			
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. blinkOn is declared
	 * below, but it is read only when the runnable runs, after construction has set every field.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	@Override
	protected void setContentView()
	{
		// Installs audio_main as the activity's layout.
		setContentView(R.layout.audio_main);
	}
}
