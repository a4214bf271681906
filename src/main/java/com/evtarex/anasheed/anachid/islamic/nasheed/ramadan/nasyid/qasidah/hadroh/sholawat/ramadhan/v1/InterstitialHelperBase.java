package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base helper for showing interstitial ads. Pauses background music while an ad is shown and runs a
 * pending action at the time chosen by the subclass.
 */
public abstract class InterstitialHelperBase {

	boolean enabled = true;

	/**
	 * Holds at most one action; each showAd replaces it, and runPendingAction clears it after
	 * running so it runs at most once.
	 */
	private Runnable pendingAction;

	/**
	 * Indicates whether we are currently tracking the background music playing state in order to resume it back
	 * up later.
	 */
	static boolean stateTracking;

	/**
	 * Stores the most recent song that was being played while going to the background by showing an interstitial.
	 */
	static AudioItem resumeItem;

	/**
	 * Indicates whether the service exists. False if starting it failed.
	 */
	private static boolean serviceExists;

	private static AudioServiceReceiver stateReceiver;

	// Context used to resume the music later
	private static Context appContext;

	/**
	 * Registers the receiver and sets tracking before asking the service to pause, so the Paused
	 * broadcast that follows is not missed.
	 */
	protected static void init(Context context) {

		appContext = context;

		InterstitialHelperBase.registerReceiver(context);
		InterstitialHelperBase.stateTracking = true;

		// Action to tell it to pause if it is playing
		String action = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.PAUSE_IF_PLAYING";

		// startService returns null when no matching service is found; then all tracking state is
		// undone.
		serviceExists = context.startService(
				new	Intent(action, null, context, AudioService.class)
		) != null;

		// Cleanup if we did not get it
		if(!serviceExists) {
			appContext = null;
			InterstitialHelperBase.stateTracking = false;
			InterstitialHelperBase.unregisterReceiver(context);
		}
	}

	// To be called whenever we want to start tracking
	static void registerReceiver(Context context) {

		// Registers only once; later calls while registered do nothing.
		if(stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();

			context.registerReceiver(stateReceiver, intentFilter);
		}
	}

	// To be called for cleanup after calling register
	static void unregisterReceiver(Context context) {
		if(stateReceiver != null) {
				try {
					context.unregisterReceiver(stateReceiver);
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Cleared even when unregistering throws, so the next registerReceiver starts
				// afresh.
				stateReceiver = null;
		}
	}

	/**
	 * Reacts only to STATE_CHANGED broadcasts reporting Paused; other states are ignored.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				String action = intent.getAction();
				if(action != null && action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.broadcast.STATE_CHANGED")) {
					String state = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.STATE");
					// The STATE extra must name a PlayerState constant, since valueOf throws on
					// null or unknown names.
					switch(AudioService.PlayerState.valueOf(state)) {
						case Paused:
							// Only if we're still tracking, and if it was waiting before this
							if(stateTracking) {
								resumeItem = intent.getParcelableExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.CURRENT_ITEM");
								// Only the first Paused after init is stored; later pauses leave
								// resumeItem unchanged.
								stateTracking = false;
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Resume the audio which was previously paused, using the stored context.
	 */
	protected static void resumeAudio() {
		Context context = appContext;
		// Does nothing unless init started the service; appContext is cleared either way, so a
		// second call is a no-op.
		if(context != null && serviceExists) {
			unregisterReceiver(context);

			if(resumeItem != null) {
				String resumeAction = "com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.audio.action.PLAY_IF_PAUSED";
				Intent intent = new Intent(resumeAction, null, context, AudioService.class);
				intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.extra.AUDIO_ITEM", resumeItem);
				context.startService(intent);
				// Cleared so the same item is not resumed twice.
				resumeItem = null;
			} else {
				stateTracking = false;
			}
		}
		appContext = null;
	}

	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Get the run timing to use for the current show once.
	 * @return The run timing to use.
	 */
	protected abstract RunTiming getRunTiming();
	protected abstract boolean canShowAd(Activity activity);

	/**
	 * Trigger showing the ad properly such that the pending action will be run at the appropriate time
	 * whether or not we were successful in showing the ad.
	 * @param activity The activity from which to show the ad.
	 * @param runnable The pending action to run when showing the interstitial ad.
	 * @return True if the ad was shown, false otherwise.
	 */
	public final boolean showAd(final Activity activity, final Runnable runnable) {

		// Put it in the single variable.
		pendingAction = runnable;

		// Precache before showing if we are doing the pending action first
		if(getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdManager.requestNext();
		}

		boolean result = doShow(activity);

		// Precache after showing if it failed or if we are doing the pending action later
		if(!result || getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
			// runPendingAction clears the action, so one already run before showing is not run
			// again here; the next ad is still requested.
			runPendingAction();
			AdManager.requestNext();
		}

		return result;
	}

	/**
	 * Get whether or not the ad helper is currently loaded.
	 * @return True if the interstitial ad is currently loaded.
	 */
	protected abstract boolean isLoaded();

	/**
	 * Attempt to show the ad on the given activity.
	 * @param activity The activity on which to show the ad.
	 * @return True if the ad was shown successfully, false otherwise.
	 */
	protected abstract boolean doShow(Activity activity);

	/**
	 * Load the next interstitial ad.
	 */
	protected abstract void load();

	/**
	 * Called when the ad was loaded.
	 */
	protected void onAdLoaded() {
		// Override in subclasses
	}

	/**
	 * Called when the ad is dismissed.
	 */
	public void onAdDismissed() {
		// Default blank implementation
	}

	/**
	 * Called when the ad is closed. This will run the pending action if the run timing is on closed, and
	 * requests the next ad.
	 */
	protected final void onAdClosed() {

		// Run on closed or failed
		if(getRunTiming() == RunTiming.RUN_ON_CLOSED || getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}

		// Precache once showing is done
		AdManager.requestNext();
	}

	protected final void onAdFailed() {

		// Run on closed or failed
		if(getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
			// With RUN_ON_CLOSED a failure leaves the action pending until the next showAd
			// replaces it.
			runPendingAction();
		}

		// Precache once showing is done
		AdManager.requestNext();
	}
}
