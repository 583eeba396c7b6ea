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
 * Manages loading, expanding and saving the app's playlist. To use this service, start it with
 * its {@code Intent}.
 */
public class Podcast37191_PlaylistManager extends IntentService {

    // BROADCASTS
    // -------------------------------------------------------------------------

    /** Broadcast that the playlist was loaded and parsed successfully. */
    public static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast that the playlist was not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast that the playlist was expanded successfully. */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast that the playlist was saved successfully. */
    public static final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast of the error status when an operation failed or was cancelled. */
    public static final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    // INTENT ACTIONS
    // -------------------------------------------------------------------------

    /** Action to start loading and parsing a playlist. */
    private static final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";

    /**
     * Action to start expanding the loaded playlist from the string array resources given in the
     * intent extras. The loaded playlist is replaced after expanding is completed and the expanded
     * playlist is broadcast.
     */
    private static final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";

    /**
     * Action to start saving a playlist. The Playlist will be saved under the filename provided in
     * the intent extra EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";

    /** Action to cancel playlist loading or expanding. */
    private static final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";

    // INTENT EXTRAS
    // -------------------------------------------------------------------------

    /**
     * The extra in the {@code Intent} for load playlist actions containing the file name for
     * opening.
     */
    private static final String EXTRA_FILENAME
            = "net.pririvio.quranmp3.PlaylistManager.extra.FILENAME";

    /**
     * The extra in the {@code Intent} for load playlist actions containing the maximum age the
     * file is allowed to have before being considered stale.
     *
     * <p>If omitted, one day is used.
     *
     * <p>If zero, the file may be any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "net.pririvio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra in the {@code Intent} for expand playlist actions containing the resource ID of the
     * string array where the track file URLs (or file names, if local) are stored.
     */
    private static final String EXTRA_FILES_RES_ID
            = "net.pririvio.quranmp3.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The extra in the {@code Intent} for expand playlist actions containing the resource ID of the
     * string array where the track titles are stored.
     */
    private static final String EXTRA_TITLES_RES_ID
            = "net.pririvio.quranmp3.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The extra in the {@code Intent} for expand playlist actions containing the resource ID of the
     * string array where the track descriptions are stored.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "net.pririvio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra in the {@code Intent} for expand playlist actions containing the resource ID of the
     * string array where the track types are stored.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "net.pririvio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The extra in the {@code Intent} for expand playlist actions containing the flag to indicate
     * whether the Playlist is to be saved after expanding is complete.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "net.pririvio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The extra sent with error and not-loaded broadcasts. Its value is the name of a status
     * constant.
     */
    public static final String EXTRA_STATUS
            = "net.pririvio.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * The extra containing the playlist's ID.
     */
    public static final String EXTRA_PLAYLIST_ID
            = "net.pririvio.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    // CONSTANTS
    // -------------------------------------------------------------------------

    private static final String PREFS_ID
            = "net.pririvio.quranmp3.Podcast37191.PlaylistManager";

    /**
     * Key in the PREFS_ID preferences under which setStatus stores the status name, so other
     * components can read it through getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    // FIELDS
    // -------------------------------------------------------------------------

    /** Track the status of the Playlist Manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Handles broadcasts of state and error. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Handles saving and loading playlists from files. */
    private volatile Playlist.PlaylistFileStore playlistLoader;

    /** Builds the expanded Playlist. */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Reference to the Playlist created from loading and parsing the file, or modified by
     * expanding.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must stay volatile.
     */
    private volatile boolean cancelled;

    // ACCESSORS
    // -------------------------------------------------------------------------

    public static String getActionPrefix() {
        // The constants above are built from this method rather than from a field. A static method
        // call does not depend on the order in which the static fields are declared.
        return "net.pririvio.quranmp3.Podcast37191.PlaylistManager.";
    }

    /** Returns the most recently loaded playlist, or {@code null} if none. */
    static Playlist getLoadedPlaylist() {
        // Static, so the playlist is shared by every instance of this service and outlives it for
        // as long as the process lives.
        return loadedPlaylist;
    }

    // MUTATORS
    // -------------------------------------------------------------------------

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // PREFERENCE PERSISTENCE
    // -------------------------------------------------------------------------

    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the status is stored before
        // any broadcast that follows, and a receiver calling getStatus sees it.
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // HELPERS
    // -------------------------------------------------------------------------

    /**
     * Sets our status and saves it as a preference so that it can be read from other components.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what onDestroy and broadcastError read.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusStr = prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    // LIFECYCLE
    // -------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a load or a build is cancelled.
        // savePlaylist sets SAVING before it creates its store, so this check sees it.
        if (PlaylistStatus.SAVING != status && playlistLoader != null &&
                (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    // CONSTRUCTORS
    // -------------------------------------------------------------------------

    public Podcast37191_PlaylistManager() {
        super("Podcast37191_PlaylistManager");
    }

    // HANDLE INTENTS
    // -------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is cancelled, failed, stale, missing or unreadable, and the
        // stored status tells which. A maxAgeMillis of zero or less turns off the age check.
        playlistLoader = new Playlist.PlaylistFileStore();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before open(), so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long ageMillis = now - playlistLoader.timestamp;
                    // A timestamp in the future also counts as stale. Example: max age 86400000
                    // (one day) and a file written 90000000 ms ago gives STALE.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * Any IOException from save() ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFileStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Ensure we report failure under all conditions not leading to success
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, and broadcastError then leaves out that extra.
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // OPERATORS
    // -------------------------------------------------------------------------

    /**
     * Creates an intent that tells the service to load and parse a playlist file saved locally on
     * the device. The file may be of any age.
     *
     * @param context The current context.
     * @param filename The filename of the file to load.
     * @return the Intent that starts the service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast37191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Cancel
     * requests are acted on earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding is true for the whole load, including the
                // empty-filename failure path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a cancel can arrive while the file is read. A
                    // cancelled load reports CANCELLED_LOADING even if a playlist was parsed.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // get the new playlist.
                            Podcast37191_PlaylistManager.setLoadedPlaylist(playlist);
                            playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
                            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistBroadcast);
                        }
                    } else {
                        Intent receiverBroadcast = new Intent();
                        receiverBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        receiverBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set in loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        receiverBroadcast.putExtra(EXTRA_STATUS, status.name());
                        receiverBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(receiverBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getLoadedPlaylist();
                String playlistId = null;
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    playlistId = oldPlaylist.id;
                    // Ids default to 0, which is never a valid resource, and getStringArray throws
                    // Resources.NotFoundException for it. All four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that arrived earlier skips the build
                    // entirely.
                    if (cancelled) {
                        // We need to cancel now if possible, prior to building another playlist
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the id, title, description, link, author and
                            // image of the loaded one. Only the tracks come from the resource
                            // arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.link = oldPlaylist.link;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                newPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The builder can be cancelled from onStartCommand or onDestroy while build()
                    // runs.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The stored playlist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getLoadedPlaylist see the expanded playlist.
                            Podcast37191_PlaylistManager.setLoadedPlaylist(newPlaylist);
                            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistBroadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast. The status then moves from
                            // EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist to expand, so no playlist id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING itself as well. Setting it here also covers the path
                // where it fails before reaching that call.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancel therefore
            // reaches a running load or build instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued.
                // onDestroy then runs.
                stopSelf();
            }
        }
        // Passes every intent to the worker queue, including cancel, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
