package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intents are handled one at a time on a worker thread, while onStartCommand runs on the main
 * thread; that is how a CANCEL can reach a download already in progress.
 */
public class FileDownloader extends IntentService {

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Written from the main thread and read by the worker, hence volatile. Nothing here resets it
   * once set.
   */
  private volatile boolean cancelled;

  // Keep these around to verify against the fromUri and timestamp of a CANCEL action
  private volatile String fromUri;
  private volatile long timestamp;
  // The timestamps of CANCEL actions for downloads still waiting in the queue, by fromUri
  private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

  LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    // Signal the running download to stop
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  /**
   * Downloads a file from a url and saves it to a local path.
   *
   * @param fromUri               The url to retrieve a file from.
   * @param toPath                The path the download will be saved to.  If this is a path to a
   *                              folder, the file name is guessed from the url.
   * @param acceptHeader          The MIME types you are willing to receive.
   * @param unacceptableMimeTypes A collection of MIME types you do NOT want to save.
   * @param overwriteExisting     If false and the file exists already, it is returned without
   *                              downloading it again.
   * @param intent An intent object supplied with startService(), to preserve extras to be returned
   *               in the broadcasts.
   *
   * @return The downloaded file, or {@code null} if a parameter is missing or the download failed.
   */
  private File downloadFile(final String fromUri, String toPath, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, boolean overwriteExisting,
                             Intent intent) {

    if (fromUri == null || toPath == null) {
      return null;
    }

    File file = new File(toPath);
    if (file.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      file = new File(file, filename);
    }

    // An existing file is returned without a DOWNLOADING broadcast, and the caller still reports
    // it as DOWNLOADED.
    if (!overwriteExisting && file.exists()) {
      return file;
    }

    WifiManager wifiManager =
        (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wifiManager
        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release below undoes the acquire.
        wifiLock.setReferenceCounted(false);
        try {
          // If the lock cannot be taken, the download still goes ahead without it.
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      String filePath = file.getAbsolutePath();

      // NOTIFY DOWNLOAD STARTED
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_DOWNLOADING);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      // Put after the caller's extras so these values replace any under the same keys.
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      // This is the resolved file path, not the folder that may have been passed in.
      broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
      broadcastManager.sendBroadcast(broadcastIntent);

      // Each download gets a new listener, and the cancel paths flag whichever one is current.
      progressListener = new ProgressListener(fromUri, new Intent(intent));
      // Only IOException becomes an ERROR broadcast. Other exceptions propagate, and the Wi-Fi
      // lock is still released below.
      HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
      // Returned even after a cancel, because onHandleIntent checks the cancelled flag before
      // using it.
      return file;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      broadcastError(fromUri, ioe.getMessage(), intent);
      return null;
    } finally {
      if (wifiLock != null) {
        if (wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }
  }

  ProgressListener progressListener;

  final class ProgressListener implements HttpDownloader.Listener {

    private long totalBytes;
    private String fromUri;
    private Intent originalIntent;

    // Flag to receive a cancel command, set on the main thread and read by the worker
    volatile boolean cancelled;

    ProgressListener(final String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.originalIntent = intent;
    }

    /**
     * Returns true once cancelled, and sends no progress broadcast from then on.
     */
    @Override
    public final boolean onProgress(long progress) {
      if (!cancelled) {
        broadcastProgress(fromUri, progress, totalBytes, originalIntent);
      }
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long bytes) {
      totalBytes = bytes;
    }

    /**
     * Five percent of totalBytes, at least 2,097,152 bytes. A 104,857,600 byte total gives
     * 5,242,880, while a 10 MB total or an unset total of 0 gets the 2 MB floor.
     */
    @Override
    public final int getBufferSize() {
      // Rebuffer every 5% of total, with a minimum buffer size of 2MB
      return Math.max((int) (totalBytes * .05), 2048 * 1024);
    }
  }

  private void broadcastCancelled(String fromUri, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent);
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PROGRESS);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
    broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent);
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // onStartCommand has acted on a CANCEL; it is queued only so that the service stops after it.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    // A missing timestamp reads as 0, which turns off the age check on cancel.
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    // A download cancelled while it waited in the queue ends here, before any request.
    Long cancelledAt = queuedCancels.remove(fromUri);
    if (cancelledAt != null && isTimestampVerified(cancelledAt, timestamp)) {
      broadcastCancelled(fromUri, intent);
      return;
    }

    File destination =
        downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting,
            intent);
    // Checked before the result, so a cancelled download is never reported as DOWNLOADED.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
      return;
    }
    // Null here means the failure was already broadcast as ERROR.
    if (destination != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_DOWNLOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastIntent.putExtra(EXTRA_TO_PATH, destination.getAbsolutePath());
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * A CANCEL applies unless it is older than the download; a timestamp of 0 turns the check off.
   */
  private static boolean isTimestampVerified(long cancelTimestamp, long downloadTimestamp) {
    return cancelTimestamp == 0 || downloadTimestamp == 0 || cancelTimestamp >= downloadTimestamp;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
          long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          // If we're trying to cancel an older hit in our queue, discount this signal
          boolean timestampVerified = isTimestampVerified(cancelTimestamp, timestamp);
          // A null URI cancels whatever is running, and an empty one never matches.
          if (cancelUri == null
              || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampVerified)) {
            cancelled = true;
            // Signal the running download to stop
            if (progressListener != null) {
              progressListener.cancelled = true;
            }
            // CANCELLED is broadcast once, by onHandleIntent when the download has stopped.
            // Stopping the service also drops queued downloads that have not started.
            stopSelf();
          } else if (cancelUri.length() > 0) {
            queuedCancels.put(cancelUri, cancelTimestamp);
          }
        }
      }
    }
    // Every intent, a cancel included, is still queued for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  // Broadcasts
  public static final String BROADCAST_DOWNLOADING =
      "com.ixlerel.dev6716.app753441.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED =
      "com.ixlerel.dev6716.app753441.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_PROGRESS =
      "com.ixlerel.dev6716.app753441.FileDownloader.broadcast.PROGRESS";
  public static final String BROADCAST_CANCELLED =
      "com.ixlerel.dev6716.app753441.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR =
      "com.ixlerel.dev6716.app753441.FileDownloader.broadcast.ERROR";

  // Extras
  public static final String EXTRA_FROM_URI = "com.ixlerel.dev6716.app753441.extra.FROM_URI";
  public static final String EXTRA_PROGRESS_BYTES =
      "com.ixlerel.dev6716.app753441.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES =
      "com.ixlerel.dev6716.app753441.extra.TOTAL_BYTES";
  public static final String EXTRA_TO_PATH = "com.ixlerel.dev6716.app753441.extra.TO_PATH";
  public static final String EXTRA_ACCEPT_HEADER =
      "com.ixlerel.dev6716.app753441.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.ixlerel.dev6716.app753441.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_ERROR_MESSAGE =
      "com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE";
  public static final String EXTRA_OVERWRITE =
      "com.ixlerel.dev6716.app753441.extra.OVERWRITE";
  public static final String EXTRA_TIMESTAMP =
      "com.ixlerel.dev6716.app753441.extra.TIMESTAMP";

  // Actions
  public static final String ACTION_CANCEL =
      "com.ixlerel.dev6716.app753441.FileDownloader.action.CANCEL";
}
