/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker, with the
 * intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus in the
 * status field and in private SharedPreferences, so other components can poll it through the
 * static getStatus, isLoading, isExpanding and isSaving helpers. Each outcome goes out as a local
 * broadcast. The loaded or expanded playlist sits in a static field, so expand and save act on
 * whatever the last load, expand or setCurrentPlaylist call left there. Cancel intents are caught
 * in onStartCommand, before they are queued.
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

public class Audioplayer_1590203415_154ea17036_PlaylistManager extends IntentService {
    /**
     * Actions routed by onHandleIntent; CANCEL is acted on in onStartCommand, and its queued copy
     * does nothing.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; each sender sets only some of EXTRA_STATUS, EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID, so receivers must allow for missing extras.
     */
    static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.ixlerel.dev6716.app753441.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the persisted status; getPreferencesName
     * returns it with a trailing dot appended.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev6716.app753441.Audioplayer_1590203415_154ea17036.PlaylistManager";
    private static final String STATUS_KEY_STATUS = "STATUS";

    /**
     * Mirrors the last persisted status so broadcastError and the not-loaded broadcast can attach
     * it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns the loader and expander, while onStartCommand and
     * onDestroy read and cancel them from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and only ever to true, so every later load or expand handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService labels its worker thread, on which queued intents are
     * handled one after another.
     */
    public Audioplayer_1590203415_154ea17036_PlaylistManager() {
        super("Audioplayer_1590203415_154ea17036_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590203415_154ea17036_PlaylistManager.class);
        intent.putExtra(Audioplayer_1590203415_154ea17036_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any successfully
        // loaded file is accepted whatever its age.
        intent.putExtra(Audioplayer_1590203415_154ea17036_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed. A failed loader records ERROR_LOADING; a cancelled one leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist ret = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the time spent loading is not counted toward the
                // file's age.
                final long started = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = started - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp two days
                    // old, age is 172,800,000, which exceeds the limit, so the result is STALE. A
                    // timestamp later than started gives a negative age, which is also STALE.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after FRESH is persisted, so a status query
                        // made from that callback already sees the new state.
                        AudioService.onPlaylistLoaded(ret);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, which
                // lets receivers of PLAYLIST_NOT_LOADED tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Without the key, the result stays UNKNOWN. A stored string that is not a PlaylistStatus
        // constant name makes valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains(STATUS_KEY_STATUS)) {
            final String status = prefs.getString(STATUS_KEY_STATUS, ret.name());
            ret = PlaylistStatus.valueOf(status);
        }
        return ret;
    }

    public static String getPreferencesName() {
        return SHARED_PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null and empty filenames are both rejected before any loader is created, and the error
        // broadcast carries ERROR_SAVING as its status.
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a later cancel reach this save. onDestroy leaves it
            // alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The field and the preferences are written together, so instance readers and the static
        // getStatus agree once this returns.
        saveStatus(Audioplayer_1590203415_154ea17036_PlaylistManager.STATUS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError or the
        // broadcast reports the previous state.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1590203415_154ea17036_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1590203415_154ea17036_PlaylistManager.getStatus(context);
        // EXPANDING counts as both loading and saving, since an expand can be followed by a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1590203415_154ea17036_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast helper uses it from the
        // worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, an unfinished loader is marked CANCELLED when the service
        // is torn down; an unfinished expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.StoreState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see the request
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1 day is the default maximum age
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of three signals makes the load count as cancelled: the service
                    // flag, a cancelled loader, or an expander left cancelled by an earlier
                    // expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else if (playlist != null) {
                            // broadcast for new playlist loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static current playlist, so a load or setCurrentPlaylist
                // call must come first, or the request ends in ERROR_EXPANDING with no playlist
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1590203415_154ea17036_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // The array resource ids default to 0. Callers must supply all four, because
                    // getStringArray throws Resources.NotFoundException for an id it cannot
                    // resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int fileTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set it
                    // still reaches savePlaylist, which records ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before expansion started skips the expander entirely
                    // and returns early, without saving.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (null != res) {
                            expander = new PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] fileTypes = res.getStringArray(fileTypesResId);
                                // Playlist-level metadata is copied from the current playlist, so
                                // the expanded playlist keeps its description, image, author, url
                                // and folder.
                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;
                                expander.author = currentPlaylist.author;
                                expander.url = currentPlaylist.url;
                                expander.folder = currentPlaylist.folder;
                                // The four arrays are passed together to withResources and
                                // expanded into a new playlist; the current playlist is not
                                // changed here.
                                playlist = expander.withResources(files, titles, descriptions,
                                        fileTypes).expand();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // broadcast for new playlist expanded
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static current playlist with the expanded one, so a
                            // later save or expand uses the expanded tracks.
                            this.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens after the expanded broadcast, so receivers learn of the
                        // expansion before the save's SAVING, SAVED or ERROR_SAVING status is
                        // recorded.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds at this moment; if none is set,
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1590203415_154ea17036_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // at once instead of waiting behind the intent now being handled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to IntentService, which queues it; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
