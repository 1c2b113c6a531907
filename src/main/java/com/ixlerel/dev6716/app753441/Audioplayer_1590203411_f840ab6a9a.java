/*
 * Shows an audio playlist in a RecyclerView above a bar of playback controls, and drives playback
 * through a bound playback service and a bound cache service. The playlist either comes straight
 * from resource arrays in onCreate or goes through a playlist manager service that loads, expands
 * and saves it as a JSON file and reports back through local broadcasts. onCreate builds the views
 * and asks for the playlist, onStart binds both services and registers the broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters. Receivers, service connections and user
 * actions all share the playlist, audioService and audioCacheService fields and check them for
 * null first, since each one arrives asynchronously. Context menu actions set a track as ringtone,
 * notification or alarm sound after permission checks, share it, manage its cache download, or
 * show its metadata in a dialog filled by background tasks.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the screen lands in one of this class's handlers.
 */
public class Audioplayer_1590203411_f840ab6a9a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: ID_GETTING_TRACK_INFO is the
     * progress dialog whose preparation starts the metadata fetch, and ID_TRACK_INFO is the result
     * dialog shown once the fetch ends and the progress dialog has been removed.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * or drop the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // A saved playlist older than this (one day) is reloaded.
    private static final long SAVED_PLAYLIST_TIMEOUT = 86400000L;

    private static boolean defaultFlag = true;
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Stays -1 until onCreate reads ThemeNames.getIndex; the share actions use it to name the app
     * theme when a track has nothing to describe.
     */
    int themeIndex = -1;
    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so every path that uses it checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while it is null, the download, queue and delete actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent cache sync task; onStop cancels it so a task started for this screen stops
     * walking the playlist once the screen is stopped.
     */
    private CacheSyncTask cacheTask;
    private int toolbarBackground;
    /**
     * Last text given to setTrackTitle; saved in instance state, and compared with the no_track
     * string to decide whether a newer title may replace it.
     */
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept while the permission
     * dialog or the settings screen is up; -1 means nothing is pending, and every outcome resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True between cacheConnection's connect and disconnect callbacks; onStop unbinds the cache
     * service only while it is true.
     */
    private boolean cacheBound;
    /**
     * Inflated once by onCreateDialog for ID_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, saved across recreation and reset to
     * 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by the metadata callbacks or fillTrackInfo, read by
     * onPrepareDialog, and round-tripped through the saved instance state; an empty or null string
     * hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; it is parcelled into the saved state, so after
     * recreation the progress dialog's preparation starts the fetch again for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and set to null by each completion path.
     */
    LoadTask trackInfoTask;
    /**
     * URI whose last stream metadata fetch ended with a rejected status; volatile so that a write
     * from any thread is seen by the main thread reading it in hasNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.loadFromResources; when true, the playlist goes through the manager
     * service (load, expand, save), onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; it stays null when refresh is unavailable or
     * before the menu exists, and showRefreshAction and hideRefreshAction skip the view change
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * then shows it. Saved in instance state so the spinner survives recreation.
     */
    private boolean progressRunning;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is true whenever the
     * playlist is expandable.
     */
    private boolean refreshAvailable;
    /**
     * True while the result dialog is up; the OK button and cancel clear it, and onPrepareDialog
     * only refills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist on screen; replaced by the manager's playlist on load or expand broadcasts, and by
     * the service's own copy when the service connects holding the same playlist.
     */
    private Playlist playlist;
    private AudioCacheControl cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick toggles of shuffle or repeat replace the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Colors applied by applyTheme: active for buttons, times and enabled mode indicators,
     * inactive for the shuffle and repeat indicators when the mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected;
     * bindRequested is set when bindService is called. Together they keep onStart from binding
     * twice and tell onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These menu flags gate each context menu entry both when the menu is built and again when the
     * selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Toggled by the blinker on each tick to flip the current-time text between visible and
     * invisible.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it by the metadata
     * callbacks run their dialog work on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once by the service connection or refreshList and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls' background alone; the palette goes on to applyTheme,
     * where -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int palette) {
        if (background != -1) {
            toolbarBackground = background;
            // Music controls in content area:
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarBackground);
            }
        }
        applyTheme(palette);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is created on first use and its
     * text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the two control colors and paints every control. With palette -1 and a toolbar
     * theme present, activeColor becomes that theme's toolbar color; with no theme, activeColor
     * keeps its value. inactiveColor then becomes the theme's accent color, given activeColor as
     * the fallback argument.
     */
    private void applyTheme(int palette) {
        // Check whether there's a toolbar theme to take the active color from.
        if (palette == -1) {
            final int res = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (res != 0) {
                palette = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, res));
                activeColor = palette;
            }
        } else {
            activeColor = palette;
        }
        // Starts equal to the active color, so with no toolbar theme the on and off states of the
        // mode indicators share one color.
        inactiveColor = activeColor;
        final int res = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, res), activeColor);
        }
        // Each lookup is null-checked because the controls come from a ViewStub whose inflation
        // may have failed.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Routes clicks from the six controls bound in onCreate; a null view or an unknown id does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Hands the local playlist to the service, then asks it to play through startService
            // so the service also counts as started and can keep playing after this activity
            // unbinds; the track index sent is the playlist's current index, or 0 when there is no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev6716.app753441.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track;
            // otherwise only the local cursor moves and the list is redrawn to show the new
            // current row.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances while it plays this playlist, otherwise
            // the local playlist advances with AdvanceReason.MANUAL and only the list is redrawn.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, with a toast telling the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows its
            // own toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions come from rows with no adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected reads back; an invalid position adds nothing, so no menu entries
        // appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Use the track title as context menu title.
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry and is only offered when an item exists at the
                // position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones can only be set on devices with a phone radio.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                // Groups 1, 2 and 3 are ringtone, notification and alarm sound and group 4 is
                // share; the same numbers select the branches in onContextItemSelected.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590203411_f840ab6a9a_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user comes back from the write-settings screen: if the setting is now allowed, the
        // remembered sound request goes on to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the selection is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info: the item is stored and the progress dialog shown; preparing that dialog is
        // what starts the metadata fetch.
        if (groupId == 6) {
            // Track info for the selected item.
            if (playlist != null) {
                final AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need the write-settings grant first; without it the request is
            // remembered and the user is asked, and onActivityResult resumes it.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing sends plain text through an ACTION_SEND chooser; no activity starts when
                // there is no playlist or no item at the position.
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            // Download and then play: a PLAY intent for the playback service is wrapped in a
            // PendingIntent that the cache service can fire when the download is done, carrying
            // the playlist id, manager prefix, title and a second PendingIntent that reloads the
            // playlist through the manager.
            case 11:
                if (playlist != null) {
                    final AudioItem song = playlist.getItem(itemId);
                    // Live streams and unplayable items cannot be downloaded, so nothing happens
                    // for them.
                    if (song != null && song.isPlayable() && !song.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents that differ only in extras would otherwise match one
                        // created earlier and keep its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = song.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev6716.app753441.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590203411_f840ab6a9a_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audioplayer_1590203411_f840ab6a9a_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1590203411_f840ab6a9a_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(song.uri, false, true, contentIntent);
                            } else {
                                // Service has not been created: start the download with an intent.
                                final Intent intent = new Intent("com.ixlerel.dev6716.app753441.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", song.uri);
                                intent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without auto-play; without a bound cache service the same
            // request goes out as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    final AudioItem song = playlist.getItem(itemId);
                    if (song != null && song.isPlayable() && !song.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(song.uri);
                        } else {
                            // Service has not been created.
                            final Intent intent = new Intent("com.ixlerel.dev6716.app753441.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", song.uri);
                            intent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem song = playlist.getItem(itemId);
                    if (song != null) {
                        audioCacheService.cancelDownload(song.uri);
                    }
                }
                break;
            // Both groups play the track at the row position, like a plain row click.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause acts only when the service is playing this playlist and the row is its
                    // current track, so pausing from another row does nothing.
                    final boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowed) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    final boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowed) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind: for the current track of the playing playlist, playback seeks to 0 and the
            // stored progress is reset; for any other row only the stored progress is reset, which
            // needs the bound cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    final boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowed) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the track, through the service when bound and with a
            // DELETE intent when not.
            case 19:
                if (playlist != null) {
                    final AudioItem song = playlist.getItem(itemId);
                    if (song != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(song.uri);
                        } else {
                            // Service has not been created: delete with an intent.
                            final Intent intent = new Intent("com.ixlerel.dev6716.app753441.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", song.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the onStart and onStop calls that register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590203411_f840ab6a9a_activity_title);

        // The controls live in a ViewStub, so it is inflated before any button lookups below;
        // inflating it replaces the stub, so later lookups of this id find the inflated controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id it declares itself instead of taking an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null) {
                // Kill the viewstub if the inflate() call has failed.
                stub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not change the RecyclerView's own size, so a redraw does not need
        // a full relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeNames.getIndex(this);
        }
        // True when the info dialog was showing or a fetch was pending before recreation; it
        // decides the age limit for the saved playlist below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Extract the AudioItem parcel.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            // Load these extra track properties.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Extract pending trackIndex from the intent extras.
        final Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not busy this screen asks for the playlist itself; when it is busy,
        // a running load or expansion will broadcast its result to the receiver registered in
        // onStart.
        if (!Audioplayer_1590203411_f840ab6a9a_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle: check whether the track resources can be expanded.
            playlistExpandable = Playlist.loadFromResources(this, R.array
                    .Audioplayer_1590203411_f840ab6a9a_track_types, R.array.Audioplayer_1590203411_f840ab6a9a_track_files);
            // An expandable playlist is loaded from its saved JSON by the manager; the result
            // arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
            // expandPlaylist.
            if (playlistExpandable) {
                refreshAvailable = true;
                // While track info is shown or being restored, any saved playlist is used.
                long savedTimeout = SAVED_PLAYLIST_TIMEOUT;
                if (showingTrackInfo || restoringTrackInfo) {
                    savedTimeout = 0L;
                }
                loadPlaylist(savedTimeout);
            } else {
                // Create a Playlist from the resource arrays and populate the RecyclerView's adapter.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1590203411_f840ab6a9a/playlist_0";
                final Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this, R.array.Audioplayer_1590203411_f840ab6a9a_track_files, R.array
                                .Audioplayer_1590203411_f840ab6a9a_track_titles, R.array
                                .Audioplayer_1590203411_f840ab6a9a_track_descriptions, R.array.Audioplayer_1590203411_f840ab6a9a_track_types);
                resourceExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were restored
            // from the saved state above.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.loadFromResources(this, R.array
                        .Audioplayer_1590203411_f840ab6a9a_track_types, R.array.Audioplayer_1590203411_f840ab6a9a_track_files);
            }
            // A running expansion shows the refresh spinner; with no menu yet, showRefreshAction
            // only records it for onCreateOptionsMenu.
            if (Audioplayer_1590203411_f840ab6a9a_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Banner ad at the bottom of the content.
        final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, bannerLayout);

        // Records the display rotation at creation.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Runs last, once the stub's controls exist, so every control gets its color.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case ID_TRACK_INFO:
                // Inflated with no parent because the AlertDialog takes it as its content view;
                // the field keeps it for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog; cancelling it stops the running fetch and removes
            // the dialog, so the next showDialog builds and prepares a new one.
            case ID_GETTING_TRACK_INFO:
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then removes or sets up the share and refresh items from the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only while refreshAvailable is set; a spinner asked for before
        // the menu existed is applied now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Attaches the banner again once the delayed ad load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, bannerLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the running fetch and drops the pending item, so no later callback acts for this
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls to the service's current index only when the service plays this playlist and
            // has a track; otherwise a toast says there is none.
            case R.id.goto_current_track: {
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.refresh: {
                // Saves the scroll position first so refreshList can restore it after the expanded
                // playlist replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.share: {
                // Builds the shared text from the service's title, skipping the no_track
                // placeholder, plus the current item's URI when it is active; otherwise it
                // describes the local current track; the theme name is the last fallback.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isActive()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeNames.getName(this, themeIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
            }
            break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
            default:
                break;
        }
        // Items this method did not handle fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen is paused, so refreshList can restore it
        // later.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs every time a managed dialog is shown: for ID_TRACK_INFO it fills the rows from the
     * trackInfo fields, and for ID_GETTING_TRACK_INFO it starts the fetch, so a progress dialog
     * restored after recreation restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO) {
            // After OK or cancel the flag is false, so a dialog restored at that point keeps its
            // old content.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleString;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleString = trackInfoTitle;
                    } else {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleString);
                }
                // Hide the views of track properties that are not set.
                final View artistHeadingSeparator = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingSeparator != null) {
                        artistHeadingSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistContent != null) {
                        artistContent.setText(trackInfoArtist);
                        artistContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingSeparator != null) {
                        artistHeadingSeparator.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistContent != null) {
                        artistContent.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingSeparator = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumContent = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingSeparator != null) {
                        albumHeadingSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumContent != null) {
                        albumContent.setText(trackInfoAlbum);
                        albumContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingSeparator != null) {
                        albumHeadingSeparator.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumContent != null) {
                        albumContent.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingSeparator = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearContent = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingSeparator != null) {
                        yearHeadingSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearContent != null) {
                        yearContent.setText(trackInfoYear);
                        yearContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingSeparator != null) {
                        yearHeadingSeparator.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearContent != null) {
                        yearContent.setVisibility(View.GONE);
                    }
                }
                // The shoutcast row holds the listener and bitrate lines built by fillTrackInfo;
                // it stays hidden for local tracks, whose callback sets it to an empty string.
                final View shoutcastHeadingSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingSeparator != null) {
                        shoutcastHeadingSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastContent != null) {
                        shoutcastContent.setText(trackInfoShoutcast);
                        shoutcastContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingSeparator != null) {
                        shoutcastHeadingSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastContent != null) {
                        shoutcastContent.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingSeparator = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionContent = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingSeparator != null) {
                        descriptionHeadingSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionContent != null) {
                        descriptionContent.setText(trackInfoDescription);
                        descriptionContent.setVisibility(View.VISIBLE);
                        // Scroll to the saved position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out; before
                            // layout the ScrollView has no content height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingSeparator != null) {
                        descriptionHeadingSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionContent != null) {
                        descriptionContent.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_GETTING_TRACK_INFO) {
            // Copied into a local so the callbacks below keep the item after the field is cleared.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch the station's metadata online; assets and local files read
                // tags through their own tasks.
                if (audioItem.source.isLive()) {
                    // Stream: fetch the station's metadata unless the last fetch for this URI failed.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        final OnlineMetadataTask.DownloadListener callback = new OnlineMetadataTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(DownloadResult result) {
                                // The finished download clears the task reference and hands the
                                // result to showTrackInfo, which moves to the main thread.
                                trackInfoTask = null;
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onDownloadStatus(String response, int statusCode) {
                                // A page that is no status page is not asked for again.
                                lastBadHtml = statusCode == -3 || statusCode == -1 ? audioItem.uri : null;
                            }
                        };
                        final OnlineMetadataTask task = new OnlineMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    // For a null URI or one whose last fetch was rejected, the dialog shows with
                    // an empty result: only the title and description.
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                // Shared by the asset and local tasks: it clears the task and pending item, then
                // on the main thread swaps the progress dialog for the result dialog. An empty
                // metadata title falls back to the item's title, and the shoutcast row is cleared.
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo audioMetadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ID_GETTING_TRACK_INFO);
                                    trackInfoTitle = audioMetadata.title != null && audioMetadata.title.length() > 0
                                            ? audioMetadata.title : audioItem.title;
                                    trackInfoAlbum = audioMetadata.album;
                                    trackInfoArtist = audioMetadata.artist;
                                    trackInfoYear = audioMetadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ID_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened as asset file descriptors under the playlist folder:
                // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                // opens "a.mp3".
                if (audioItem.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        final String fileName = audioItem.uri;
                        final String folderName = playlist.folder;
                        // Asset paths always use "/" as separator.
                        final String pathString = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(pathString));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ID_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read by LocalMetadataTask straight from its URI.
                final LocalMetadataTask task = new LocalMetadataTask(callback);
                trackInfoTask = task;
                task.execute(audioItem.uri);
                return;
            }
            // No pending item, for example when the dialog is prepared again after its fetch
            // already finished: the progress dialog is removed, posted so it happens after the
            // current showDialog call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(ID_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode, for example ONE_TRACK checks
        // repeat_mode_single; a mode with no entry of its own leaves repeat_mode_off checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that requestSetSound passed (1, 2 or 3), which picks
        // the RingtoneManager type; the track comes from pendingTrackIndex.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every result, granted or not, so a later request starts clean.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED one reloads with the one-day limit, and any other status leaves the playlist as it
        // is.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audioplayer_1590203411_f840ab6a9a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Use the saved playlist only if it is not over a day old.
                loadPlaylist(SAVED_PLAYLIST_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is only written while a fetch is running, so a restored activity
        // without it skips the fetch.
        if (pendingTrackItem != null) {
            // Put the AudioItem parcel.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Every key written here must match the key read back in onCreate exactly, including
        // "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save these extra track properties.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the refresh indicator state.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the status message.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a changed preference applies the next time the screen
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds both services once per start; BIND_AUTO_CREATE creates a service that is not yet
        // running, and the connections fill audioService and audioCacheService later.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.ixlerel.dev6716.app753441.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, matching onStop, which
        // unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            // Listen to the playback service's broadcasts.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753441.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app753441.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Listen to the results of setting a ringtone.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753441.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6716.app753441.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listen to the playlist manager's broadcasts.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date at once, or shows them disabled until the service
        // connects.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist first, otherwise changes could be lost.
        if (playlistExpandable && !Audioplayer_1590203411_f840ab6a9a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the background loop, which checks isCancelled on each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next update look them up again; updateControls also
        // reads a null trackTitleView as the cue to take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // A spinner still running is removed and progressRunning cleared, so a stopped screen does
        // not come back showing a refresh in progress.
        hideRefreshAction();
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system page where the user
     * allows this package to modify system settings, and the answer comes back through
     * onActivityResult. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int id) {
        pendingRequestCode = type;
        pendingTrackIndex = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI tells the settings screen which app the page is for.
                        intent.setData(Uri.parse("package:com.ixlerel.dev6716.app753441"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of setting a sound: storage write permission. Without it, either a rationale
     * dialog or the system prompt asks, with the sound type as request code for
     * onRequestPermissionsResult; with it, the sound is set at once and the pending request
     * cleared.
     */
    private void requestSetSound(int type, int id) {
        pendingRequestCode = type;
        pendingTrackIndex = id;
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1590203411_f840ab6a9a.this, new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and a
     * phone radio for ringtones. Each failure shows its own toast; success starts
     * SetRingtoneService with the item, folder and type, whose outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev6716.app753441.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev6716.app753441.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev6716.app753441.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while the service plays this playlist and the caller says it is playing;
     * play and pause are always opposite in visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result
     * to the JSON file. The receiver takes the result on PLAYLIST_EXPANDED, and the spinner runs
     * until that broadcast or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1590203411_f840ab6a9a_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1590203411_f840ab6a9a/playlist_0";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        // The playlist is handed to the manager directly because it is not Parcelable.
        Audioplayer_1590203411_f840ab6a9a_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590203411_f840ab6a9a_track_files);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590203411_f840ab6a9a_track_titles);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590203411_f840ab6a9a_track_descriptions);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590203411_f840ab6a9a_track_types);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590203411_f840ab6a9a_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // RecyclerView keeps one adapter.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590203411_f840ab6a9a);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by saveListPosition before any auto-play runs.
        restoreListPosition();
        // Play the pending track once the service and the playlist are available.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                // Auto-play track index specified in the intent Extras.
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only while the service is preparing or paused on another playlist, so
                // playback already running is not interrupted. For example, AutoPlayTrack 3 with
                // the service preparing plays track 3, and the index is reset to -1 either way.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the status message.
     *
     * @param text The status message.
     */
    private void setTrackTitle(final String text) {
        // Recorded before the view lookup, so the text is kept and saved even when the title view
        // is not there.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list position lives in
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev6716.app753441.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist's, then the service's mode, then OFF are used only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; a stored value is a constant name written by
     * setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String enumName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(enumName);
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; a stored value is a constant name written by
     * setShuffleMode.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String enumName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Defaults to position 0, the top of the list, when nothing has been saved yet.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1 (no row fully visible, such as an empty list)
            // becomes 0. The playback state and current track are stored too, and commit writes
            // synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the
     * mode. Menu selections pass a null message, so only button presses show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
     * switches it to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; from here on, this.playlist is the screen's playlist and
        // playlist is the service's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it holds the same items as the local one.
                if ((this.playlist != null) ? !playlist.hasSameItems(this.playlist) : true) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes both indicators from the resolved modes; called after a playlist arrives and after
     * the service connects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saving goes through the manager, which writes the JSON file; the playlist is handed over by
     * a static setter before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1590203411_f840ab6a9a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590203411_f840ab6a9a_playlist.json");
        Audioplayer_1590203411_f840ab6a9a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit rides along as MAX_AGE_MILLISECS; onCreate passes one day, or 0 while track
     * info is being shown or restored.
     */
    private void loadPlaylist(long savedValidityTimeout) {
        Intent intent = new Intent("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1590203411_f840ab6a9a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590203411_f840ab6a9a_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.MAX_AGE_MILLISECS", savedValidityTimeout);
        startService(intent);
    }

    /**
     * Swaps a progress layout in as the refresh item's action view; with no item yet, it sets
     * progressRunning so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Shown once the menu item exists.
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Removes the progress view and clears the pending flag so a later onCreateOptionsMenu does
     * not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Initializes the seekbar and it's status line.
     */
    private void updateControls() {
        // Looked up fresh on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist the seek bar mirrors the track; otherwise every
            // control is reset to an empty state with the no_track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up yet, no text has been set, or the placeholder shows, so an error message
                    // set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R
                            .string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String positionFormatted;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionFormatted = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionFormatted = "0:00";
                    }
                    setCurrentTimeText(positionFormatted);
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater takes over from here, moving the bar once a second while
                        // playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No track.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only seek if the change was made by the user.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any pause blinking and makes the time visible, because the blinker may have
            // left it invisible.
            showCurrentTime();
            // Redrawn so rows lose any playing or paused marks.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the current time text.
     */
    private void setCurrentTimeText(String timeFormatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeFormatted);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param timeFormatted The total duration formatted in hours, minutes and seconds.
     */
    private void setTotalTimeText(String timeFormatted) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeFormatted);
        }
    }

    private void showCurrentTime() {
        // The blinker may stop with the text hidden, so it is made visible again after stopping.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again when the field was cleared, then sets progress and time text
     * back to zero.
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
     * Plays the track at the given index.
     *
     * @param trackIndex the index of the track to play.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when nothing can play, so the list shows the chosen row
            // as current.
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the index must be valid there; no adapter or no
        // item means nothing plays.
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev6716.app753441.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updateControls take the new track's title from the
            // service.
            trackTitleView = null;
            // Bind the service if not already bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the fetch state first, then on the main thread swaps the progress dialog for the
        // filled result dialog, scrolled to the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds dialog content for a stream. With a result, a non-empty station description is added
     * to the title after a blank line, and the shoutcast text has five lines: online or offline,
     * current and total listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        if (result != null && result != DownloadResult.empty()) {
            final String endLine = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0
                    ? item.title + endLine + endLine + result.getDescription() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(endLine)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.totalListeners)).append(endLine)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(endLine)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(endLine)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so those rows are hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands the loaded playlist to the playback service, keeping the current track if the service
     * plays the same list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // When the service has no playlist, it simply takes the loaded one. Otherwise, when the
        // service holds some other playlist object, it only continues if that is the same playlist
        // as the loaded one, and the current track is carried over.
        if (audioService != null && loaded != null) {
            final Playlist basePlaylist = audioService.getPlaylist();
            if (basePlaylist != null) {
                Playlist.reset();
                if (!basePlaylist.isSameInstance(playlist)) {
                    if (!basePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service playlist's index is kept while it still points at the service's
                    // current item; otherwise the item is looked up in the loaded list, by item
                    // and then by URI. For example, index -1 and a current item whose URI is at
                    // loaded index 2 gives 2.
                    int index = basePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItems(basePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look for the service's current track in the loaded playlist.
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list leaves its own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, then replaces the service's
                // playlist.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Syncs the playlist's cache states once both services are connected.
     */
    private void startCacheSync() {
        // Called from both connections; whichever service connects second starts the sync, because
        // it needs both.
        if (audioService != null && audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds share text: title "Song" with artist "Band" gives "Song (Band)", adding album "LP"
     * gives "Song (LP, Band)", and no details gives "Song". Active items add their URI, an
     * untitled item uses its URI alone, and the result always goes through the listening_to
     * format.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            msg += artist;
                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                msg += year;
                            }
                        }
                    }
                    msg += ")";
                } else {
                    msg = title;
                }
                if (item.isActive()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // The item has no title.
                msg = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Receives the playback service's local broadcasts and ignores all of them unless the service
     * plays this playlist, so playing another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev6716.app753441.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app753441.extra.PLAYER_TYPE", 0);
                // The state name must be the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button and clears the time, so the new track
                    // starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // Stopped clears a real title and leaves the no_track placeholder as it
                        // is.
                        if (statusText != null && !statusText.equals(getString
                                (R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so their playback marks follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev6716.app753441.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only while it exists; onStop clears it.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev6716.app753441.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev6716.app753441.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped and a
                // real title shows, a new text blanks the title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlerel.dev6716.app753441.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op
            } else if ("com.ixlerel.dev6716.app753441.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title line; a null message changes nothing.
                final String error = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Turns the ringtone service's outcome into a short toast: success text, or the error message
     * it sent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev6716.app753441.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_SHORT).show();
            } else if ("com.ixlerel.dev6716.app753441.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and moves the manager's current playlist into
     * this screen and into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or plays the one shown so far, so the service is handed the newly
                // loaded one.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sourcePlaylist = Audioplayer_1590203411_f840ab6a9a_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen unchanged.
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    // The stored modes override the modes saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager right after loading.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved or usable, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as a load, without saving here, since expandPlaylist already
                // asked the manager to save after expanding; the spinner is hidden even when no
                // playlist arrived.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sourcePlaylist = Audioplayer_1590203411_f840ab6a9a_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No-op
            } else if ("com.ixlerel.dev6716.app753441.Audioplayer_1590203411_f840ab6a9a.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs handling, because it ends the spinner; other statuses
                // change nothing.
                final String status = intent.getStringExtra("com.ixlerel.dev6716.app753441.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connects the playback service: controls update at once, then the local and service playlists
     * are reconciled, any pending auto-play runs, and the cache sync starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the local one,
                // so screen and service share one object and one cursor; a different one is left
                // alone; an empty one is given the local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet: hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play waits for this point, because playTrack needs the service; the pending
                // index is reset so it plays only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService is kept and bindRequested stays set, so onStop
            // still unbinds this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is set up with its data files before startCacheSync, so the sync runs
            // against that setup.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1590203411_f840ab6a9a_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the observer together with the flag when the cache service goes away.
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time between visible and invisible; showCurrentTime stops the
            // blinking and makes it visible again.
            if (currentTimeView != null) {
                if (textVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textVisible = !textVisible;
            }
        }
    });
    /**
     * Runs once a second while playback lasts: it moves the bar and time, then reposts itself only
     * while the service is playing. The chain ends on pause or stop, or when onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Syncs the cache state of the playlist's items with the audio cache service.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1590203411_f840ab6a9a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean invalidateUi = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean cleanupEnabled = CacheSettings.isCleanupEnabled();
                if (activity.audioService != null) {
                    final boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only when it plays this playlist;
                    // otherwise an empty item makes no track current.
                    final AudioItem currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            final String itemUri = track.uri;
                            final boolean isCurrentItem = track.isSameItem(currentItem);
                            if (activity.audioCacheService.isItemLoaded(itemUri)) {
                                final CacheItem item = activity.audioCacheService.getItem(itemUri);
                                // A pinned item loses its pin when caching is off or its file is
                                // gone; an unpinned downloaded item is pinned if its file exists,
                                // and otherwise reset to NONE.
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        invalidateUi = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    invalidateUi = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // When CacheSettings.isCleanupEnabled() is true, QUEUED items that
                                // can be downloaded are handed to queueDownload again.
                                if (cleanupEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isPlayable() && !track.source.isLive()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    invalidateUi = true;
                                }
                            }
                            // The current track's state follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and anything else leaves
                            // it unchanged.
                            if (isPlayingThisList && isCurrentItem) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(itemUri, newState);
                                invalidateUi = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pin and download checks run, with the
                    // same rules as above.
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            final String itemUri = track.uri;
                            if (activity.audioCacheService.isItemLoaded(itemUri)) {
                                final CacheItem item = activity.audioCacheService.getItem(itemUri);
                                if (item.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                invalidateUi = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return invalidateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidateUi = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            if (!isCancelled() && invalidateUi && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives the label for a RingtoneManager type used in error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private boolean hasNewHtml(String uriString) {
        // A null URI or the URI of the last failed fetch is not fetched again.
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * Gates most control actions and every playback broadcast: true only with a service, a local
     * playlist and the same playlist in both.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE hides the
        // ringtone entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs the external storage state MEDIA_MOUNTED; any other state makes
     * setRingtoneFromItem show the no-storage toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
