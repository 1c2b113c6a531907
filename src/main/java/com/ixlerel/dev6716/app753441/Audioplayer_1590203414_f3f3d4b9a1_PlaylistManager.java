/*
 * Runs playlist loading, saving and expansion as an IntentService, so each request is handled in
 * turn on a background worker thread while CANCEL requests are acted on right away from
 * onStartCommand. Every step moves a PlaylistStatus that is kept both in a volatile field and in a
 * private SharedPreferences file, which the static query methods read so other components can
 * check progress without binding. Outcomes go out as local broadcasts carrying the file name,
 * playlist id or status name. The playlist lives in a static field shared by every instance: LOAD
 * and EXPAND replace it, and SAVE and EXPAND read it, so a playlist must be loaded or set before
 * those two actions can succeed.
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

public class Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Copy of the status last passed to setStatus; the broadcasts read this field, while outside
     * callers read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written from onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; only ever set to true here.
     */
    private volatile boolean cancelled;
    /**
     * Both tasks are kept in fields so onStartCommand and onDestroy can cancel work that
     * onHandleIntent is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Static so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * Every action and broadcast name below is built from this prefix, and every extra name from
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app753441.PlaylistManager.";

    public Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component and does not need a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the stale check, because loadPlaylist compares ages only when the
     * limit is positive; without this extra, onHandleIntent would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Receivers learn the kind of failure from the status name; the file name and playlist id are
     * added only when known, so an expand error carries only the id.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Send broadcast that there was an error
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        // Send broadcast that the playlist was saved
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, a getStatus call from another
     * component already sees the new value; if no prefs or editor is returned the write is skipped
     * without notice.
     */
    private void saveStatusToPrefs(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) {
            return;
        }
        e.putString(prefName, status.name());
        e.commit();
    }

    /**
     * Defaults to UNKNOWN before anything has been written; the stored string must be a
     * PlaylistStatus constant name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is set before the prefs write, so a broadcast sent after this call reports the
     * same status that getStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write is not marked cancelled, whereas an
        // expansion is cancelled in every status.
        if (status != PlaylistStatus.SAVING)
            if (fileTask != null)
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
        if (expandTask != null)
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when loading succeeds, is not cancelled and passes the age check;
     * every null return leaves a status behind that onHandleIntent reports. The status is FRESH on
     * success, ERROR_LOADING on failure, STALE when too old and NOT_FOUND when the file is
     * missing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null)
            return playlist;

        try {
            // Taken before loading, so the age is measured from the start of the load and not from
            // its end.
            long currentTime = System.currentTimeMillis();
            // Load playlist from storage
            fileTask.load(this, fileName);
            // A failed task records ERROR_LOADING. A cancelled one returns null without changing
            // the status, so it stays at whatever onHandleIntent last set.
            if (fileTask.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (fileTask.isCancelled() || fileTask.isFailed())
                return playlist;
            // Example: with a 86400000 ms limit and a stored timestamp 90000000 ms before
            // currentTime, the age is 90000000, which is over the limit, so the result is STALE
            // and null; a timestamp later than currentTime gives a negative age and is treated as
            // stale too.
            long ageMillis = currentTime - fileTask.timestamp;
            // Stale check.
            if (maxAgeMillis > 0) {
                if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            // Otherwise, return playlist
            playlist = fileTask.read(this);

            setStatus(PlaylistStatus.FRESH);

            // Let AudioService know a playlist was loaded
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A missing playlist or a null or empty file name ends with ERROR_SAVING and an error
     * broadcast before any task is created.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Setting SAVING here also stops onDestroy from cancelling the write.
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileTask means a CANCEL arriving now marks the save task rather than an
        // earlier load task.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null)
            return;

        try {
            // Save playlist
            fileTask.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is set before the file name is checked, so isLoadingOrExpanding already
            // returns true while the request is being validated.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A non-positive age disables the stale check.
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // The cancellation check comes after loadPlaylist and overrides whatever status it
            // set. An expandTask left over from an earlier expansion that was cancelled also sends
            // this load down the cancelled path.
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            if (cancelled || ((fileTask != null && fileTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Status here is STALE, NOT_FOUND or ERROR_LOADING, and it goes out under the
            // not-loaded action rather than the error one.
            if (playlist == null) {
                // Send broadcast that the playlist was not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                // Send broadcast with playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver that calls getLoadedPlaylist
                // gets the new playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Save loaded playlist
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, fileName);
        } else if (Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_EXPAND.equals(action)) {
            // EXPANDING is set before the playlist is checked, so isExpanding reports true at
            // once.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.loadedPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;

            // The caller must supply all four string-array resource ids; 0 is the default when an
            // extra is absent, and it is not a valid resource id.
            int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns off saving after expansion; a null one passes this check,
            // and savePlaylist then reports ERROR_SAVING.
            boolean shouldSave = false;
            if (!"".equals(fileName))
                shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand
            Playlist newPlaylist = null;
            // A cancel that arrived before this point stops the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the current playlist's id and name, and below it
                    // also takes the playlist's default track fields and folder.
                    expandTask = new Playlist.PlaylistExpander(
                            currentPlaylist.id,
                            currentPlaylist.name);
                    if (expandTask != null) {
                        String[] fileUrls = res.getStringArray(files);
                        String[] titlesArray = res.getStringArray(titles);
                        String[] descriptionsArray = res.getStringArray(descriptions);
                        String[] trackTypesArray = res.getStringArray(trackTypes);
                        expandTask.defaultTrackDescription = currentPlaylist.defaultTrackDescription;
                        expandTask.defaultTrackType = currentPlaylist.defaultTrackType;
                        expandTask.defaultTrackThumbUrl = currentPlaylist.defaultTrackThumbUrl;
                        expandTask.defaultTrackIconUrl = currentPlaylist.defaultTrackIconUrl;
                        expandTask.folder = currentPlaylist.folder;

                        // Expand playlist
                        newPlaylist = expandTask.withResources(fileUrls, titlesArray, descriptionsArray, trackTypesArray).expand();
                    }
                }
            }

            // A cancel during expansion is checked after expand returns and takes priority over
            // any result it produced.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Send the playlist to the AudioService
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (newPlaylist != null) {
                    // Send broadcast with playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the static one before the broadcast, so
                    // receivers and a later SAVE see it.
                    loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // With saving requested, the status moves on from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING, each with its own broadcast.
                if (shouldSave) {
                    savePlaylist(newPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Do nothing. Short-circuited in onStartCommand.
        }
    }

    /**
     * Exposes the prefix from which every action and broadcast name here is built.
     */
    public static String getActionPrefix() {
        return Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Key under which setStatus stores the status name in the PREFS_NAME file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions accepted in incoming intents; createLoadIntent builds a LOAD intent.
     */
    private static final String ACTION_LOAD = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    /**
     * Actions of the local broadcasts sent by this service, all with the default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras read from incoming intents and written into the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
}
