/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current playlist is kept in a static field,
 * so a LOAD must set it before EXPAND or SAVE can use it, and EXPAND replaces it. Every status
 * change is written to shared preferences, so other components can query progress through the
 * static readStatus helpers without binding to the service. Cancel requests arrive in
 * onStartCommand on the main thread. They set volatile flags and cancel the loader or expander
 * that a running request is blocked in.
 */
package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590203411_f840ab6a9a_PlaylistManager extends IntentService {

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them. Each one
	 * carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED				= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED			= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED				= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED					= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR							= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.ERROR";
	/**
	 * Handled in onHandleIntent, except ACTION_CANCEL, which takes effect in onStartCommand.
	 */
	public static final String ACTION_LOAD								= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND							= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE								= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL							= "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.CANCEL";
	/**
	 * The extras use a shorter prefix than the actions and broadcasts, so callers and receivers
	 * must use these constants rather than build the strings.
	 */
	public static final String EXTRA_FILES_RES_ID						= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID						= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID				= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID					= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING				= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME							= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS					= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID						= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS								= "com.ixlerel.dev6716.app753441.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used only when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS					= 24 * 60 * 60 * 1000L;
	
	/**
	 * These are volatile because onStartCommand on the main thread and onHandleIntent on the
	 * worker thread both read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	private static Playlist currentPlaylist;
	
	public Audioplayer_1590203411_f840ab6a9a_PlaylistManager() {
		super("Audioplayer_1590203411_f840ab6a9a_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1590203411_f840ab6a9a_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadFromFile, so a file loaded through this
		// intent is never treated as STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled; onCreate runs before
		// onHandleIntent, so every send path can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the object writing the file, so it is left running; the
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted before any work, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// do load playlist...
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadFromFile(filename, maxAge);
					// Three sources of cancellation are checked: the flag set in onStartCommand,
					// the loader, and an expander left from an earlier EXPAND in this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// processing was not cancelled, so let's check playlist was loaded...
						if (playlist != null) {
							if (playlist != null) {
								// broadcast intent to inform listeners a playlist was loaded...
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// set the global current playlist...
								setCurrentPlaylist(playlist);
								// add relevant extra data...
								broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
								broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// broadcast intent...
								broadcaster.sendBroadcast(broadcastLoaded);
							}
						}
						else {
							// broadcast intent to inform listeners playlist was NOT loaded... (e.g. for menu options)
							Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// add relevant extra data...
							broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
							broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
							// broadcast intent...
							broadcaster.sendBroadcast(broadcastNotLoaded);
						}
					}
					else {
						// processing was cancelled...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist. With none set, the request fails
				// with ERROR_EXPANDING and a broadcast that has no id.
				Playlist toExpand = getCurrentPlaylist();
				if (toExpand != null) {
					// do expand playlist...
					boolean doSave = false;
					Playlist playlist = null;
					String playlistId = toExpand.id;
					// Missing ids default to 0. The four string arrays are read unconditionally,
					// so callers must supply all four resource ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the EXPANDED broadcast.
					if (!"".equals(filename)) {
						doSave =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Cancellation is checked before any resources are read, so a cancel queued
					// ahead of the work costs nothing.
					if (cancelled) {
						// processing was cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (toExpand != null) ? toExpand.id : null);
						return;
					}
					else {
						// we need a playlist to expand!
						if (toExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// do expand current playlist...
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.type);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// add playlist properties to expander and get expanded playlist...
									expander.name = toExpand.name;
									expander.path = toExpand.path;
									expander.folder = toExpand.folder;
									expander.url = toExpand.url;
									playlist = expander.
											withResources(files, titles, descriptions, trackTypes).
											expand();
								}
							}
						}
					}
					
					// processing was cancelled...
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// expanding was not cancelled but playlist was expanded successfully...
						setStatus(PlaylistStatus.EXPANDED);
						// delete cached data from previous playlist...
						AudioService.onPlaylistExpanded(toExpand);
						if (playlist != null) {
							// notify listeners playlist was expanded...
							Intent broadcastExpand = new Intent();
							broadcastExpand.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpand.addCategory(Intent.CATEGORY_DEFAULT);
							// set the global current playlist...
							setCurrentPlaylist(playlist);
							// add relevant extra data...
							broadcastExpand.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// broadcast intent...
							broadcaster.sendBroadcast(broadcastExpand);
						}
						// save expanded playlist (if applicable)...
						if (doSave) {
							// The save runs inside the same request, so the status moves EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING, after the expanded
							// broadcast has gone out.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current is saved. With none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing here... cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, the last also for a loader that reports an error without throwing. A cancelled
	 * loader returns null and leaves the status unchanged.
	 */
	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is stored in the field so that a cancel can reach it during load().
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				// do load...
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// check if playlist is too old...
					long elapsedTime = currentTime - loader.timestamp;
					if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service...
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// saved starts true and is cleared on bad input or on an IOException, so both failures
		// share the single error broadcast at the end.
		boolean saved = true;
		// check filename ok...
		if (playlist == null || filename == null || "".equals(filename)) {
			saved = false;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		}
		// do save if ok...
		if (saved) {
			// This replaces the loader field. Because the status is SAVING, onDestroy leaves this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED and its broadcast are sent only if save returned without throwing.
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so a readStatus call from another component right after
		// sees the new value.
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell CANCELLED_*, ERROR_* and NOT_FOUND apart.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. The preferences name and the "STATUS"
	 * key must match those in saveStatus and setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix() {
		// Matches the leading part of the action and broadcast constants, but not of the extras.
		return "com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.";
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be blocked in load or expand, so
		// cancelling goes straight to the shared loader and expander.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// destroy service when cancelled...
			stopSelf();
		}
		
		// super queues every intent, ACTION_CANCEL included, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
