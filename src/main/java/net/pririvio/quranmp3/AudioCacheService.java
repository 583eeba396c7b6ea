/*
 * Keeps the app's cache of downloaded audio files as a current AudioCacheMap of URI entries, plus
 * a static registry of maps by cache file name that other components reach through findCache. The
 * work itself runs in other services started by intent: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records a
 * download in a cache file that is not open. Each of them reports back by local broadcast to one
 * of four inner receivers registered in onCreate. Those receivers update the map, the
 * pending-download set and the activeDownloads counter that keeps the service in the foreground,
 * then re-broadcast the outcome under this service's own actions. Status changes stamp
 * lastChangeTime and a finished save stamps lastSaveTime; a save only runs while the first is
 * newer.
 */
package net.pririvio.quranmp3;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods through the ServiceBinder returned by onBind. Other code
 * drives the service with the intent actions handled in onStartCommand, or with the static
 * saveCache, findCache and registerCache.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * An intent with this action only brings the service up; onStartCommand does nothing else for
     * it.
     */
    private static final String ACTION_START = "net.pririvio.quranmp3.AudioCache.action.START";
    /**
     * Actions this service broadcasts to its listeners. Each outgoing intent adds the DEFAULT
     * category, so a listener's IntentFilter must list that category too, because every category
     * of an intent has to be in the filter for it to match.
     */
    private static final String BROADCAST_DELETED = "net.pririvio.quranmp3.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_DOWNLOADED = "net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "net.pririvio.quranmp3.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "net.pririvio.quranmp3.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "net.pririvio.quranmp3.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_STATUS_CHANGE = "net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys that are both written into intents for the worker services and read back from
     * their broadcasts, so the strings must match on both sides.
     */
    private static final String EXTRA_FROM_URI = "net.pririvio.quranmp3.extra.FROM_URI";
    private static final String EXTRA_ONLY_IF_CHANGED = "net.pririvio.quranmp3.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_TO_PATH = "net.pririvio.quranmp3.extra.TO_PATH";
    private static final String PREFS = "AudioCacheService";

    /**
     * Static, so it is shared by every instance and outlives onDestroy. It is created lazily by
     * registerCache as a ConcurrentHashMap and maps a cache file name to its in-memory map.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Notified after the STATUS_CHANGE broadcast on each status change, but only when it is
     * non-null.
     */
    private CacheController.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose non-merge load is in flight, or an empty string when none is.
     * loadFile skips a name equal to it, and the loader receiver only reacts to results for this
     * name.
     */
    private String loadingFilename;
    /**
     * Stamped by statusListener and by the loader receiver. Compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Stamped only when AudioCacheSaverReceiver gets SAVED for the file that is being saved.
     */
    private long lastSaveTime;
    /**
     * Set in onCreate before any receiver is registered. Every broadcast here stays inside the app
     * process.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Name of the cache file whose save is in flight, or an empty string. startSaving skips a save
     * with the same name, and the saver receiver ignores results for other names.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts downloads started in the foreground. startDownloadForeground raises it.
     * finishDownload and the updater receiver lower it, clamp it at 0 and leave the foreground
     * when it reaches 0.
     */
    private int activeDownloads;
    private static final String ACTION_SAVE_CACHE = "net.pririvio.quranmp3.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "net.pririvio.quranmp3.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "net.pririvio.quranmp3.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "net.pririvio.quranmp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "net.pririvio.quranmp3.AudioCache.action.DELETE";
    private static final String BROADCAST_CANCELLED = "net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED";
    private static final String EXTRA_AUTOPLAY = "net.pririvio.quranmp3.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.pririvio.quranmp3.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.pririvio.quranmp3.extra.AUDIO_CACHE_FILENAME";
    /**
     * Package-visible rather than private, so other classes in this package can use the same key.
     */
    static final String EXTRA_OVERWRITE = "net.pririvio.quranmp3.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "net.pririvio.quranmp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "net.pririvio.quranmp3.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.pririvio.quranmp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.pririvio.quranmp3.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FILE = "net.pririvio.quranmp3.extra.FILE";
    private static final String EXTRA_KEY = "net.pririvio.quranmp3.extra.KEY";
    private static final String EXTRA_PATH = "net.pririvio.quranmp3.extra.PATH";
    private static final String EXTRA_TIMESTAMP = "net.pririvio.quranmp3.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.pririvio.quranmp3.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Actions broadcast back by the worker services. Each group is matched by one inner receiver
     * whose filter is built in onCreate.
     */
    private static final String ACTION_SAVED = "net.pririvio.quranmp3.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "net.pririvio.quranmp3.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.pririvio.quranmp3.AudioCacheSaver.broadcast.ERROR";
    private static final String ACTION_LOADED = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_LOADER_CANCELLED = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_LOADER_ERROR = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_UPDATER_SAVED = "net.pririvio.quranmp3.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_UPDATER_CANCELLED = "net.pririvio.quranmp3.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_UPDATER_ERROR = "net.pririvio.quranmp3.AudioCacheUpdater.broadcast.ERROR";
    private static final String ACTION_SET_DOWNLOADED = "net.pririvio.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_DOWNLOADER_DOWNLOADED = "net.pririvio.quranmp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADER_DOWNLOADING = "net.pririvio.quranmp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "net.pririvio.quranmp3.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADER_CANCELLED = "net.pririvio.quranmp3.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADER_ERROR = "net.pririvio.quranmp3.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Used both by the notification builder and, from Android O on, by the channel created in
     * onCreate, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * URIs whose download is queued or running. It is set back to null whenever it becomes empty,
     * so isDownloading can fail fast on null.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Name of the cache file the current map belongs to. It stays an empty string until open
     * selects a file. Save requests without a name fall back to it.
     */
    private String currentFilename = "";
    /**
     * A cache file to load once the current save ends. All three saver outcomes load it and then
     * clear it, and loadFile also clears it when that name gets loaded.
     */
    private String pendingFilename = "";
    /**
     * Reports the outcome of deletions made by a map: success sends DELETED, and failure sends an
     * ERROR carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
                return;
            }
            AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built with capacity 1024, the value getMaxCacheSize returns. Its statusListener is attached
     * in onCreate, not here.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, this.deleteListener);
    /**
     * Shared by every map this service makes current, so any status change through the current map
     * reaches listeners the same way.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            // Marks the map as changed, so hasUnsavedChanges turns true and the next saveIfChanged
            // writes it.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory("android.intent.category.DEFAULT");
            // The status travels as its enum name; receivers rebuild it with
            // CacheItem.Status.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Sent when a download request finds the file already cached and present on disk, instead of
     * downloading again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries the cache file name whose load or save was cancelled, not a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent both for deletions reported by a map and for deleteCachedFile, with the URI and the
     * removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent once a file is stored, either directly from a FileDownloader result or after
     * AudioCacheUpdater has recorded it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file extra and no message. It is used for loader and saver
     * failures and for download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILE, "");
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error tied to one URI, with a readable message for the listener.
     */
    final void broadcastErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a load finishes, or after a merge-and-delete has folded another cache file into
     * the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Created once and reused, so progress updates in FileDownloaderReceiver change the same
     * ongoing notification. Only the first showing alerts the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 give true. A save finishing at 6000 makes
     * it false until the next change. Equal values count as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Reads the "notfound_" flag written by setNotFound. It is false for a null or empty name and
     * when the flag was never set. mergeAndDelete uses it to skip files already merged or found
     * missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        SharedPreferences sharedPreferences;
        if (filename == null || filename.length() <= 0 || (sharedPreferences = context.getSharedPreferences(PREFS, MODE_PRIVATE)) == null) {
            return false;
        }
        return sharedPreferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Starts AudioCacheLoader with the file name. The result comes back through
     * AudioCacheLoaderReceiver, which clears loadingFilename again. A null or empty name, or the
     * name already loading, does nothing.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Set before the loader starts, so a repeat call for the same name returns early until
            // the result arrives.
            this.loadingFilename = filename;
            startService(intent);
            // A queued load for this name is now running, so the saver receiver must not start it
            // a second time.
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Lazy creation. The ConcurrentHashMap allows access from threads other than the main one.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (map != null) {
            caches.put(filename, map);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Always saves the current map, under whichever name is passed.
     */
    private void saveFile(String filename) {
        startSaving(filename, this.cache);
    }

    /**
     * With a live instance it saves directly when there are unsaved changes. Otherwise it starts
     * the service with ONLY_IF_CHANGED and no file name, so onStartCommand falls back to
     * currentFilename and makes the change check itself.
     */
    static void saveCache(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
            return;
        }
        Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * Saves the current map under currentFilename. Nothing happens while currentFilename is empty,
     * because startSaving rejects an empty name.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        System.currentTimeMillis();
        startSaving(this.currentFilename, this.cache);
    }

    /**
     * Marks a cache file in the private preferences so later merge-and-delete requests skip it.
     */
    private static void setNotFound(Context context, String filename) {
        SharedPreferences.Editor edit;
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences == null || (edit = sharedPreferences.edit()) == null) {
            return;
        }
        edit.putBoolean("notfound_" + filename, true);
        // apply writes to disk asynchronously, but the in-memory value is visible to isNotFound
        // right away.
        edit.apply();
    }

    /**
     * Each call raises the counter, even when the service is already in the foreground, so each
     * one needs a matching finishDownload or updater outcome. Reusing the same notification id
     * replaces the notification instead of adding one.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The saver intent carries only the file name, so the map is first registered under that name
     * where findCache can reach it. ContextCompat.startForegroundService is used, which on Android
     * O and later requires the started service to go to the foreground soon after.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null) {
            // A save already running for this name absorbs the request. A different name
            // overwrites savingFilename, and the earlier save's result then no longer matches in
            // the saver receiver.
            if (filename.equals(this.savingFilename)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Makes the named cache current; with merge set, the entries of the previous cache are merged into it.
    private void selectCache(String filename, boolean merge) {
        // If no map is registered under the name, a fresh one is made current and filled from disk
        // by the loader. Otherwise the registered map takes over in memory.
        AudioCacheMap found = findCache(filename);
        if (found == null) {
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(1024, this.deleteListener);
            // The delete listener comes through the constructor, but the status listener has to be
            // set by hand.
            this.cache.statusListener = this.statusListener;
            // Merging here keeps entries gathered before any file was opened, as open does on its
            // first call.
            if (merge && previous != null) {
                this.cache.mergeFrom(previous);
            }
            registerCache(filename, this.cache);
            // Registering first lets the loader receiver later find this map under the name when
            // it calls selectCache again.
            loadFile(filename);
        } else {
            // A map taken from the registry may carry listeners from another instance or none at
            // all, so both are re-attached.
            found.deleteListener = this.deleteListener;
            found.statusListener = this.statusListener;
            // Skipped when the map is already current, so a map never merges into itself.
            if (merge && this.cache != null && found != this.cache) {
                found.mergeFrom(this.cache);
            }
            this.cache = found;
        }
        // Set last; loadFile does not depend on it, but the loader receiver only accepts a LOADED
        // result once it matches.
        this.currentFilename = filename;
    }

    // Hands a finished download that belongs to another cache file over to AudioCacheUpdater.
    private void startCacheUpdate(String cacheFilename, String key, String path, Intent source) {
        // Does nothing unless the cache file name, key and path are all non-empty. The outcome
        // arrives at AudioCacheUpdaterReceiver.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
            // All downloader extras are copied first, such as autoplay and its PendingIntent, so
            // the updater's result broadcast can carry them back. The three puts below then
            // override their keys.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Drops the set entirely once it is empty, which keeps the null-means-none rule of
     * isDownloading.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    // Leaves the foreground state and saves the cache once no download is running.
    private void finishDownload() {
        // Example: with two downloads running the counter goes from 2 to 1 and the notification
        // stays. The next call reaches 0, saves if changed and removes the notification. The clamp
        // keeps an extra call from driving it negative.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the part after the last forward slash. Backslashes are only tried when there is no
     * forward slash. Example: "/music/x.mp3" gives "x.mp3", "d:\\a\\y.mp3" gives "y.mp3", a name
     * without separators comes back unchanged, and null gives an empty string.
     */
    private static String stripDirectory(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Matches the capacity passed to every AudioCacheMap made here.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry of the current map gets a CANCEL sent to FileDownloader.
     * The outcome returns as a DOWNLOADER_CANCELLED broadcast that sets the status and releases
     * the foreground count.
     */
    public final void cancelDownload(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = audioCacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("net.pririvio.quranmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Tells FileDownloader which cache file the URI belongs to, so its reply can be
                // matched against currentFilename.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless the map exists, the URI is non-empty, NetworkState reports the network
     * available and the entry is cached. Otherwise it returns true once the request is accepted,
     * even when the path is empty or the deletion finishes later.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && NetworkState.isAvailable() && this.cache.isCached(uri)) {
            final String filePath = this.cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            // Runs when FileDeleteTask finishes. The entry only goes back to READY
                            // and uncached when the file was really removed.
                            if (deleted) {
                                AudioCacheService.this.cache.setCached(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setCached(uri, false);
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Plain download that keeps an existing cached file and carries no autoplay PendingIntent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return downloadWithOptions(uri, false, autoplay, null);
    }

    /**
     * Overwrite replaces an existing cached file and autoplay requests autoplay. A URI that is
     * already pending returns true without starting anything.
     */
    public final boolean downloadWithOptions(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the null test; isDownloading itself returns false for a null URI.
        if (isDownloading(uri)) {
            return true;
        }
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached entry whose file has vanished from disk falls through and is downloaded again.
        if (!overwrite && this.cache.isCached(uri)) {
            String filePath = this.cache.getFilePath(uri);
            if (new File(filePath).exists()) {
                this.cache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, filePath);
                return true;
            }
        }
        // Without network nothing changes and false is returned, so the caller can report it.
        if (NetworkState.isAvailable()) {
            // Goes to the foreground before queueing. Each path past this point must end in
            // finishDownload or an updater outcome to lower the counter.
            startDownloadForeground(getNotificationBuilder().setContentText("").build());
            this.cache.setStatus(uri, CacheItem.Status.QUEUED);
            // Makes sure the cache directory exists before FileDownloader writes into it.
            new File(this.cache.getCacheDirectory()).mkdirs();
            // A fresh path is assigned each time, and the intent below reads it back through
            // getFilePath.
            this.cache.setPath(uri, this.cache.newFilePath(uri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(uri));
            intent.putExtra("net.pririvio.quranmp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(intent);
            // Marked pending after the service is started, so an immediate second request for the
            // URI returns true without queueing again.
            markPending(uri);
            return true;
        }
        return false;
    }

    /**
     * Every bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The getters from here on return neutral defaults once onDestroy has cleared the map: an
     * empty string, CacheItem.empty(), -1, NONE or false.
     */
    public final String getCacheDirectory() {
        AudioCacheMap audioCacheMap = this.cache;
        return audioCacheMap != null ? audioCacheMap.getCacheDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        return audioCacheMap != null ? audioCacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * -1 marks that no map is available.
     */
    @Override
    public final int getProgress(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            return audioCacheMap.getProgress(uri);
        }
        return -1;
    }

    public final void setProgress(String uri, int progress) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets progress and status in a single call on the map.
     */
    public final void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            audioCacheMap.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        return audioCacheMap != null ? audioCacheMap.getStatus(uri) : CacheItem.Status.NONE;
    }

    public final boolean hasItem(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            return audioCacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            return audioCacheMap.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            return audioCacheMap.getFileName(uri);
        }
        return "";
    }

    /**
     * True only while the URI is in the pending set, that is from download until its cancel, error
     * or finished outcome.
     */
    final boolean isDownloading(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * The set is created on first use. Adding a URI that is already there does not change it.
     */
    private void markPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Skips an empty name, a name flagged not found and the current file. The loader result
     * returns with the MERGE_AND_DELETE flag and is handled apart from ordinary loads, without
     * touching loadingFilename.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0 || isNotFound(this, filename) || filename.equals(this.currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * An empty name does nothing.
     */
    public final void open(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (this.cache != null) {
            // Reopening the current file does nothing.
            if (filename.equals(this.currentFilename)) {
                return;
            }
            // First open: the entries collected before any file was chosen are merged into the
            // chosen one.
            if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                selectCache(filename, true);
                return;
            }
            // Switching files: the old map is registered and saved under its own name before the
            // new one is selected, without merging.
            persistCurrent();
        }
        // Also reached when the service has no map, in which case selectCache starts from a fresh
        // one.
        selectCache(filename, false);
    }

    /**
     * Registering keeps the old map reachable by name, so a later open of it finds it in memory
     * through findCache instead of reloading it.
     */
    private void persistCurrent() {
        registerCache(this.currentFilename, this.cache);
        saveFile(this.currentFilename);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run first, because every broadcast and receiver registration below uses it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The download notification makes no sound and is hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // AudioCacheMap.EMPTY is treated like a missing map and replaced by a real one.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.deleteListener);
        }
        // Attached here, not in the field initializer, so status changes on the initial map reach
        // the listeners too.
        this.cache.statusListener = this.statusListener;
        // Each receiver is created and registered only once per instance; onDestroy unregisters it
        // and sets it back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(ACTION_DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(ACTION_PROGRESS);
            intentFilter.addAction(ACTION_DOWNLOADER_CANCELLED);
            intentFilter.addAction(ACTION_DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            FileDownloaderReceiver fileDownloaderReceiver = this.downloaderReceiver;
            if (fileDownloaderReceiver != null) {
                this.localBroadcast.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_SAVED);
            intentFilter.addAction(ACTION_CANCELLED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            AudioCacheSaverReceiver audioCacheSaverReceiver = this.saverReceiver;
            if (audioCacheSaverReceiver != null) {
                this.localBroadcast.registerReceiver(audioCacheSaverReceiver, intentFilter);
                // The in-flight markers are reset together with their receivers, so a stale name
                // cannot block saves or loads.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_LOADED);
            intentFilter.addAction(ACTION_FILE_NOT_FOUND);
            intentFilter.addAction(ACTION_LOADER_CANCELLED);
            intentFilter.addAction(ACTION_LOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            AudioCacheLoaderReceiver audioCacheLoaderReceiver = this.loaderReceiver;
            if (audioCacheLoaderReceiver != null) {
                this.localBroadcast.registerReceiver(audioCacheLoaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_UPDATER_SAVED);
            intentFilter.addAction(ACTION_UPDATER_CANCELLED);
            intentFilter.addAction(ACTION_UPDATER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            AudioCacheUpdaterReceiver audioCacheUpdaterReceiver = this.updaterReceiver;
            if (audioCacheUpdaterReceiver != null) {
                this.localBroadcast.registerReceiver(audioCacheUpdaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so a broadcast arriving during teardown no longer
        // reaches a map being detached.
        FileDownloaderReceiver fileDownloaderReceiver = this.downloaderReceiver;
        if (fileDownloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a final save of unsaved changes. Its SAVED reply is no longer received, because
        // the saver receiver is already gone.
        saveIfChanged();
        AudioCacheMap audioCacheMap = this.cache;
        // The map may live on in the static registry, so its listeners are detached so they no
        // longer call back into this destroyed service.
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With no map, the public getters fall back to their defaults.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent. Both the intent and its action must be non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All actions end in START_NOT_STICKY; unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent, the current file is used. If both are empty, saveFile
            // does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null) {
                if (this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            // A forced save always runs; an ONLY_IF_CHANGED request only runs when
            // hasUnsavedChanges is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveFile(filename);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && this.currentFilename != null) {
                if (this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Accepted, but nothing is done for it.
            return START_NOT_STICKY;
        } else {
            if (action.equals(ACTION_DOWNLOAD)) {
                // Reads the same extras that downloadWithOptions takes as parameters; a missing
                // URI makes it return false.
                downloadWithOptions(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                return START_NOT_STICKY;
            } else if (action.equals(ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
                return START_NOT_STICKY;
            } else {
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public final void setCached(String uri, boolean cached) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            audioCacheMap.setCached(uri, cached);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.cache;
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(uri, status);
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. Ordinary loads are matched against loadingFilename or
     * currentFilename; merge-and-delete loads are told apart by their extra flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean merged = false;
            String action = intent.getAction();
            // The loaded map is read from the registry with findCache, not from the intent.
            if (AudioCacheService.ACTION_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge branch: a file that is now current, or whose map is not registered, is
                // left alone and no broadcast is sent.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename == null || filename.length() <= 0 || filename.equals(AudioCacheService.this.currentFilename)) {
                        merged = false;
                    } else {
                        AudioCacheMap loaded = AudioCacheService.findCache(filename);
                        if (loaded != null) {
                            loaded.deleteListener = AudioCacheService.this.deleteListener;
                            loaded.statusListener = AudioCacheService.this.statusListener;
                            // The current entries are merged into the loaded map, which then
                            // becomes current and is registered under the current file name, not
                            // the merged one.
                            if (loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                loaded.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = loaded;
                            AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                            // The merged file sits in the app's private files directory. Its
                            // deletion runs in the background and its outcome is not checked.
                            File mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                            final String absolutePath = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onResult(boolean deleted) {
                                        // The result of deleting the merged cache file is ignored.
                                    }
                                }).execute(absolutePath);
                            }
                            // Flagging the name and removing it from the registry keep later
                            // merge-and-delete requests from loading or merging it again.
                            AudioCacheService.setNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Marks the merged map as changed, so the next save writes it under the
                        // current name.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        return;
                    }
                    return;
                }
                // A load finished after another file was opened is ignored, because it no longer
                // matches currentFilename.
                if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // Picks up the map registered under this name and merges the entries held in
                    // memory into it.
                    AudioCacheService.this.selectCache(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if (AudioCacheService.ACTION_LOADER_CANCELLED.equals(action)) {
                // Only the load that is in flight is reported as cancelled.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.loadingFilename = "";
            } else if (AudioCacheService.ACTION_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A merge source that does not exist is flagged so it is not tried again. A
                // missing ordinary load reports a generic error.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.setNotFound(AudioCacheService.this, filename);
                } else if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                } else {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if (!AudioCacheService.ACTION_LOADER_ERROR.equals(action)) {
            } else {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors of merge-and-delete loads are dropped without a broadcast; ordinary loads
                // report a generic error.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }
                if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                } else {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the file in savingFilename only. After any of the
     * three, it starts the load queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.ACTION_SAVED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                // From now on hasUnsavedChanges stays false until the next status change stamps a
                // later lastChangeTime.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                AudioCacheService.this.localBroadcast.sendBroadcast(broadcast);
                AudioCacheService.this.savingFilename = "";
                // The load queued in pendingFilename only starts once the save has finished.
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            } else if (AudioCacheService.ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            } else if (!AudioCacheService.ACTION_ERROR.equals(action)) {
            } else {
                // A failed save sends the generic error; lastSaveTime stays unchanged, so the
                // changes still count as unsaved.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes, where the key extra holds the downloaded URI. It
     * releases pending state and the foreground count that FileDownloaderReceiver did not release
     * itself.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.ACTION_UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                // The autoplay PendingIntent copied by startCacheUpdate fires here; a
                // PendingIntent that has already been cancelled is ignored.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Still pending means FileDownloaderReceiver left this download to the updater, so
                // the pending entry and foreground count are released here, in the same way as
                // finishDownload.
                if (AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                // Already released by FileDownloaderReceiver, so only the DOWNLOADED broadcast
                // remains to send.
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if (AudioCacheService.ACTION_UPDATER_CANCELLED.equals(action)) {
                // Cancel and error outcomes only release state for a key that is still pending,
                // and no broadcast is sent to listeners.
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isDownloading(key)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if (!AudioCacheService.ACTION_UPDATER_ERROR.equals(action)) {
            } else {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isDownloading(key)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A URI counts as ours when the download was made for the
     * open cache file or the current map has an entry for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // Whether the download was requested for the cache that is currently open.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // This branch does not return; the checks below do not match its action, so it ends
            // here.
            if (AudioCacheService.ACTION_DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even for downloads this instance did not queue, so the
                    // later outcome releases it.
                    AudioCacheService.this.markPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(broadcast);
                }
            }
            // Stores the result in the current map and releases the download, then hands downloads
            // made for another cache file to the updater.
            if (AudioCacheService.ACTION_DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isDownloading false.
                        // Only a download counted as pending or made for the open file lowers the
                        // foreground count, so an unmatched result cannot take it below its real
                        // value.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isDownloading(fromUri);
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Downloads made for another cache file are written into that file by
                    // AudioCacheUpdater, whether or not the current map also knows the URI.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.startCacheUpdate(cacheFilename, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if (AudioCacheService.ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    // Both extras default to 0 when absent. The casts to int wrap for sizes above
                    // Integer.MAX_VALUE.
                    long progressBytes = intent.getLongExtra("net.pririvio.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.pririvio.quranmp3.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    String name = toPath != null ? AudioCacheService.stripDirectory(toPath) : "";
                    // Example: a path of "/cache/a.mp3" shows "a.mp3", with a bar at progressBytes
                    // out of totalBytes.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the id given to startForeground, so the foreground notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancelled download keeps its entry with status CANCELLED, and the pending state
            // and foreground count are released.
            if (AudioCacheService.ACTION_DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Releases pending state only for downloads made for the open file or still
                    // counted as pending.
                    if (isCurrentCache || AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            // The status becomes ERROR and listeners get the downloader's message when there is
            // one, else the generic error.
            if (AudioCacheService.ACTION_DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage).putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                        AudioCacheService.this.localBroadcast.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Pending state and foreground count are released on the same condition as a
                    // cancel.
                    if (isCurrentCache || AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }
}
