/*
 * Builds a new MediaPlayer for each track in start, prepares it asynchronously and starts it in
 * onPrepared. Each state change is copied into the playlist and sent as a local broadcast. A PLAY
 * for a playlist id the service does not hold first sends the request's load intent. It then waits
 * for a matching PLAYLIST_LOADED broadcast and takes the playlist the manager left in the static
 * handedOver field. On completion the playlist decides whether to advance, and setup or playback
 * errors release the player and broadcast ERROR. A cached copy from the bound cache service is
 * preferred over the asset or uri.
 */
package com.ixlerel.dev6716.app753441;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it: an asset of the playlist's folder, a
 * file, a remote file or a live stream, or the cached copy of a track that the audio cache holds.
 * Screens bind it and send it PLAY, PAUSE, STOP, PREV and NEXT; it reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
  }

  private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app753441.audio.action.";
  private static final String BROADCAST_PREFIX = "com.ixlerel.dev6716.app753441.broadcast.";
  private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app753441.extra.";

  /* The playlist that a playlist manager loaded last, handed over for a play that waits for it. */
  private static volatile Playlist handedOver;

  /* The track index that a waiting play starts at once its playlist arrives. */
  int trackIndex;
  /**
   * Set while a play waits for its playlist. The receiver acts only while it is true and clears it
   * before playing.
   */
  private boolean autoStart;
  /**
   * The id the waiting play needs. Both the handed-over playlist and the broadcast's PLAYLIST_ID
   * must match it.
   */
  private String awaitedPlaylistId;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private LocalBroadcastManager broadcaster;
  /**
   * Null until the cache service connects and again after it disconnects, so start checks it
   * before use.
   */
  private AudioCacheControl cache;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Expects a ServiceBinder whose referenced service implements AudioCacheControl. Any other
      // binder or service throws ClassCastException here.
      cache = (AudioCacheControl) ((ServiceBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    // BIND_AUTO_CREATE keeps the cache service alive while this binding lasts, and onDestroy
    // unbinds.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    release();
    // LocalBroadcastManager does nothing for a receiver that was never registered, so this also
    // holds when no play ever waited.
    broadcaster.unregisterReceiver(playlistReceiver);
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new SoundboardBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    String playlistId = intent != null ? intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID") : null;
    // A PLAY naming a playlist other than the held one waits for it. A PLAY without an id, or with
    // the held playlist's id, plays at once. An absent TRACK_INDEX gives -1, which means the
    // current track. A null intent matches no action.
    if (getPlayAction().equals(action) && playlistId != null
        && (playlist == null || !playlistId.equals(playlist.id))) {
      awaitPlaylist(intent, playlistId);
    } else if (getPlayAction().equals(action)) {
      play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPrevAction().equals(action)) {
      // PREV always restarts from the playlist's new current item. NEXT starts a track only when
      // advance(MANUAL) returns true.
      if (playlist != null) {
        playlist.moveToPrevious();
        start(playlist.getCurrentItem());
      }
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        start(playlist.getCurrentItem());
      }
    }
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION_PREFIX + "PLAY";
  }

  public String getPauseAction() {
    return ACTION_PREFIX + "PAUSE";
  }

  public String getStopAction() {
    return ACTION_PREFIX + "STOP";
  }

  public String getPrevAction() {
    return ACTION_PREFIX + "PREV";
  }

  public String getNextAction() {
    return ACTION_PREFIX + "NEXT";
  }

  /**
   * Called by a playlist manager with each playlist that it loads.
   */
  static void onPlaylistLoaded(Playlist playlist) {
    // Only the latest playlist is kept, so a later load overwrites one that a waiting play has not
    // yet picked up.
    handedOver = playlist;
  }

  /**
   * Called by a playlist manager with a playlist that it expanded: a copy handed over before is
   * out of date.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    Playlist loaded = handedOver;
    // Clears the handed-over copy only when it is the same playlist. A waiting play then keeps
    // waiting instead of starting from the out-of-date copy.
    if (loaded != null && loaded.isSamePlaylist(playlist)) {
      handedOver = null;
    }
  }

  /**
   * A play for a playlist that the service does not hold: its manager is asked to load it, and the
   * track starts once the manager has loaded the playlist and handed it over.
   */
  private void awaitPlaylist(Intent intent, String playlistId) {
    // Defaults to 0 here, unlike the -1 of a direct PLAY.
    trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
    autoStart = true;
    awaitedPlaylistId = playlistId;
    // Dropping any earlier registration means only the latest waiting play can be completed. Its
    // filter action is built from the manager prefix that the request carries.
    broadcaster.unregisterReceiver(playlistReceiver);
    IntentFilter filter = new IntentFilter(
        intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.registerReceiver(playlistReceiver, filter);
    broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", intent.getStringExtra(EXTRA_PREFIX + "TITLE")));
    // A missing load intent leaves a null to send on, and the resulting NullPointerException is
    // caught as a RuntimeException. That gives the no-playlist error, the same as a cancelled
    // intent.
    try {
      ((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
    } catch (PendingIntent.CanceledException | RuntimeException e) {
      fail(getString(R.string.error_no_playlist));
    }
  }

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Playlist loaded = handedOver;
      // Both checks are needed: the handed-over playlist may come from another load, and the
      // broadcast may name another playlist. With either mismatch the receiver keeps waiting.
      if (autoStart && loaded != null && loaded.id.equals(awaitedPlaylistId) && awaitedPlaylistId
          .equals(intent.getStringExtra(
              "com.ixlerel.dev6716.app753441.PlaylistManager.extra.PLAYLIST_ID"))) {
        // Unregistering and clearing autoStart before play means a repeated broadcast cannot start
        // the track twice.
        broadcaster.unregisterReceiver(this);
        autoStart = false;
        playlist = loaded;
        play(trackIndex);
      }
    }
  };

  /**
   * Plays the track at the index, or the current one for -1; a paused current track resumes.
   */
  private void play(int index) {
    if (playlist == null) {
      fail(getString(R.string.error_no_playlist));
      return;
    }
    // Suppose track 3 is paused: PLAY with 3 or -1 resumes it. With -1 while playing, preparing or
    // stopped, index becomes the current one and the track restarts from the beginning.
    if (index == -1 || (state == PlaybackState.Paused && index == playlist.getCurrentIndex())) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
        return;
      }
      index = playlist.getCurrentIndex();
    }
    // An invalid index is ignored with no broadcast, and the state stays as it was.
    if (playlist.isValidIndex(index)) {
      playlist.setCurrentIndex(index);
      start(playlist.getItem(index));
    }
  }

  private void start(AudioItem item) {
    // The previous player is released first, so even a null item leaves the service with no player
    // and no current track.
    release();
    if (item == null) {
      return;
    }
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String cachedPath = cache != null && cache.isItemCached(item.uri)
          ? cache.getItemPath(item.uri) : null;
      // The cached copy wins only when the cache is connected, marks the item cached and the file
      // still exists. Otherwise assets open from the playlist's folder, and every other source is
      // handed to MediaPlayer by its uri.
      if (cachedPath != null && new File(cachedPath).exists()) {
        player.setDataSource(cachedPath);
      } else if (item.isAsset()) {
        String folder = playlist != null ? playlist.folder : null;
        try (AssetFileDescriptor descriptor = getAssets().openFd(
            TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
          player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
              descriptor.getLength());
        }
      } else {
        player.setDataSource(item.uri);
      }
      // Preparing is broadcast before prepareAsync, so listeners hear it before onPrepared can
      // switch to Playing.
      setState(PlaybackState.Preparing);
      broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
      broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
          .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      fail(getString(R.string.unable_to_play_track, item.title));
    }
  }

  private void pause() {
    // Only a playing track pauses. In any other state the command is ignored.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    release();
    setState(PlaybackState.Stopped);
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    currentItem = null;
  }

  private void fail(String message) {
    stop();
    broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
        .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // When advance(COMPLETED) returns false, playback stops and the player is released.
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      start(playlist.getCurrentItem());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    fail(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The state is also written into the playlist object, and PLAYER_TYPE is always 0.
      playlist.playbackState = newState;
    }
    broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
        .putExtra(EXTRA_PREFIX + "STATE", newState.name())
        .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
  }

  private void broadcast(Intent intent) {
    // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must include it.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  public void seekTo(int position) {
    if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
      player.seekTo(position);
      broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
          .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public boolean hasTrack() {
    return currentItem != null;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getTitle() {
    return currentItem != null ? currentItem.title : getString(R.string.no_track);
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Without a playlist this reports OFF, and setRepeatMode changes nothing.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  /* No track has started playing yet: the service is stopped or still preparing. */
  public boolean isPreparing() {
    return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isStreaming() {
    return currentItem != null && currentItem.source.isLive();
  }

  /* The track's length in milliseconds, or -1 while it is not known. */
  public int getDuration() {
    // Only Playing and Paused guarantee a prepared player, so every other state answers -1 without
    // touching it.
    return state == PlaybackState.Playing || state == PlaybackState.Paused
        ? player.getDuration() : -1;
  }

  /* The playback position in milliseconds, or -1 while there is none. */
  public int getPosition() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused
        ? player.getCurrentPosition() : -1;
  }
}
