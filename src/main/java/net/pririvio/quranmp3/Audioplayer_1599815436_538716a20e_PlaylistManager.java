/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. Every status change goes through
 * setStatus, which updates the volatile field and a private SharedPreferences entry together.
 * Other components can therefore poll progress through readStatus and the is... helpers without
 * the service running. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, while expand and save read it, so a load or setCurrentPlaylist must come first.
 * Cancel intents are intercepted in onStartCommand on the main thread, which flags the running
 * loader and builder while the worker is still busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous (background) playlist loading,
 * expanding and saving tasks in a service on a separate handler thread.
 */
public class Audioplayer_1599815436_538716a20e_PlaylistManager extends IntentService {
    /* Actions supported by the manager service. */
    private static final String PREFIX = "net.pririvio.quranmp3.Audioplayer_1599815436_538716a20e.PlaylistManager";
    /**
     * Every action and broadcast name is built from PREFIX, so each starts with getActionPrefix();
     * for example ACTION_LOAD is PREFIX + ".action.LOAD".
     */
    private static final String ACTION_BASE = PREFIX + ".action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    /* Actions broadcasted by the manager service. */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PREFIX + ".broadcast.ERROR";
    /* Parameters used by the manager service. */
    private static final String EXTRA_PARAM_PREFIX = "net.pririvio.quranmp3.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix rather than PREFIX, so receivers must read extras with these
     * constants, not with getActionPrefix.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Value is in milliseconds; loadPlaylist treats zero or a negative value as no age limit.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";
    /*
     * Extras broadcasted to indicate status.
     */
    private static final String EXTRA_PARAM_STATUS = EXTRA_PARAM_PREFIX + "STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
    /* Preference key under which the current status is stored. */
    private static final String STATUS_KEY = "STATUS";
    /**
     * onHandleIntent converts this to milliseconds in int arithmetic: 24 * 3,600,000 = 86,400,000,
     * which fits in an int; a value above 596 hours would overflow before widening to long.
     */
    private static final int GRACE_PERIOD_DEFAULT = 24; //hours

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * broadcastError and sendPlaylistNotLoadedBroadcast copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by the cancel path in onStartCommand on the main thread and read by the worker
     * between steps.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and save so that onStartCommand and onDestroy can mark the active file
     * operation as cancelled.
     */
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so the playlist outlives a service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1599815436_538716a20e_PlaylistManager() {
        super(Audioplayer_1599815436_538716a20e_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the max age to 0L so the file is read whatever its timestamp; a load intent without
     * this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1599815436_538716a20e_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1599815436_538716a20e_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the base name of all actions the service implements.
     */
    public static String getActionPrefix() {
        return Audioplayer_1599815436_538716a20e_PlaylistManager.PREFIX + ".";
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither reading nor cancelled,
     * and the file's age fits maxAge. On success it sets FRESH and hands the playlist to
     * AudioService before the caller broadcasts it. Otherwise it returns null and records STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader is still reading or was cancelled, no status is
     * recorded here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus loadStatus = null;
        loader = new Playlist.PlaylistFileStore();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isReading() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file written 90,000,000 ms ago, age
                    // exceeds maxAge and the result is STALE; a timestamp in the future gives a
                    // negative age, which is also STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        loadStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is its
                // subclass.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (loadStatus != null) {
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any ContextWrapper whether
     * or not the service is alive; without a stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String storedName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedName);
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * The status extra is the value set just before the call, so callers set the error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            messageIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            messageIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Uses the same preference file name as readStatus; commit writes synchronously, so a
     * readStatus right afterwards sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFIX,
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets callers supply the playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1599815436_538716a20e_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected before SAVING is set. Otherwise the
     * status ends as SAVED with a saved broadcast, or as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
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

    /**
     * Updates the in-memory field and the persisted copy together, so the broadcasts and the
     * static helpers agree.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS_KEY, value);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for either in-progress state, based only on the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /** Called by the system to notify a Service it is no longer used and is being removed.  */
    @Override
    public void onDestroy() {
        // A save in progress is left running; otherwise a loader that is still reading or writing
        // is marked cancelled so it can stop.
        if (status == PlaylistStatus.SAVING) {
            // Don't cancel saving; let the file write finish.
        } else if (loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
        }
        // Cancels the builder left from the last expand if it is still running or already done.
        if (builder != null) {
            if (builder.isRunning() || builder.isDone()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1599815436_538716a20e_PlaylistManager.ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without the extra, maxAge is 86,400,000 ms, so a file older than a day is
                // treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (GRACE_PERIOD_DEFAULT * (60 * 60 * 1000)));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // A loader still reading after loadPlaylist returns counts as cancelled, as does
                // the cancel flag or a cancelled builder from an earlier expand. A null playlist
                // otherwise leads to the not-loaded broadcast, which carries the status
                // loadPlaylist recorded.
                if (cancelled || (loader != null && loader.isReading()) ||
                        (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    sendPlaylistLoadedBroadcast(filename, playlist);
                } else {
                    sendPlaylistNotLoadedBroadcast(filename);
                }
            } else if (Audioplayer_1599815436_538716a20e_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                // EXPANDING is persisted before the checks, so isExpanding and isSavingOrExpanding
                // report true right away.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = Audioplayer_1599815436_538716a20e_PlaylistManager.currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = (original != null) ? original.id : null;
                // A missing id extra gives 0, which is not a valid resource id for getStringArray,
                // so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null filename with the save flag set still asks for a save; savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder takes the original's id and title; it is kept in the
                        // field so a cancel from the main thread can reach it.
                        this.builder = new Playlist.PlaylistBuilder(original.id, original.title);
                        if (this.builder != null) {
                            // Expand from the string array resources.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carry over the original playlist's properties.
                            this.builder.folder = original.folder;
                            this.builder.description = original.description;
                            this.builder.type = original.type;
                            this.builder.extra = original.extra;
                            playlist = this.builder.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked again after building, so a cancel that arrives during
                // the build wins over a finished playlist.
                if (cancelled || ((this.builder != null) && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(Audioplayer_1599815436_538716a20e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the expanded playlist.
                        Audioplayer_1599815436_538716a20e_PlaylistManager.currentPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    // Saves the expanded playlist under the intent's filename, moving the status
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audioplayer_1599815436_538716a20e_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist may immediately overwrite this with ERROR_SAVING when there is no
                // current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1599815436_538716a20e_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (Audioplayer_1599815436_538716a20e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Includes the status name so receivers can tell a stale file from a missing or unreadable
     * one.
     */
    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        messageIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so the playlist is current by the time any receiver runs.
        Audioplayer_1599815436_538716a20e_PlaylistManager.currentPlaylist = playlist;
        messageIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        messageIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier intent. The cancel intent is still passed to super, which queues it like any other,
     * and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1599815436_538716a20e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
