/*
 * onCreate sets up the list with an adapter that has no playlist, registers for its manager's
 * broadcasts and asks the manager service to LOAD the file named after the screen.
 * PLAYLIST_NOT_LOADED leads to expandPlaylist, which hands the manager a playlist built for the
 * screen and asks it to EXPAND the four track arrays and then save them. Either other broadcast
 * pulls the manager's playlist into the adapter. Choosing the menu entry stores the track in
 * infoItem and shows the wait dialog, whose onPrepareDialog starts the lookup with listeners that
 * each subclass supplies. stopInfoProgress, prepareInfoDialog, showLine and statusText are helpers
 * left for those listeners.
 */
package com.ixlerel.dev6716.app753441;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that shows its playlist, which it gets from its playlist manager (a saved file, else
 * the expanded track arrays, saved in turn), and a row's track info: a wait dialog while it looks
 * the track up, then the info dialog. Each screen gives the listeners that the lookups report to.
 */
abstract class TrackListScreen extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String PREFIX = "com.ixlerel.dev6716.app753441.";
    /**
     * Actions are PREFIX + screen + ".PlaylistManager.action." or ".broadcast." plus a name, and
     * extras are EXTRA plus a name; the manager service must use the same strings.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The menu group id that marks the entry as this screen's; the entry's item id carries the row
     * position.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    final Handler handler = new Handler();
    /* The running lookup and the track it looks up. */
    LoadTask infoTask;
    /**
     * Set before showDialog and read by onPrepareDialog to choose the lookup.
     */
    AudioItem infoItem;
    /* The track info layout of the info dialog. */
    View infoView;
    /**
     * Set only from manager broadcasts, so it stays null until the first one arrives.
     */
    private Playlist playlist;
    private final String screen;
    private final int titleRes;
    private final int[] trackArrays;
    /**
     * The service class that receives the LOAD and EXPAND requests.
     */
    private final Class<?> manager;

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // endsWith suffices because only the three screen-specific actions registered in
            // onCreate reach this receiver.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both read the manager's playlist afresh
                // and redraw every row.
                playlist = getManagerPlaylist();
                ((PlaylistAdapter) ((RecyclerView) findViewById(R.id.recycler)).getAdapter())
                        .setPlaylist(playlist);
            }
        }
    };

    /**
     * The screen's class name ends in its id; the track arrays are files, titles, descriptions and
     * types.
     */
    TrackListScreen(int titleRes, int[] trackArrays, Class<?> manager) {
        // Uses the concrete subclass's name, so each screen gets its own actions, file and asset
        // path, e.g. a subclass Audio12 saves to "Audio12_playlist.json".
        this.screen = getClass().getSimpleName();
        this.titleRes = titleRes;
        // Needs at least four ids, read by index 0 to 3 in expandPlaylist.
        this.trackArrays = trackArrays;
        this.manager = manager;
    }

    abstract void setManagerPlaylist(Playlist playlist);

    abstract Playlist getManagerPlaylist();

    /* What hears of a live stream's statistics. */
    abstract OnlineMetadataTask.DownloadListener statusListener(AudioItem item);

    /* What hears of a file's tags. */
    abstract TrackInfoListener tagListener(AudioItem item);

    /* What shows a track whose tags cannot be read. */
    abstract Runnable untagged(AudioItem item);

    /* What tells that the lookup failed. */
    abstract Runnable failed();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        // Inflated once with no parent and reused by every info dialog, so showLine always edits
        // the same views.
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_details, null);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no playlist and so shows no rows until a broadcast supplies one; the screen
        // serves as both row listeners.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null,
                R.layout.audio_list_row_audioplayer_1590203411_f840ab6a9a));
        final IntentFilter filter = new IntentFilter();
        // Registered before the LOAD request goes out, so the manager's reply cannot be missed.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + broadcast);
        }
        // Lets broadcasts that carry the DEFAULT category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        startService(new Intent(PREFIX + screen + ".PlaylistManager.action.LOAD", null, this, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no later broadcast touches the views of a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The path is screen + "/playlist", e.g. "Audio12/playlist", and the id is the full class
        // name.
        expander.path = screen + "/playlist";
        expander.playlistId = getClass().getName();
        // The manager is given this playlist before the EXPAND request is sent.
        setManagerPlaylist(expander.build());
        // SAVE_AFTER_EXPANDING goes with the same FILENAME that LOAD reads, so a later start can
        // load the saved result instead of expanding again.
        startService(new Intent(PREFIX + screen + ".PlaylistManager.action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onTrackClicked(int position) {
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // playlist is set here, since rows exist only after a broadcast has given both this field
        // and the adapter the same playlist.
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The row position travels as the item id, so onContextItemSelected finds the track
        // without menu info.
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // With no playlist, infoItem stays null, and onPrepareDialog then reports failure.
        infoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // showDialog creates the dialog once through onCreateDialog but calls onPrepareDialog on
        // every showing, which is where each lookup starts.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView).setPositiveButton(android.R.string.ok, null).create();
        }
        // Any id other than DIALOG_TRACK_INFO gets the indeterminate wait dialog.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        return progress;
    }

    /* The wait dialog starts the lookup of the track: a live stream's statistics, else its tags. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item = infoItem;
        if (id != DIALOG_GETTING_TRACK_INFO) {
            return;
        }
        // Posted rather than run directly, so the runnable runs after the wait dialog has finished
        // preparing.
        if (item == null) {
            handler.post(failed());
        } else if (item.source.isLive()) {
            final OnlineMetadataTask task = new OnlineMetadataTask(statusListener(item));
            infoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // The asset path joins the playlist's folder and the item's uri; a missing asset
                // throws IOException, and the track is then shown as untagged.
                final AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                final AssetMetadataTask task = new AssetMetadataTask(tagListener(item));
                infoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                handler.post(untagged(item));
            }
        } else {
            // Any other track is read from item.uri as a local source.
            final LocalMetadataTask task = new LocalMetadataTask(tagListener(item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /* The lookup is over. */
    void stopInfoProgress() {
        // Only forgets the task; it does not cancel it.
        infoTask = null;
    }

    /* No lookup waits for the info dialog. */
    void prepareInfoDialog() {
        infoItem = null;
    }

    /* Shows a line of the track info with its heading, or hides both when it is empty. */
    void showLine(int headingId, int textId, String value) {
        // A null or empty value hides the line, and a headingId of 0 means the line has no
        // heading.
        final int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        if (headingId != 0) {
            infoView.findViewById(headingId).setVisibility(visibility);
        }
        final TextView text = (TextView) infoView.findViewById(textId);
        // The text is replaced even when hidden, so nothing from the previous track lingers.
        text.setText(value);
        text.setVisibility(visibility);
    }

    /* A live stream's statistics as lines of text, or "" without any. */
    String statusText(DownloadResult result) {
        // Compared with == against DownloadResult.empty(), so only that same instance yields an
        // empty string.
        if (result == DownloadResult.empty()) {
            return "";
        }
        // online decides online or offline, followed by four more lines separated by newlines with
        // no trailing newline.
        return getString(result.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, result.currentListeners,
                        result.totalListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, result.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, result.bitrate);
    }
}
