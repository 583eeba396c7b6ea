/*
 * Runs playlist load, save and expand requests for the app as a queued background IntentService
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A load reads a
 * stored playlist file, rejects it if it is older than a maximum age, and publishes it as the
 * shared current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources, and can save it afterwards. Every step goes through setStatus, which
 * writes the status to SharedPreferences so that the static isXxx queries can read it from any
 * context. A cancel intent is handled in onStartCommand and flags the running worker.
 */
package net.pririvio.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37189_PlaylistManager extends IntentService {

    // Constants

    private static final String PACKAGE_NAME = "net.pririvio.quranmp3";
    /**
     * Names the SharedPreferences file that holds the persisted status, which the service writes
     * and the static queries read.
     */
    private static final String SETTINGS_NAME = PACKAGE_NAME + ".Podcast37189.PlaylistManager";
    private static final String SETTING_STATUS = "STATUS";

    public static final String ACTION_PREFIX = PACKAGE_NAME + ".Podcast37189" + ".PlaylistManager.";
    public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast" + ".";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * The extra keys use the package name without the Podcast37189 segment, unlike the action and
     * broadcast names, so senders must use these constants rather than build the keys from
     * ACTION_PREFIX.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    // Fields

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent works on the worker thread, and cancellation reaches the running job only
     * through these fields.
     */
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; ACTION_SAVE and ACTION_EXPAND both start from it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Constructor

    public Podcast37189_PlaylistManager() {
        super("Podcast37189_PlaylistManager");
    }

    // Public Methods

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Podcast37189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist, because it tests
        // maxAge > 0, so the file is read whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(SETTING_STATUS)) {
            // The stored value must be an enum name, as written by setStatus, because valueOf
            // accepts only exact PlaylistStatus names.
            status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Package Methods

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // All of these queries go through the persisted status rather than the field, so they work
        // from any component without a reference to a running service.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING
                );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING
                );
    }

    // Overridden Methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so that the file is not cut off mid-write, but a load
        // is cancelled through its state field, and an expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Protected Methods

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String playlistId;
        boolean saveAfterExpanding;
        String filename;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Each branch sets a status before doing any work, so a crash or a cancel leaves
                // LOADING, SAVING or EXPANDING in the stored settings.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
                // hours; createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case broadcastError leaves out the
                    // filename extra.
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result, because a cancelled loader
                    // also returns null and would otherwise be reported as not loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Not found, stale or failed to load.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null) {
                            // Notify all listeners of success.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so any
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A save writes whatever is current at the time it runs, so a load or expand
                // queued before it decides what is written.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_EXPAND.equals(action)) {

                int descriptionsResId = 0;
                int filesResId = 0;
                int titlesResId = 0;
                int trackTypesResId = 0;

                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistId = source.id;

                    // Each id falls back to 0 when its extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not name a string array, so
                    // senders must provide all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save. A null filename does not: if
                    // the flag is set, savePlaylist receives null and reports ERROR_SAVING after
                    // the expand has already succeeded.
                    saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist from the string-array resources.

                    playlist = null;

                    if (cancelled) {
                    }
                    else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source id and title, and the four fields
                            // copied below carry the rest of the source metadata over to it.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, which is the order addTracks takes
                                // them.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Report success or error.

                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before any broadcast is sent, so playback state
                        // is updated by the time listeners react to PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The save goes through savePlaylist, so its own SAVED or ERROR_SAVING
                            // status and broadcast follow the EXPANDED ones.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here, not in the queue, because IntentService runs intents one at
            // a time, and a cancel intent queued behind a running job would only be handled after
            // that job had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf triggers onDestroy, which repeats the loader and expander cancellation.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to the superclass, which queues it for
        // onHandleIntent; there the ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Private Methods

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the value that the caller just set with setStatus, and receivers use
        // it to tell apart errors such as ERROR_LOADING and CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // The new loader is stored in the field before it is opened, so a cancel that arrives
        // during open or readPlaylist can reach it.
        loader = new Playlist.PlaylistFileStore();
        if (loader != null)
        {
            try {
                long loadTime = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with maxAge 86400000 and a file stamped 90000000 ms before
                    // loadTime, age is 90000000, which exceeds maxAge, so the status becomes STALE
                    // and nothing is read. A negative age, meaning a timestamp later than now, is
                    // also treated as stale.
                    long age = loadTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only after the read returns; if readPlaylist throws, the
                        // catch blocks below set the status instead.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The store replaces the loader field so that onStartCommand can still reach the
            // active file operation, although onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistFileStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                SETTINGS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is in the stored settings before
                // the caller goes on to send its broadcast, and a receiver that calls getStatus
                // sees it.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extras in the broadcasts, while the persisted copy serves the
        // static queries; both are updated together on every change.
        this.status = status;
        persistStatus(SETTING_STATUS, status);
    }
}
