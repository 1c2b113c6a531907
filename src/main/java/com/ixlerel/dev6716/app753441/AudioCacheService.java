/*
 * Runs an Android service that keeps a map of audio cache items for the current named cache file,
 * starts downloader, loader and saver services with explicit intents, and turns their local
 * broadcasts back into its own AudioCache broadcasts. Callers reach it through onStartCommand
 * actions or through the AudioCacheControl methods of the bound service. A download goes from
 * download() to FileDownloader, whose replies update item state in FileDownloaderReceiver and, for
 * items tagged with another cache file, go on to AudioCacheUpdater. Maps for named files sit in a
 * static registry, so setCurrentFile and the loader receiver can swap the live map. lastChangeTime
 * against lastSaveTime decides whether a save is due, and the foreground notification is dropped
 * when the active download count falls to zero.
 */
package com.ixlerel.dev6716.app753441;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

  /**
   * Static, so it outlives one service instance; keyed by cache file name and created lazily as a
   * ConcurrentHashMap by putCacheMap, so getCacheMap returns null until the first put.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Handed to every AudioCacheMap this service creates or adopts; a reported success becomes a
   * DELETED broadcast, and a failure becomes an ERROR broadcast whose message names the target
   * path.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, toPath, success) -> {

    if (success) {
      broadcastDeleted(fromUri, toPath);
    } else {
      broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
    }
  };

  /**
   * deleteCallback is declared above, so it is already set when this initializer runs; moving it
   * below would hand the map a null callback. onCreate replaces this map only if it is null or
   * AudioCacheMap.EMPTY.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
  /**
   * Empty means no file is current yet; setCurrentItem treats that as a first selection and merges
   * the map in use instead of saving it.
   */
  private String currentFileName = "";

  /**
   * lastChangeTime is stamped by statusCallback and the loader receiver, lastSaveTime only when
   * the saver reports SAVED for savingFileName; isChangePending compares the two.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * Name of the save in flight, empty or null when none; startSaver ignores a repeat for this
   * name, and the saver receiver clears it on SAVED, CANCELLED or ERROR.
   */
  private String savingFileName;
  /**
   * Name of the load in flight; startLoader ignores a repeat for this name, and the loader
   * receiver clears it on a matching reply.
   */
  private String loadingFileName;
  /**
   * When non-empty, the saver receiver starts a load for this name after any save outcome and
   * resets it; startLoader and the loader receiver also clear it when they handle the same name.
   */
  private String pendingLoadFileName = "";

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private StatusListener listener;

  /**
   * Attached as the status callback of every map this service holds; stamping lastChangeTime makes
   * any status change count as unsaved, then STATUS_CHANGE carries the enum name and file, and the
   * optional listener is told as well.
   */
  private StatusListener statusCallback = (fileName, status) -> {

    lastChangeTime = System.currentTimeMillis();
    AudioCacheService service = AudioCacheService.this;
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.STATUS_CHANGE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.STATUS", status.name());
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILE", fileName);
    service.localBroadcastManager.sendBroadcast(broadcast);
    if (listener != null) {
      listener.onStatusChanged(fileName, status);
    }
  };

  /**
   * Set in onCreate; every broadcast helper sends through it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  private NotificationManager notificationManager;

  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs handed to FileDownloader or reported as DOWNLOADING; created lazily and reset to null
   * once empty, so null and empty mean the same. activeDownloads counts foreground starts and is
   * clamped at zero when it is decremented.
   */
  private Set<String> pendingDownloads;
  private int activeDownloads;

  /**
   * A fixed 1024, passed to the constructor of each new AudioCacheMap.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Every call raises the count and reposts under the same notification id, so several downloads
   * share one notification rather than adding one each.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Null or empty names are ignored, and a null map removes the entry; for example
   * putCacheMap("a", null) drops "a" from the registry.
   */
  public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {

    if (fileName == null || fileName.length() <= 0) {
      return;
    }

    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }

    if (cacheMaps != null) {
      if (cacheMap != null) {
        cacheMaps.put(fileName, cacheMap);
      } else {
        cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Returns null for a null or empty name, and before any putCacheMap has created the registry.
   */
  public static AudioCacheMap getCacheMap(String fileName) {

    if (fileName == null || fileName.length() <= 0) {
      return null;
    }

    if (cacheMaps != null) {
      return cacheMaps.get(fileName);
    } else {
      return null;
    }
  }

  /**
   * Stores the flag under "notfound_" plus the name in the private preferences
   * "AudioCacheService"; mergeAndDelete reads that same key and skips any name carrying it. apply
   * writes in the background without waiting.
   */
  private static void markNotFound(Context context, String fileName) {

    if (fileName == null || fileName.length() <= 0) {
      return;
    }

    SharedPreferences prefs =
        context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
      }
    }
  }

  /**
   * A null or empty name, a null map, or a save already running under the same name stops here; a
   * different name replaces savingFileName, and later replies for the earlier name no longer match
   * in the saver receiver.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap) {

    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    if (cacheMap == null) {
      return;
    }
    if (fileName.equals(savingFileName)) {
      return;
    }

    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the name, so the map is registered under that name before the saver
    // starts; it is started as a foreground service.
    putCacheMap(fileName, cacheMap);
    saverIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
    savingFileName = fileName;

    ContextCompat.startForegroundService(this, saverIntent);
  }

  /**
   * With no map registered for the name, a fresh map takes over and a load from storage starts.
   * Otherwise the registered map is adopted and its callbacks are attached again, because
   * onDestroy clears them. With merge set, the entries of the map in use are first merged into
   * either; this is skipped when both are the same object.
   */
  private void setCurrentFile(String fileName, boolean merge) {

    // Null here means no map is registered for the name, which also covers an empty name.
    AudioCacheMap cacheMap = getCacheMap(fileName);
    if (cacheMap == null) {
      AudioCacheMap inUse = this.cacheMap;
      // The new map replaces the live one first, so inUse keeps the old map for the merge that
      // follows.
      this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
      if (merge && inUse != null) {
        this.cacheMap.merge(inUse);
      }
      this.cacheMap.statusCallback = statusCallback;
      // Registered before startLoader, so when LOADED arrives for this current name the receiver
      // calls setCurrentFile again, finds this same map, skips the merge because both are one
      // object, and only reattaches the callbacks.
      putCacheMap(fileName, this.cacheMap);
      startLoader(fileName);
    } else {
      cacheMap.deleteCallback = deleteCallback;
      cacheMap.statusCallback = statusCallback;
      if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
        cacheMap.merge(this.cacheMap);
      }
      this.cacheMap = cacheMap;
    }
    // Set only after the map swap, so during the swap getCacheMap and currentFileName still
    // describe the previous file.
    currentFileName = fileName;
  }

  /**
   * Saves whatever map is live under the given name, even if that name is not currentFileName.
   */
  private void saveCache(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * Writes the live map under currentFileName, and only when a change is newer than the last
   * confirmed save.
   */
  private void saveCacheIfChanged() {

    if (isChangePending()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Empty names and a load already running under the same name are ignored; the loader is started
   * with plain startService, unlike the saver, which is started in the foreground.
   */
  final void startLoader(String fileName) {

    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    if (fileName.equals(loadingFileName)) {
      return;
    }

    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
    loaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
    loadingFileName = fileName;

    startService(loaderIntent);
    // The queued load has now been issued, so it is cleared to keep the saver receiver from
    // starting it a second time.
    if (fileName.equals(pendingLoadFileName)) {
      pendingLoadFileName = "";
    }
  }

  /**
   * All AudioCache broadcasts carry CATEGORY_DEFAULT and go only through the local broadcast
   * manager, so only receivers in this process see them.
   */
  final void broadcastLoaded(String fileName) {

    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(String fileName) {

    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sent by download when a cached file already exists, with the source URI and the path it is
   * cached at.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {

    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Strictly greater, so a save stamped in the same millisecond as the last change counts as up to
   * date; change at 1000 and save at 1000 gives false.
   */
  private boolean isChangePending() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused; each progress update changes this same builder, so text and progress
   * left from one update carry into the next build unless they are set again. The id "audio_cache"
   * matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache").setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * ArraySet drops duplicates, so a URI added both by download and by the DOWNLOADING reply is
   * held only once.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Takes the text after the last '/', or after the last backslash when there is no '/';
   * "/cache/audio/x.mp3" gives "x.mp3", "name" gives "name", and null gives an empty string.
   */
  private static String getFileNameFromPath(String toPath) {

    if (toPath == null) {
      return "";
    }

    String fileName = toPath;
    int index = toPath.lastIndexOf('/');
    if (index < 0) {
      index = toPath.lastIndexOf('\\');
    }
    if (index >= 0) {
      fileName = toPath.substring(index + 1);
    }
    return fileName;
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * An ERROR with an empty FILE extra and no message; broadcastErrorMessage below adds both a file
   * and a message.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastErrorMessage(String fileName, String errorMessage) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE", errorMessage);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * A new binder wrapping this service is returned for each bind; onUnbind returning true asks the
   * system to call onRebind when clients bind again.
   */
  @Override public IBinder onBind(Intent intent) {
    return new SoundboardBinder<>(this);
  }

  @Override public void onCreate() {

    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Static, so the directory under the app cache dir is shared by all maps, including those
    // created earlier by field initialization.
    AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; on older versions the builder's channel id
    // is ignored by NotificationCompat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A map left as AudioCacheMap.EMPTY is replaced so that status changes can be attached to a
    // real map.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }
    cacheMap.statusCallback = statusCallback;

    // Each receiver hears only the listed local actions with CATEGORY_DEFAULT; the null checks
    // keep one registration per receiver until onDestroy unregisters it.
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter =
          new IntentFilter("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter =
          new IntentFilter("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Starting with an empty name lets the first startSaver call pass its same-name check.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter =
          new IntentFilter("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        // An empty name here lets the first startLoader call pass its same-name check.
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter =
          new IntentFilter("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so replies to work started from here no longer reach this
   * instance.
   */
  @Override public void onDestroy() {

    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFileName before saveCacheIfChanged below keeps the same-name check in
      // startSaver from skipping this last save.
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveCacheIfChanged();

    // The map can stay reachable through the static registry after this service is gone, so its
    // callbacks are cut here; setCurrentFile attaches them again when the map is adopted.
    if (cacheMap != null) {
      cacheMap.statusCallback = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches on the intent action; actions not listed fall through unhandled, and
   * START_NOT_STICKY means the system does not restart the service for this command after killing
   * it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {

    String action = intent.getAction();

    if (action.equals("com.ixlerel.dev6716.app753441.AudioCache.action.START")) {
      // Starting the service is all this action does.
    } else if (action.equals("com.ixlerel.dev6716.app753441.AudioCache.action.SAVE_CACHE")) {

      String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
      // An empty or missing name falls back to currentFileName; if both are empty, startSaver
      // ignores the request.
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      boolean onlyIfChanged =
          intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves whether or not anything
      // changed.
      if (!onlyIfChanged || isChangePending()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.ixlerel.dev6716.app753441.AudioCache.action.LOAD_CACHE")) {

      String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // Same fallback as SAVE_CACHE; startLoader ignores an empty name or one already loading.
      startLoader(fileName);
    } else if (action.equals("com.ixlerel.dev6716.app753441.AudioCache.action.SET_ITEM")) {
      // Not handled here.
    } else if (action.equals("com.ixlerel.dev6716.app753441.AudioCache.action.DOWNLOAD")) {

      String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");
      boolean overwrite =
          intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.OVERWRITE", false);
      boolean autoplay =
          intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT");

      // The boolean result of download is not used for this action.
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.ixlerel.dev6716.app753441.AudioCache.action.DELETE")) {

      String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");

      deleteItem(fromUri);
    }

    return START_NOT_STICKY;
  }

  /**
   * Handles replies from AudioCacheUpdater for downloads tagged with another cache file; KEY holds
   * the source URI and PATH the downloaded file, as FileDownloaderReceiver put them in the updater
   * intent.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        String key = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.KEY");
        if (key != null && key.length() > 0) {

          String path = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.PATH");

          boolean autoplay =
              intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", false);
          // The autoplay PendingIntent fires before any bookkeeping; a cancelled intent is
          // ignored.
          if (autoplay) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignore
              }
            }
          }

          // Only a pending key lowers the download count, but DOWNLOADED is broadcast either way.
          boolean pending = isPending(key);
          if (pending) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, path);

            // When the count reaches zero the map is saved if changed and the foreground
            // notification is removed; clamping to zero stops extra replies from driving it
            // negative.
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCacheIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

        // CANCELLED does the same bookkeeping as SAVED, with no broadcast of its own.
        String key = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.KEY");
        if (key != null && key.length() > 0) {

          boolean pending = isPending(key);
          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

        // ERROR does the same bookkeeping, again with no broadcast of its own.
        String key = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.KEY");
        if (key != null && key.length() > 0) {

          boolean pending = isPending(key);
          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Acts only on replies whose name equals savingFileName; replies for any other name are dropped.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast.SAVED".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            // Stamping the save time makes isChangePending false until the next status change.
            lastSaveTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcast);
            savingFileName = "";

            // A queued load runs after a save finishes, whether the save succeeded, was cancelled
            // or failed.
            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
              startLoader(pendingLoadFileName);
              pendingLoadFileName = "";
            }
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            broadcastCancelled(fileName);
            savingFileName = "";

            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
              startLoader(pendingLoadFileName);
              pendingLoadFileName = "";
            }
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast.ERROR".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {

            broadcastError();
            savingFileName = "";

            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
              startLoader(pendingLoadFileName);
              pendingLoadFileName = "";
            }
          }
        }
      }
    }
  }

  /**
   * Replies flagged MERGE_AND_DELETE answer requests from mergeAndDelete; the others answer
   * startLoader.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {

          boolean merge = intent.getBooleanExtra(
              "com.ixlerel.dev6716.app753441.extra.MERGE_AND_DELETE", false);
          if (merge) {

            AudioCacheMap fileCache = null;
            // A merge reply for the current file leaves fileCache null, so nothing is merged.
            if (!fileName.equals(currentFileName)) {
              fileCache = getCacheMap(fileName);
            }

            if (fileCache != null) {

              fileCache.deleteCallback = deleteCallback;
              fileCache.statusCallback = statusCallback;

              // The live map is merged into the loaded one, which then becomes live and is
              // registered under currentFileName, so the merged result belongs to the current
              // file.
              if (fileCache != cacheMap && cacheMap != null) {
                fileCache.merge(cacheMap);
              }
              cacheMap = fileCache;
              putCacheMap(currentFileName, cacheMap);

              // getFileStreamPath resolves the name inside the app's private files directory; the
              // deletion runs in a FileDeleteTask whose listener does nothing with the result.
              File filePath = getFileStreamPath(fileName);
              String filePathString = filePath.getAbsolutePath();
              if (filePath.exists()) {
                FileDeleteTask task = new FileDeleteTask(new AudioCacheDeleteCallback(
                    AudioCacheService.this, filePathString));
                task.execute(filePathString);
              }

              // Marking the name makes later mergeAndDelete calls skip it.
              markNotFound(AudioCacheService.this, fileName);

              if (fileName != null && fileName.length() > 0) {
                if (cacheMaps != null) {
                  // The merged file's own map is dropped from the registry, so a later
                  // setCurrentFile for that name starts a fresh load.
                  cacheMaps.remove(fileName);
                }
              }

              // Stamping a change makes the next saveCacheIfChanged write out the merged map.
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(fileName);
            }
          } else {

            // A LOADED reply for a file that is no longer current is dropped.
            if (fileName.equals(currentFileName)) {
              // With merge set, the registered map for this name takes in the live map unless they
              // are one object; see the trace under setCurrentFile.
              setCurrentFile(fileName, true);
              if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
              }

              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
        if (fileName != null) {
          // Only a cancel for the load in flight is broadcast; others are dropped.
          if (fileName.equals(loadingFileName)) {

            broadcastCancelled(fileName);
            loadingFileName = "";
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");

        boolean merge = intent.getBooleanExtra(
            "com.ixlerel.dev6716.app753441.extra.MERGE_AND_DELETE", false);
        // For a merge request a missing file is marked so mergeAndDelete will not request it
        // again; for a normal load an ERROR is broadcast only if it is the load in flight.
        if (merge) {
          markNotFound(AudioCacheService.this, fileName);
        } else {

          if (fileName != null && fileName.equals(loadingFileName)) {

            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast.ERROR".equals(action)) {

        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");

        boolean merge = intent.getBooleanExtra(
            "com.ixlerel.dev6716.app753441.extra.MERGE_AND_DELETE", false);
        // Errors during a merge load are dropped without a broadcast.
        if (!merge) {
          if (fileName != null && fileName.equals(loadingFileName)) {

            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader replies; the AUDIO_CACHE_FILENAME tag decides whether the reply belongs
   * to the current file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      String fileCacheFileName =
          intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.AUDIO_CACHE_FILENAME");
      // download tags each request with currentFileName at the time it is sent, so after a file
      // switch, replies to older requests have currentFile false and are kept only if the live map
      // contains the URI.
      boolean currentFile = fileCacheFileName != null && fileCacheFileName.equals(currentFileName);

      if ("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");
        // Marks the item DOWNLOADING and records the URI as pending before telling listeners.
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {

          String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH");

          cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPendingDownload(fromUri);

          Intent broadcast = new Intent();
          broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", fromUri);
          broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(broadcast);
        }
      } else if ("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.contains(fromUri)) {

            String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH");

            // The item is flagged cached and set to DOWNLOADED before any broadcast goes out.
            cacheMap.setCached(fromUri, true);
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay =
                intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignore
                }
              }
            }

            // Worked out before the URI is removed below, because removal makes isPending false.
            boolean tracked = currentFile || isPending(fromUri);

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            // Only downloads tied to the current file or still pending lower the count.
            if (tracked) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }

          // When the reply is tagged with a different, non-empty cache file and both URI and path
          // are non-empty, it is passed to AudioCacheUpdater as a foreground service; this can run
          // even if the block above also ran.
          if (!currentFile) {

            String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH");

            if (fileCacheFileName != null && !fileCacheFileName.isEmpty()) {
              if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {

                  Intent updaterIntent = new Intent(
                      "com.ixlerel.dev6716.app753441.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
                  if (intent != null) {
                    // All extras from the downloader are copied, so AUTOPLAY and its PendingIntent
                    // travel on with KEY and PATH.
                    updaterIntent.putExtras(intent.getExtras());
                  }

                  updaterIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUDIO_CACHE_FILENAME",
                      fileCacheFileName);
                  updaterIntent.putExtra("com.ixlerel.dev6716.app753441.extra.KEY", fromUri);
                  updaterIntent.putExtra("com.ixlerel.dev6716.app753441.extra.PATH", toPath);
                  ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
              }
            }
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.PROGRESS".equals(action)) {

        String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {

          // Both default to 0 when absent; the values are cast to int for setProgress.
          long progressBytes =
              intent.getLongExtra("com.ixlerel.dev6716.app753441.extra.PROGRESS_BYTES", 0);
          long totalBytes =
              intent.getLongExtra("com.ixlerel.dev6716.app753441.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH");
          String fileName = getFileNameFromPath(toPath);

          Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();

          // Posted under the same id as the foreground notification, so it updates that
          // notification in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.CANCELLED".equals(action)) {

        String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {

          // Only the state is changed; no cancel broadcast is sent from here.
          cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

          // Bookkeeping happens only for tracked downloads, so an untracked cancel leaves the
          // count alone.
          boolean tracked = currentFile || isPending(fromUri);
          if (tracked) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.ixlerel.dev6716.app753441.FileDownloader.broadcast.ERROR".equals(action)) {

        String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {

          cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

          String errorMessage =
              intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE");
          // With a message the ERROR broadcast names the URI as FILE; without one, broadcastError
          // sends an empty FILE.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev6716.app753441.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE", errorMessage);
            broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcast);
          } else {
            broadcastError();
          }

          boolean tracked = currentFile || isPending(fromUri);
          if (tracked) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Null-tolerant on both sides: a null set or a null URI simply gives false.
   */
  final boolean isPending(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  //region AudioCacheControl

  @Override public final void setItemProgress(String key, int progress) {
    // Each setter below forwards to the live map and does nothing once onDestroy has released it.
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override
  public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setProgressAndState(key, progress, state);
    }
  }

  @Override
  public final void setItemStatus(String key, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setState(key, status);
    }
  }

  @Override public final void setItemFlag(String key, boolean isCached) {
    if (cacheMap != null) {
      cacheMap.setCached(key, isCached);
    }
  }

  @Override
  public final void mergeAndDelete(String fileName) {

    // Names marked as not found and the current file are skipped; otherwise the loader starts
    // directly with MERGE_AND_DELETE, bypassing startLoader, so loadingFileName stays unchanged
    // and the loader receiver's merge branch handles the reply.
    if (fileName.length() > 0) {

      boolean notFound = false;
      if (fileName.length() > 0) {

        SharedPreferences prefs =
            getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          notFound =
              prefs.getBoolean("notfound_" + fileName, false);
        }
      }
      if (!notFound) {
        if (!fileName.equals(currentFileName)) {

          Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
          loaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
          loaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.MERGE_AND_DELETE", true);

          startService(loaderIntent);
        }
      }
    }
  }

  @Override public final void setCurrentItem(String fileName) {

    // Same name does nothing; a first selection merges the live map into the new file's map; a
    // switch, say from "a" to "b", registers and saves the map under "a" and then adopts the map
    // for "b" without merging.
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          setCurrentFile(fileName, true);
          return;
        }
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
      }
      // With no live map after onDestroy, the new file's map is adopted or loaded straight away.
      setCurrentFile(fileName, false);
    }
  }

  @Override public final boolean queueDownload(String fromUri) {
    // A plain request with no overwrite and no autoplay.
    return download(fromUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, when it is served from the cache, or when it is
   * handed to FileDownloader; false with no map, an empty URI or caching turned off.
   */
  @Override public final boolean download(String fromUri,
      boolean overwrite,
      boolean autoplay,
      PendingIntent autoplayIntent) {

    if (isPending(fromUri)) {
      return true;
    }
    String fileName = "";

    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

      boolean alreadyInCache = false;

      // The cached flag alone is not trusted: the file must also exist at the recorded path,
      // otherwise the code falls through to a new download.
      if (!overwrite && cacheMap.isCached(fromUri)) {

        String cachePath = cacheMap.getPath(fromUri);
        File file = new File(cachePath);
        if (file.exists()) {
          alreadyInCache = true;
        }

        if (alreadyInCache) {

          cacheMap.setState(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, cachePath);
          if (autoplay && autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
              // Ignore
            }
          }

          return true;
        }
      }

      if (CacheSettings.isCacheEnabled()) {

        // The item is set to QUEUED before the downloader starts; mkdirs does nothing when the
        // directory already exists.
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

        new File(cacheMap.getDirectory()).mkdirs();
        // The path is created and stored in the map, and then read back from the map for the
        // intent.
        String toPath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, toPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TO_PATH",
            cacheMap.getPath(fromUri));
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", autoplay);
        // The tag lets the downloader replies be matched to this file even after the current file
        // changes.
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUDIO_CACHE_FILENAME",
            currentFileName);
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TIMESTAMP",
            System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT",
              autoplayIntent);
        }
        // OVERWRITE goes to the downloader as false whatever the parameter says; the parameter
        // only decides whether the cache check above is skipped.
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra(
            "com.ixlerel.dev6716.app753441.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);

        // The foreground count goes up for each download handed on, with empty text until
        // progress arrives.
        startForegroundNotification(getNotificationBuilder().setContentText(fileName).build());
        startService(downloaderIntent);
        // Added after the start; the later DOWNLOADING reply adds the URI again, which the set
        // ignores.
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  @Override public final void cancelDownload(String fromUri) {

    // A cancel request is sent only while the item is QUEUED or DOWNLOADING, and its outcome is
    // not waited for here.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState state = cacheMap.getState(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

        Intent downloaderIntent = new Intent(
            "com.ixlerel.dev6716.app753441.FileDownloader.action.CANCEL",
            null,
            getApplicationContext(),
            FileDownloader.class);
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.TIMESTAMP",
            System.currentTimeMillis());
        downloaderIntent.putExtra("com.ixlerel.dev6716.app753441.extra.AUDIO_CACHE_FILENAME",
            currentFileName);
        startService(downloaderIntent);
      }
    }
  }

  @Override public final boolean deleteItem(final String fromUri) {

    // Returns true whenever the item is cached and caching is on, even if the path is empty or the
    // delete later fails; a failure arrives as an ERROR broadcast.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled()
        && cacheMap.isCached(fromUri)) {

      final String path = cacheMap.getPath(fromUri);

      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override public void onDeleted(boolean result) {
              if (result) {

                // After onDestroy the service has let go of its map.
                if (cacheMap != null) {
                  cacheMap.setCached(fromUri, false);
                  cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }

                broadcastDeleted(fromUri, path);
              } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          // The listener's result decides between resetting the item with a DELETED broadcast and
          // an ERROR naming the path.
          task.execute(path);
        } else {
          // A cached item whose file is already gone is reset at once, with no broadcast.
          cacheMap.setCached(fromUri, false);
          cacheMap.setState(fromUri, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * With no live map an empty CacheItem is returned instead of null.
   */
  @Override public final CacheItem getItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    } else {
      return CacheItem.empty();
    }
  }

  /**
   * These lookups give false or an empty string once onDestroy has released the live map.
   */
  @Override public final boolean isItemLoaded(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.contains(fromUri);
    }

    return false;
  }

  @Override public final boolean isItemCached(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromUri);
    }

    return false;
  }

  @Override public final String getItemPath(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getPath(fromUri);
    }

    return "";
  }

  @Override public final String getItemKey(String toPath) {
    if (cacheMap != null) {
      return cacheMap.getKey(toPath);
    }

    return "";
  }

  @Override public final String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }

    return "";
  }

  //endregion AudioCacheControl
}
