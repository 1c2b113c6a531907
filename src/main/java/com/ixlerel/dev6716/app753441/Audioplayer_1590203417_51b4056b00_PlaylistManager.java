/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus helpers can answer from other
 * components. The static currentPlaylist links the actions: a successful load sets it, expand
 * reads it and replaces it with the expanded result, and save writes it to a file. Cancel requests
 * are acted on in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev6716.app753441.Playlist.PlaylistExpander;
import com.ixlerel.dev6716.app753441.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590203417_51b4056b00_PlaylistManager extends IntentService {

	public static String getPrefix() {
		return "com.ixlerel.dev6716.app753441.Audioplayer_1590203417_51b4056b00.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.ixlerel.dev6716.app753441.Audioplayer_1590203417_51b4056b00.PlaylistManager";

	static final String LOAD_ACTION = getPrefix() + "action.LOAD";
	private static final String SAVE_ACTION = getPrefix() + "action.SAVE";
	private static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
	private static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";

	private static final String LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String SAVED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String EXPANDED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.STATUS";

	/**
	 * 86400000 ms is 24 hours, the age limit used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy write status and the cancel-related fields on
	 * the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared with callers through the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1590203417_51b4056b00_PlaylistManager() {
		super(Audioplayer_1590203417_51b4056b00_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 turns the expiry check off in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
		    Audioplayer_1590203417_51b4056b00_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the load succeeds and the playlist is fresh, and status records why it
	 * is null. Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is
	 * 90000000, the playlist counts as expired, the status becomes STALE and null is returned. If
	 * the loader was cancelled, the status stays LOADING and onHandleIntent reports the
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = now - loader.timestamp;
					// check maximum age of playlist
					boolean isExpired = (maxAgeMillis > 0)
					    && (ageMillis < 0 || ageMillis > maxAgeMillis);
					if (!isExpired) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// LOADED_BROADCAST.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
		    PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1590203417_51b4056b00_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1590203417_51b4056b00_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1590203417_51b4056b00_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
		    PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step, because the broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	/**
	 * Sends the current status so receivers can tell which failure or cancellation happened. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final String action = ERROR_BROADCAST;
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		final String action = SAVED_BROADCAST;
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent. onCreate runs before onHandleIntent is called.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not marked cancelled.
		// The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				    DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was read.
					final boolean interrupted = cancelled || (loader != null && loader.isCancelled())
					    || (expander != null && expander.isCancelled());
					if (interrupted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Report loaded playlist to observers
						if (playlist != null) {
							final String notification = LOADED_BROADCAST;
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(notification);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							Audioplayer_1590203417_51b4056b00_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// playlist is null
						// Report to observers that the playlist was not loaded
						final String notification = NOT_LOADED_BROADCAST;
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(notification);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING after a
						// cancelled loader, which tells receivers why nothing loaded.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// The four string-array resource ids come from extras and default to 0 when they
				// are missing.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audioplayer_1590203417_51b4056b00_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false.
					// The save flag is then read from the extra, and savePlaylist turns the null
					// filename into ERROR_SAVING.
					boolean save = !"".equals(filename)
					    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					    : false;
					// Checked once before expanding. A cancel that arrives during expand() is
					// caught through the expander after it returns.
					if (!cancelled) {
						if (playlist != null) {
							Resources res = this.getResources();
							if (res != null) {
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expander gets the source playlist's metadata, so the
									// expanded playlist keeps its author, image, description,
									// genre and folder.
									expander.author = playlist.author;
									expander.image = playlist.image;
									expander.description = playlist.description;
									expander.genre = playlist.genre;
									expander.folder = playlist.folder;
									expandedPlaylist = expander
									    .withResources(files, titles, descriptions, trackTypes).expand();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					final boolean interrupted = expander != null && expander.isCancelled();
					if (interrupted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist object, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(playlist);
						// Report expanded playlist to observers
						if (expandedPlaylist != null) {
							final String notification = EXPANDED_BROADCAST;
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(notification);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1590203417_51b4056b00_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// save the expanded playlist
						if (save) {
							// Runs on the same worker thread, so the status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left here. If that is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = Audioplayer_1590203417_51b4056b00_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early. Every other path, including a null playlist, an empty filename or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so onDestroy and onStartCommand act on this save
			// loader from now on.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be busy. Setting these flags is
		// what interrupts a running load or expand. Once cancelled is set, it stays true for this
		// service instance.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The super call still queues the cancel intent, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
