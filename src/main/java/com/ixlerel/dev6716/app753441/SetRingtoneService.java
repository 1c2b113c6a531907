/*
 * Each intent is handled on the IntentService worker thread, one at a time. onCreate binds
 * AudioCacheService, and the connection releases a latch once the cache arrives. open waits on
 * that latch only for a streamed track, so assets and files never wait. onHandleIntent builds the
 * media-store row, gets the bytes from open and writes them either through the media store
 * (Android 10 and up) or to a file in the public folder, then sets the default sound. The download
 * field carries a temporary file from open back to onHandleIntent, whose finally block deletes it.
 */
package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track (an asset
 * of AUDIO_FOLDER, a file, the audio cache's copy, or a download) into the public folder of that
 * kind of sound, adds it to the media store and sets it with RingtoneManager. It answers
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev6716.app753441.SetRingtoneService.";

    /**
     * Counted down on the first connection only; a later reconnect finds it already at zero, so it
     * never blocks again.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * volatile because the connection sets it on the main thread while open reads it on the worker
     * thread.
     */
    private volatile AudioCacheControl cache;
    /* A track downloaded for the sound, deleted once copied. */
    private File download;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast needs the cache service's binder to be a ServiceBinder holding an
            // AudioCacheControl; get() may yield null, which open treats as having no cache.
            cache = (AudioCacheControl) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding at creation gives the connection time to arrive before the first streamed track
        // needs it; BIND_AUTO_CREATE starts the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the bind in onCreate; IntentService stops, and so reaches here, after its
        // queue is empty.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type gives a ringtone. The type picks both the folder and the flags, e.g.
        // TYPE_ALARM gives the alarms folder with IS_ALARM true and the other two false.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // A streamed track's name is guessed from its URL; otherwise item.uri is taken as a path
        // and only its last segment is kept.
        final String name = item.isPlayable() ? URLUtil.guessFileName(item.uri, null, null)
                : new File(item.uri).getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type follows the name's extension, e.g. "bell.mp3" gives "audio/mpeg"; an
        // unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try {
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row is inserted before any bytes exist; the stream opened on its uri then
                // writes the file behind that row.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the file is written straight into the public folder, and its
                // path goes into DATA so the media store indexes that same file.
                final File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet; a failed mkdirs surfaces as an IOException
                // when the FileOutputStream opens.
                sound.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(sound));
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
            }
            // Both branches end with the inserted row's uri, which becomes the default for the
            // chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
            broadcast(new Intent(PREFIX + "ERROR").putExtra(
                    "com.ixlerel.dev6716.app753441.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title)));
        } finally {
            // Runs on success and failure alike and clears the field, so the next intent starts
            // with no download recorded.
            if (download != null) {
                download.delete();
                download = null;
            }
        }
    }

    /**
     * The track's bytes: an asset of the folder, a file, the cached copy, or a download.
     */
    private InputStream open(AudioItem item, String folder) throws IOException, InterruptedException {
        if (item.isAsset()) {
            // An asset path is relative to the folder when one is given, e.g. folder "sounds" and
            // uri "bell.mp3" open "sounds/bell.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (!item.isPlayable()) {
            return new FileInputStream(item.uri);
        }
        // Waits at most five seconds and ignores whether the wait timed out; if the cache is still
        // null the track is downloaded instead.
        cacheConnected.await(5, TimeUnit.SECONDS);
        final AudioCacheControl cacheControl = cache;
        if (cacheControl != null && cacheControl.isItemCached(item.uri)) {
            return new FileInputStream(cacheControl.getItemPath(item.uri));
        }
        // The temporary file is stored in the field before the download starts, so onHandleIntent
        // deletes it even if the download throws.
        download = File.createTempFile("sound", null, getCacheDir());
        HttpDownloader.download(item.uri, download, "audio/*", null, new HttpDownloader.Listener() {
            @Override
            public boolean onProgress(long bytes) {
                return false;
            }

            @Override
            public void setTotalBytes(long bytes) {
            }

            @Override
            public int getBufferSize() {
                // Downloads in 64 KiB chunks.
                return 64 * 1024;
            }
        });
        return new FileInputStream(download);
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        // try-with-resources closes both streams even when a read or write fails, so callers hand
        // over freshly opened streams and must not use them afterwards.
        try (InputStream in = source; OutputStream out = target) {
            final byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, and each write copies only the bytes just read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list every category of the intent, so listeners of these
        // broadcasts need the DEFAULT category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
