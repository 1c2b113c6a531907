/*
 * Runs a playlist screen: a track list with play, pause, previous and next, a seek bar, shuffle
 * and repeat toggles, a track info dialog, and per-row actions for system sounds, sharing and the
 * download cache. Playback is handled by AudioService and caching by AudioCacheService; both are
 * bound in onStart and unbound in onStop. Their connection callbacks reconcile the shared
 * `playlist` field with the service's playlist and start CacheSyncTask once both services are up.
 * Playlists come either straight from resource arrays or through the playlist manager service,
 * which answers with local broadcasts and hands results over through its static getLoadedPlaylist.
 * Shuffle and repeat modes persist in shared preferences.
 */
package com.ixlerel.dev6716.app753441;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as the click listener for the transport and mode buttons and as both row listeners of
 * PlaylistAdapter; refreshList passes this instance to the adapter constructor three times, once
 * for each role.
 */
public class Audioplayer_1590203414_f3f3d4b9a1 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed showDialog and removeDialog calls. The progress dialog (3) is
     * shown first, and its onPrepareDialog starts the metadata lookup; the lookup's callbacks
     * remove it and open the info dialog (2).
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes, also stored in pendingRequestCode; onRequestPermissionsResult and
     * the direct path in requestStoragePermission map 1, 2 and 3 to the ringtone, notification and
     * alarm types of RingtoneManager.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION = 2;
    private static final int RC_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids name the action, while the item id carries the track position, so
     * onContextItemSelected reads both back from the chosen MenuItem; groups 11 to 19 are matched
     * there as literal numbers.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * 86400000 ms is 24 hours, passed to the playlist manager as the maximum age of the saved
     * playlist file; onCreate passes 0 instead while track info is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * The same file name goes into the load, save and expand intents, so all three manager actions
     * work on one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1590203414_f3f3d4b9a1_playlist.json";

    private static boolean defaultsEnabled = true;
    /**
     * Static, so a single reachability checker is shared by every instance of this activity;
     * isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several places
     * compare it with R.string.no_track, and it is saved as "StatusText".
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks it for null first, because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by the cache connection callbacks; onStop unbinds the cache service only
     * while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
     * inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache sync pass; onStop cancels it, so its loop stops at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Text fields of the info dialog. They are written before showDialog, rendered in
     * onPrepareDialog and carried through onSaveInstanceState, so a recreated activity can show
     * the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being looked up; non-null means the progress dialog is up. It is
     * saved as "GettingTrackInfo", and its presence makes onCreate treat the restore as a track
     * info restore.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    LoadTask metadataTask;
    /**
     * Uri of a live stream whose status lookup reported code -1 or -3; hasNewHtml then skips a new
     * online lookup for it. Because the field is volatile, a write made on any thread is visible
     * to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.loadFromResources reports an expandable playlist. It selects the manager
     * path (load, expand, save) in onCreate, onRestart and onStop, and survives recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when needRefreshAction was true at menu creation;
     * while it is null, startRefreshAnimation defers through refreshAnimationPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it, and instance state keeps it as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimationPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. Its OK button and cancel both clear it,
     * and it is saved so onCreate can decide how fresh the playlist load must be.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It can be the very instance held by AudioService when
     * onServiceConnected adopts the service's copy, and then index and state changes are shared
     * between the two.
     */
    private Playlist playlist;
    private AudioCacheControl cacheObserver;
    /**
     * Widget references looked up lazily by their setters; onStop clears seekBar and
     * trackTitleView, so both are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from ThemeNames, and the share fallback text
     * uses it.
     */
    int themeIndex = -1;
    /**
     * Carry a sound action across the permission dialog, the write-settings screen and the system
     * permission prompt. -1 in either field means nothing is pending, and onActivityResult resumes
     * only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * 0xdfffffff is white with alpha 0xdf (223 of 255); applyToolbarColor replaces both colors
     * with theme-derived ones.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested blocks a second bindService in onStart while the first connection is still
     * pending; onStop clears both flags along with the unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped by each blink tick; the tick applies the old value before flipping it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of
     * onServiceConnected or refreshList reaches it first, with both playlist and service ready,
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Takes the service object from the in-process binder's serviceRef. audioService must
            // be set before updateSeekBar and isPlayingThisPlaylist below, because both read it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service paused on this same playlist restarts the blinking time display that marks
            // a pause.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }
            // Reconciles the playlists. A non-empty service playlist that isSamePlaylist as ours
            // replaces our field, so both share one instance; a missing or empty one receives
            // ours; a different non-empty one is left alone, and the service keeps it.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The adapter is pointed at the service's instance too; otherwise the rows
                        // would show a cursor that the service never moves.
                        playlist = servicePlaylist;
                        // This reset of trackIndex to 0 and auto start to false goes with every
                        // playlist handover in this class.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                // The intent's autoplay track takes precedence over playFirstTrack; both are
                // cleared after one play, so a reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateIndicators();
            // Starts the cache sync only if the cache service is already connected; otherwise the
            // cache connection callback starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects "audio_cache.dat" as the current cache item and then passes this screen's
            // own cache file name to mergeAndDelete, in that order.
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1590203414_f3f3d4b9a1_cache.dat");
            // Whichever of the two connections completes second actually runs the sync, since
            // startCacheSync needs both services.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheObserver is dropped together with the connection.
            cacheObserver = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        // Scheduled by BlinkHandler between startBlink and stopBlink.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Example: with timeVisible false, the first tick hides the time, the next shows
                // it, and so on.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The chain ends as soon as isPlaying returns
     * false, and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 marks an unknown position; the bar still receives -1, but the text falls
                    // back to "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track, always wrapped in R.string.listening_to. Example: title
     * "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)"; with album "Live"
     * as well it gives "Song (Live, Band, 1999)"; with only a year it gives "Song (1999)".
     */
    private String getNowPlayingText(AudioItem current)
    {
        String text = "";
        if (current != null)
        {
            String title = current.title;
            if (title != null && title.length() > 0)
            {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when album, artist or year is non-empty, so a bare
                // title stays unadorned.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasArtist)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }

                // An active item also gets its uri appended after a space.
                if (current.isActive())
                    text = (title.length() > 0 ? title + " " : title) + current.uri;
                else
                    text = title;
            }
            else
            {
                // Without a title, the uri alone is used; with neither, the format receives an
                // empty string.
                String uri = current.uri;
                if (uri != null && uri.length() > 0)
                    text = current.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Ensures write access to external storage before a sound is set. Without permission it either
     * explains first in a rationale dialog or asks the system directly, then returns; the answer
     * comes back in onRequestPermissionsResult, which uses pendingTrackIndex. With permission it
     * starts the sound service call at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // Stored first because every asynchronous branch below reads these fields later instead of
        // the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // One listener serves both buttons; only OK proceeds to the system
                                // prompt, and any other button clears the pending action.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1590203414_f3f3d4b9a1.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the dialog without a button also clears the pending
                                // action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Permission is already granted, so the request code picks the sound type directly.
        // Unknown codes do nothing, and the pending fields are cleared either way.
        switch (requestCode)
        {
            case RC_SET_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RC_SET_NOTIFICATION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RC_SET_ALARM:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than the given
     * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxLoadedAgeInMilliseconds)
    {
        Intent intent = new Intent("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadedAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Completion path of an online stream lookup: it clears the lookup state at once, then posts
     * the dialog swap to the main thread, where dialog calls must run.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // rebuilds it through onCreateDialog and onPrepareDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    // A new info dialog starts scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. A result that is null or is the same object as
     * DownloadResult.empty() leaves only the title and an empty status block. Otherwise the
     * description follows the title after a blank line, and five status lines are built: online
     * state, current and total listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result)
    {
        String statusLines;
        if (result != null && result != DownloadResult.empty())
        {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0
                    ? item.title + sep + sep + result.getDescription() : item.title;
            statusLines = getString(result.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.totalListeners) + sep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            statusLines = "";
        }
        trackInfoShoutcast = statusLines;
        // Streams carry no tag fields, so these are cleared and onPrepareDialog hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Tints the shuffle button: active color for SHUFFLE, inactive color plus the plain shuffle
     * icon otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int colorFilter;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and, separately, to the service's playlist. It then
     * updates the button, saves the mode and shows the notice if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service's playlist holds the same items as ours, it is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast and before
                // any later getSavedShuffleMode.
                ed.commit();
            }
        }

        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * Shows the repeat mode: the repeat-one icon for ONE_TRACK and the repeat icon otherwise,
     * tinted active for ONE_TRACK and ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int colorFilter;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode, for the repeat mode: service, our playlist, button,
     * preference "REPEAT_MODE", then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * One listener handles both buttons through its which argument; the cancel listener covers
     * back press and outside touches, which fire no button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while audio plays from this very playlist; in every other case
     * the play button shows, so playback of another list leaves this screen looking stopped.
     */
    private void updatePlayPause(boolean playing)
    {
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it asks the
     * cache service for the full path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Syncs the playlist's cache states once both services are connected.
    private void startCacheSync()
    {
        if (audioService != null && cacheService != null)
        {
            // The task receives the activity before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /* The helpers of the track info listeners $17 and $18: the lookup is over, the dialog opens. */
    void clearTrackInfo()
    {
        metadataTask = null;
    }

    void prepareTrackInfoDialog()
    {
        trackInfoItem = null;
    }

    void updateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null uri other than the last one marked bad; a null lastBadHtml lets every
     * non-null uri through.
     */
    private boolean hasNewHtml(String uriString)
    {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * Route used when the app may not change system settings. After the user agrees, the system
     * screen for this package opens, and onActivityResult continues with requestStoragePermission
     * once access is granted.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev6716.app753441"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded playlist to the service. If the service's playlist is a different
        // object describing another playlist, nothing is handed over. If it is a different object
        // of the same playlist, the current index is carried over: the old index when its item
        // still matches the service's current item, otherwise that item's position, then its uri's
        // position, in the new list. Example: old index 3 on item X with the service playing X
        // sets index 3, if valid.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // Playlist.reset() runs whenever the service already holds a playlist, before any
                // comparison.
                Playlist.reset();
                // If the service already holds our own instance, the index mapping is skipped and
                // only the playback state is copied.
                if (!oldPlaylist.isSameInstance(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSameItems(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list's size, leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list inherits the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * A single Toast is kept and retargeted, so quick repeated toggles replace the text instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. -1 derives the active color from the toolbar theme; if no theme
     * is set, the previous activeColor stays. The inactive color is the theme's accent, or the
     * active color when there is no theme. Play, pause, prev, next, title and both times take the
     * active color; shuffle and repeat take the inactive one.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, themeResId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, a non-live source and,
     * for ringtones only, a phone radio. The first failure shows a long toast and returns.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and it
     * reports back through SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without telephony; only the
        // ringtone type needs a phone radio.
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev6716.app753441.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev6716.app753441.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev6716.app753441.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Plays a row. The playlist cursor moves even when nothing is played. Playback needs an
     * adapter row at that position and a connected service, which receives our playlist and a play
     * intent carrying the track index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev6716.app753441.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // startService alone does not connect this activity. When unbound, the same intent is
            // bound, and onServiceConnected refreshes the seek bar instead.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the three types handled here.
     */
    private String getRingtoneLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Saves the text in statusText first, so it is kept for instance state even if the view is not
     * inflated.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A skeleton playlist with
     * path, modes and this class name as id goes into the manager's static slot first; the EXPAND
     * intent then names the four arrays and asks for saving afterwards. The refresh spinner runs
     * until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status does.
     */
    private void startExpandingPlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1590203414_f3f3d4b9a1/playlist_1";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590203414_f3f3d4b9a1_track_files);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590203414_f3f3d4b9a1_track_titles);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590203414_f3f3d4b9a1_track_descriptions);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590203414_f3f3d4b9a1_track_types);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: it creates the adapter on the first call, otherwise swaps the
     * adapter's playlist, and then restores the saved scroll position.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590203414_f3f3d4b9a1));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restorePosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is preparing, or
                // when it is paused on another playlist; a service paused on this playlist stays
                // paused.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The autoplay track is consumed even when the condition above skipped playback.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a first-track request, the method returns here and leaves playFirstTrack
                // unchanged.
                if (!playFirstTrack)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            playFirstTrack = false;
        }
    }

    /**
     * Named preferences shared by every activity that uses this name, unlike getPreferences below,
     * which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlerel.dev6716.app753441.AudioActivity", MODE_PRIVATE);
    }

    /**
     * When preferences are available, the saved value (default OFF) always wins; the playlist,
     * then the service, then OFF are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls the list to the "listIndex" saved by savePosition, or to the top if nothing was
     * saved.
     */
    private void restorePosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION mapped to 0, plus the
     * playlist's playback state and current index when a playlist exists. Nothing is saved without
     * a layout manager.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Zeroes the progress and the current time without touching the total time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The test used throughout for whether the service's playlist is this screen's playlist; false
     * whenever either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device that returns no TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE
     * counts as no radio.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state, so a read-only mount fails this
     * check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner in place of the refresh item. Before the menu exists, the request is
     * remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        refreshAnimationPending = pending;
    }

    /**
     * Also clears the pending flag, so a stopped animation is not replayed by the next menu
     * creation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshAnimationPending = false;
    }

    /**
     * Syncs the bottom controls with the service. For this playlist with a track it sets the
     * maximum from the duration, the position, both times, a one-second poll while playing and a
     * fresh seek listener. Without a track only the progress is zeroed. For another playlist
     * everything is reset to "no track" and the rows are refreshed.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no title is shown yet or the title
                    // still reads "no track", so a newer now-playing text is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());
                    int seekPosition = audioService.getPosition();
                    String currentTime;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the time text follows the thumb in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the playlist through the manager. The playlist goes through the manager's static slot
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes both buttons from getShuffleMode and getRepeatMode.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Makes the time visible again, so a blink stopped in its hidden phase does not leave the time
     * hidden.
     */
    private void stopBlink()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id is the action and the item id is the row position. Track
     * info needs an item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneRadio())
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1590203414_f3f3d4b9a1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Decides by canWriteSettings rather than by resultCode. With access granted, the pending
     * action moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands our playlist to the service first, so pressing play switches the
                    // service to this list at our current index (0 without a playlist).
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev6716.app753441.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // When the service plays this list, prev goes to the service; otherwise only our
            // cursor moves back and the rows redraw.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Next without the service moves only our own cursor, as a manual advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE, with a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the row actions. The group id picks the action, and the item id is the row position set
     * in onCreateTrackContextMenu or by the adapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 marks items not built with a row position; they go to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    // Setting trackInfoItem before showDialog matters, because the progress
                    // dialog's onPrepareDialog reads it to start the lookup.
                    trackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case MENU_RINGTONE:
                // Sound actions first ensure system settings access, then storage permission; both
                // steps store the action and row in the pending fields.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(RC_SET_RINGTONE, itemId);
                    else
                        requestWriteSettings(RC_SET_RINGTONE, itemId);
                }
                break;

            case MENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(RC_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettings(RC_SET_NOTIFICATION, itemId);
                }
                break;

            case MENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(RC_SET_ALARM, itemId);
                    else
                        requestWriteSettings(RC_SET_ALARM, itemId);
                }
                break;

            case MENU_SHARE:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            String text = getNowPlayingText(trackItem);
                            // An empty text falls back to the theme name.
                            String message = text.length() == 0
                                    ? getString(R.string.listening_to, ThemeNames.getName(this, themeIndex))
                                    : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Downloads a playable non-live track and plays it when the download finishes. A
            // PendingIntent wraps a PLAY intent carrying the row, the playlist id, the manager's
            // action prefix, the title, and a second PendingIntent that reloads the saved
            // playlist.
            case 11:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isPlayable() && !selected.source.isLive())
                    {
                        // Two separate codes from RequestCodes keep the play and load
                        // PendingIntents apart. PendingIntents with equal intents and equal codes
                        // resolve to the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ixlerel.dev6716.app753441.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the play
                            // PendingIntent to the cache service.
                            if (cacheService != null)
                            {
                                cacheService.download(selected.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixlerel.dev6716.app753441.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay for a playable non-live track, either directly or
            // by intent as above.
            case 12:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isPlayable() && !selected.source.isLive())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.ixlerel.dev6716.app753441.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;

            // Cancels only through a bound cache service; without one, the selection is ignored.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                        cacheService.cancelDownload(selected.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause here, and stop in group 17, act only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts a track from the beginning. For the current track of this playlist it seeks
            // to 0 and clears the saved progress; for another row only the saved progress is
            // cleared, which needs the cache service. The rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file, either directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ixlerel.dev6716.app753441.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;

            default:
                // Other groups go to the superclass, whose answer is returned.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen and picks the playlist source. Saved state restores the dialog fields,
     * the title, the flags and the refresh state. If the manager is already loading or expanding,
     * its result will arrive as a broadcast; otherwise an expandable playlist is loaded from the
     * saved file, and a fixed one is built from the resource arrays on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590203414_f3f3d4b9a1_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with an id set
            // on the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = ThemeNames.getIndex(this);

        // True when the info dialog was showing, or a lookup was in progress, before recreation.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null)
        {
            // -1 when the intent carries no autoplay request.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        if (!Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.loadFromResources(this,
                    R.array.Audioplayer_1590203414_f3f3d4b9a1_track_types,
                    R.array.Audioplayer_1590203414_f3f3d4b9a1_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 24 hours old; while track info is
                // being restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1590203414_f3f3d4b9a1/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_files,
                        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_titles,
                        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_descriptions,
                        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_types);
                resourceExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                // A non-expandable playlist is complete at build time, so the list shows at once
                // without the manager.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // The flags are recomputed only on a fresh launch; after recreation, the saved
                // values already hold them.
                needRefreshAction = playlistExpandable = Playlist.loadFromResources(this,
                        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_types,
                        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_files);
            }
            // An expansion in progress gets its spinner back; the menu may not exist yet, so the
            // spinner can be deferred.
            if (Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. For the info dialog, both OK and cancel clear
     * showingTrackInfo, so the flag tracks visibility for instance state.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops only a lookup that is still running; removeDialog
                // then discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share becomes an always-visible action or is removed, and the
     * refresh item is kept only when needRefreshAction is true, in which case a deferred spinner
     * is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running lookup and drops the references that callbacks could still reach after
     * destruction.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Jumps to the service's current index only when the service plays this list and
                // has a track.
                if (isPlayingThisPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
                savePosition();
                startExpandingPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items act only when a playlist exists; without one they are left to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: with a service track, the listening text with its title (unless it reads
            // "no track"), plus the uri after a space for an active item; otherwise the local
            // current item's now-playing text; an empty result falls back to the theme name.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isActive())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, ThemeNames.getName(this, themeIndex))
                        : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The mode is applied but handled stays false, so the superclass still sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, renders the stored fields; each optional section (artist, album, year,
     * status, description) shows its heading, divider and text only when its text is non-empty.
     * For the progress dialog, starts the matching metadata lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows R.string.track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's views are laid out; it
                            // restores the saved offset after recreation, or 0 for a new dialog.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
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
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams query their server status online unless the uri was last marked
                // bad; in that case the dialog opens at once with an empty result.
                if (item.source.isLive())
                {
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        OnlineMetadataTask streamTask = new OnlineMetadataTask(new OnlineMetadataTask.DownloadListener()
                        {
                            @Override
                            public void onDownloadComplete(DownloadResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onDownloadStatus(String response, int statusCode)
                            {
                                // A page that is no status page is not asked for again.
                                lastBadHtml = statusCode == -3 || statusCode == -1 ? item.uri : null;
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                        // The return leaves the progress dialog up until showTrackInfo replaces
                        // it.
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                trackInfoItem = item;
                // Shared completion listener for asset and file lookups. It posts to the main
                // thread, prefers the tag title over the item title, and takes album, artist and
                // year from the tags.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
                        // opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Other items are read from their uri by LocalMetadataTask.
                LocalMetadataTask fileTask = new LocalMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }

            // With no item to look up, the spinner is removed, posted so it runs after this
            // prepare call.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; OFF is the
     * default for any other repeat value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first grant result decides; whatever the outcome, the pending action is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RC_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RC_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RC_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After a restart, a playlist in EXPANDED status is expanded again, and one in SAVED status is
     * reloaded if it is at most 24 hours old; fixed playlists need neither.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startExpandingPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, flags and title under the keys that onCreate reads back. The scroll
     * offset is taken from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers each of the three local receivers that is not yet
     * registered, and syncs the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both binds are skipped while a bind is pending or held, and they are attempted together;
        // the cache binding has no flag of its own in this check.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev6716.app753441.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain intent; its connection callback starts the
            // cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753441.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753441.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6716.app753441.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is undone too.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag is checked first.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color tints the background of the controls; colorMenuItem (or the theme, when it is
     * -1) colors the controls themselves.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorMenuItem)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(colorMenuItem);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reports the SetRingtoneService outcome as a short toast: the success text, or the error
     * message carried by the intent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev6716.app753441.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_SHORT).show();
            }
            else if ("com.ixlerel.dev6716.app753441.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(context, intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace ours, get the saved
     * modes, are synced to the service and shown; a load failure triggers an expansion from
     * resources; an ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                boolean serviceFollowsPlaylist = true;
                // Decided before `playlist` is replaced: the service follows when it is connected
                // and holds either no playlist or the same one as ours. && binds tighter than ||.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceFollowsPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // The loaded playlist is written back at once.
                    savePlaylist();
                    // A following service gets the new instance even if syncServicePlaylist
                    // returned early.
                    if (serviceFollowsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
                return;
            }
            if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // There is no usable saved file, so the playlist is rebuilt from resources.
                startExpandingPlaylist();
                return;
            }
            if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean serviceFollowsPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceFollowsPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (serviceFollowsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stopped even when no playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Acts only on ERROR broadcasts; the STATUS extra must be a PlaylistStatus name, or
            // valueOf throws.
            if (!"com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev6716.app753441.Audioplayer_1590203414_f3f3d4b9a1.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusText = intent.getStringExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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

    /**
     * Mirrors AudioService broadcasts into the controls; broadcasts are ignored unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlerel.dev6716.app753441.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // Preparing shows the pause button and zeroes the time while the track
                        // loads.
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlink();
                        // Stopped blanks the title unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        // Paused starts blinking the current time.
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.ixlerel.dev6716.app753441.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev6716.app753441.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            if ("com.ixlerel.dev6716.app753441.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track"; a non-empty one is blanked while the
                // service is stopped and the title shows something other than "no track".
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR has an effect here; its message, when present, replaces the title.
            if (!"com.ixlerel.dev6716.app753441.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev6716.app753441.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, String, Object>
    {
        /**
         * Set by startCacheSync before execute; every read of playlist and services goes through
         * it.
         */
        Audioplayer_1590203414_f3f3d4b9a1 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a service
         * connected, pinned entries lose the pin when caching is off or the file is gone.
         * Downloaded unpinned entries are pinned if the file is there and reset to NONE if not.
         * Queued entries are queued again, stale PLAYING or STREAMING rows become STOPPED, and the
         * current row takes the service's state. Without a service, only the pin pass runs.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // The re-queue step below runs when CacheSettings.isCleanupEnabled returns true.
                boolean autoDownload = CacheSettings.isCleanupEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, currentItem is AudioItem.emptyItem(), and the
                    // samePlaylist test below also keeps every row from being marked current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int n = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each round lets onStop end the pass early.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // When another playlist is playing, items are matched against
                            // emptyItem, so no row counts as current.
                            boolean currentTrack = item.isSameItem(currentItem);
                            if (activity.cacheService.isItemLoaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    // A downloaded entry always counts as a change, even when its
                                    // pin is only confirmed.
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only playable, non-live items are queued.
                                    if (item.isPlayable() && !item.source.isLive())
                                        activity.cacheService.queueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentTrack))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && currentTrack)
                            {
                                CacheItem.CacheState newState;
                                // Playing gives STREAMING or PLAYING, depending on isStreaming;
                                // paused gives PAUSED; any other state leaves the row as it is and
                                // moves on.
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isItemLoaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // Pinned entries whose file exists under an enabled cache are
                                    // skipped; all other pinned entries lose the pin.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean changed = (Boolean) value;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
