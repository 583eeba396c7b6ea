/*
 * Shows a podcast track list in a RecyclerView and drives playback and downloads by talking to two
 * bound services and to a playlist manager service. In onStart it binds AudioService for playback
 * and AudioCacheService for download and cache state, and registers four local broadcast
 * receivers; onStop saves, unbinds and unregisters them in turn. The playlist comes from resource
 * arrays directly, or through the manager, which loads a saved JSON file or expands the resources
 * and answers with broadcasts. Row context menus encode an action group and a row position that
 * onContextItemSelected turns into service intents or cache calls. A background CacheSyncTask
 * reconciles cache flags and row statuses with the files on disk and with the live player state.
 */
package net.pririvio.quranmp3;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Passes itself three times to the list adapter, acting as the row click listener, the context
 * menu builder and the general view click handler for the player buttons.
 */
public class Podcast37189 extends AndromoActivity implements
        View.OnClickListener,
        TrackListCallbacks.ItemClickListener,
        TrackListCallbacks.ItemContextMenuListener {

    /**
     * Set when the cache service bind is issued so onStart does not bind twice while the
     * connection is pending; the connection callback leaves it set and only onStop clears it
     * together with cacheBound.
     */
    private boolean cacheBinding;

    /**
     * Identity given to every playlist built here, both from resources in onCreate and as the seed
     * in expandPlaylist, so the resource path and the expanded path yield playlists with the same
     * id.
     */
    private static final String PLAYLIST_ID = "Podcast37189/podcast_playlist_2";
    /**
     * Builds the analytics event key from the type name: "Podcast" lower-cased plus "_event" gives
     * "podcast_event". Referring to the constant declared below is fine because it is a
     * compile-time constant.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_NAME.toLowerCase() + "_" + "event";
    }
    private static final String ANALYTICS_EVENT_NAME = "Podcast";

    /**
     * Placed between the title-and-details part and the URI in buildNowPlayingText, so "Title
     * (Artist)" becomes "Title (Artist) uri".
     */
    private static final String LISTENING_TO_SEPARATOR = " ";

    /**
     * Defaults to false; the download entries in onCreateItemContextMenu are added only when it is
     * true.
     */
    private static boolean downloadEnabled;

    /**
     * Created lazily by setRepeatMode and then reused, so a new repeat-mode message replaces the
     * text of the toast already on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * serviceBound is set once the playback connection arrives; serviceBinding once bindService is
     * issued. onStart binds only when both are false, and onStop unbinds if either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the menus and in
     * onContextItemSelected; all of them start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean shareEnabled = false;
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run on the UI thread, where dialogs and toasts must be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Last text written to the track title view; onSaveInstanceState stores it and onCreate writes
     * it back, so an error shown in the title survives rotation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view; saved across recreation and re-applied
     * after the description text is laid out. A new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. Each section is shown only when its
     * string is non-null and non-empty, and all of them are saved to the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog 3. onSaveInstanceState stores it
     * only when non-null, and a restored non-null value makes onCreate treat the saved playlist
     * file as too old to reuse.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata or status fetch. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and callbacks clear it when they finish.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose status fetch came back null or empty; isNewBadUri compares
     * against it so the same stream is not fetched again. Written from the fetch callback, hence
     * volatile.
     */
    volatile String lastBadUri;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Kept only while the refresh action is in the menu, so showRefreshSpinner and
     * hideRefreshSpinner can expand or collapse its action view; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed; onCreateOptionsMenu shows it
     * once the refresh item is available. Saved in the bundle.
     */
    private boolean progressWhenReady;
    private boolean showRefreshAction;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingRow;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;

    /**
     * -1 means not resolved yet; onCreate then takes the branding swatch color, which is later
     * passed to the share fallback text.
     */
    int themeColor = -1;
    /**
     * The pending type (1 ringtone, 2 notification, 3 alarm) and the row it applies to, held
     * across the permission dialogs and system screens; -1 means nothing is pending. The type also
     * serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from the podcast preferences on every onStart, so a change made in the preferences
     * screen is picked up on return.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Row to play as soon as the playback service is available, taken from the "AutoPlayTrack"
     * intent extra; -1 means none. Whichever of onServiceConnected or setupRecyclerAdapter acts
     * first resets it.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * Connects this screen to the playback service and reconciles which playlist instance both
     * sides use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service through serviceRef; get() may give null, which is why
            // the playlist work below also checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isDebugLoggingEnabled();
            // If the service already holds a non-empty playlist with the same identity, the
            // activity adopts the service's instance so the rows show its current index and state.
            // A non-empty playlist with another identity is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setRefreshNeeded(shouldAutoStart());
                        shouldAutoStart();
                        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setRefreshNeeded(shouldAutoStart());
                }
                shouldAutoStart();
                // Runs a cache pass now that the live player state is known, so rows marked
                // playing, streaming or paused match the service.
                startCacheSync();

                // An explicit auto-play row wins over resuming; both are consumed here so
                // setupRecyclerAdapter does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Rebuilds the options menu so the "go to current track" item can appear now that the
            // service state is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connects to the cache service, which the adapter uses to show download and cache state per
     * row.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Opens the shared cache file first and then merges the per-screen cache file into it;
            // the merge needs the open cache to merge into.
            audioCacheService.open("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast37189_cache.dat");
            shouldAutoStart();
            // Asks the service to refresh when it is playing this playlist, since cache states it
            // shows may have changed.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setRefreshNeeded(true);
            }
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Hands the adapter the cache controller so rows can read cache status and
                // progress; setupRecyclerAdapter does the same if the adapter is created later.
                adapter.setCacheController(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Drops the cache controller from the adapter so rows stop querying a service that is
            // gone.
            cacheBound = false;
            pendingRow = null;
            shouldAutoStart();
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    // toggles the visibility of the current time view
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the view if the flag is set and hides it otherwise, then flips the
            // flag, so successive runs alternate; the first run hides it because the flag starts
            // false.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reschedules itself every second only while the service is playing, so updates stop on pause
     * or stop until it is posted again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position is in milliseconds, as formatTime passes it to formatMillis.
                    // When the service reports -1 the bar is still set to that value and the label
                    // shows "0:00".
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                    // Returns early so the debug check below runs only when the service exists but
                    // the seek bar has not been set.
                    return;
                }
                isDebugLoggingEnabled();
            }
        }
    };

    /**
     * The playlist shown by the adapter; it may be replaced by the service's instance on connect
     * or by the manager's instance on load or expansion.
     */
    private Playlist playlist;

    private boolean resumePending;

    /**
     * Set when the activity hands over state for recreation; the metadata callback in
     * onPrepareDialog drops its result while it is set, and onPause resets it.
     */
    private boolean configurationChanging;

    /**
     * Shared by every instance; asked with the key "material" whether a parent activity can be
     * reached for up navigation.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Empty body, so any handling the superclass has for this hook is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37189_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_NAME;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color was found; the previous toolbar color is then kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Builds an explicit PLAY intent for the playback service carrying the row index, player type
     * 2, the playlist id, the manager's action prefix, a non-empty title, and a pending service
     * intent that loads the saved playlist JSON file.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int index, final String title) {
        final Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", index);
        intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.pririvio.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.pririvio.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37189_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.pririvio.quranmp3.extra.TITLE", title);
        }
        final Intent playlistIntent = Podcast37189_PlaylistManager.createLoadIntent(context, "Podcast37189_playlist.json");
        // Each call takes a fresh request code from NotificationIdGenerator, so Android does not
        // reuse an existing PendingIntent for the nested load intent.
        intent.putExtra("net.pririvio.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, NotificationIdGenerator.nextId(), playlistIntent, 0));
        return intent;
    }

    /**
     * Used by the download-and-play action; the caller supplies the request code so each download
     * gets its own PendingIntent for starting playback when it finishes.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int index, final String title, final int id) {
        return PendingIntent.getService(context, id, createPlayIntent(context, playlist, index, title), 0);
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    /**
     * Always true, so every setRefreshNeeded(shouldAutoStart()) call passes true.
     */
    private static boolean shouldAutoStart() {
        return true;
    }

    /**
     * Always false; the LOADED broadcast handler calls it but no playback starts from it.
     */
    private static boolean isAutoPlayOnLoadEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that arrives from the manager, so loaded or expanded playlists
     * start with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(final int position) {
        return TimeFormatter.formatMillis(position);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All service and manager broadcasts reach this screen through this local manager; the
        // receivers themselves are registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37189_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the field may already hold a value when it is not -1.
        if (themeColor == -1) {
            themeColor = Branding.getSwatchColor(this);
        }

        // Becomes true when a track info fetch was in progress as the activity was destroyed; it
        // shortens the accepted age of the saved playlist below.
        boolean gettingShoutcastInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState, or the
            // remembered bad stream is lost on recreation.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingShoutcastInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Rewrites the title view with the saved status text, since views are rebuilt on
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            showRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the track to play immediately, if specified
        final Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is absent, which means no track is played automatically.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared at start, so only onServiceConnected or setupRecyclerAdapter can act on a resume
        // request later.
        resumePending = false;

        // There are three start paths. With no playlist in the manager and resources that are not
        // expandable, the playlist is built directly from the resource arrays. With no playlist
        // and expandable resources, the saved JSON file is loaded instead. When the manager
        // already holds a playlist, that playlist is shown and only the flags are set up.
        if (Podcast37189_PlaylistManager.getCurrentPlaylist() == null) {
            // Decides from the track types and files arrays whether the manager has to expand the
            // playlist instead of it being built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37189_track_types, R.array.Podcast37189_track_files);
            if (playlistExpandable == false) {
                // create the playlist from resource files
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                // loadResources fills the builder from the four parallel resource arrays and
                // returns the builder used for the remaining settings.
                final Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Podcast37189_track_files, R.array.Podcast37189_track_titles, R.array.Podcast37189_track_descriptions, R.array.Podcast37189_track_types);
                resourceBuilder.order = Playlist.Order.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "net.pririvio.quranmp3.Podcast37189_Episode";
                playlist = resourceBuilder.build();
                // The playlist is ready synchronously here, so the adapter is created at once; the
                // expandable path creates it only when the manager's broadcast arrives.
                setupRecyclerAdapter();
            } else {
                showRefreshAction = true;
                // Maximum age of the saved playlist file: 0 when a track-info dialog was showing
                // or loading, otherwise a day.
                final long maxAgeMs = showingTrackInfo || gettingShoutcastInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // Asks the manager to load the saved file; the PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast is handled by the receiver registered in onStart,
                // and a not-loaded answer starts an expansion.
                loadPlaylistFile(maxAgeMs);
            }
        } else {
            // On recreation the flags come from the bundle instead, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = showRefreshAction = Playlist.isExpandable(this, R.array.Podcast37189_track_types, R.array.Podcast37189_track_files);
            }
            // Shows the spinner when the manager is still expanding, for example after a rotation
            // in the middle of a refresh.
            if (Podcast37189_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
            playlist = Podcast37189_PlaylistManager.getCurrentPlaylist();
            setupRecyclerAdapter();
        }

        // Volume keys on this screen adjust the music stream the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad area; onDelayedAdLoad loads it again later.
        AdLoader.loadBanner(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current rotation is stored; it stays -1 when no default display is available.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the preferred play mode every time the screen becomes visible.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("net.pririvio.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
            // Binds with the START action and player type 2; onServiceConnected completes the
            // setup.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // AudioCacheService is started as a service and then bound
            final Intent intent = new Intent("net.pririvio.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this screen is bound.
            startService(intent);
            final int flags = BIND_AUTO_CREATE | BIND_IMPORTANT;
            bindService(intent, cacheServiceConnection, flags);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.open("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast37189_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // the fields so the next onStart registers fresh ones.
        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ERROR");
            // The same default category is added to each filter that follows.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.pririvio.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its callback does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Drops the service reference; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on leaving only if it is expandable and the manager is not already
        // saving or expanding, which avoids two writes of the same file.
        if (playlistExpandable && !Podcast37189_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache pass, which reads audioCacheService, before that field is set to null
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PodcastListAdapter adapter;
        adapter = (PodcastListAdapter) recyclerView.getAdapter();
        // The adapter is detached from the cache service before unbinding so rows do not query it
        // afterwards.
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // Saved while the reference is still set; the field is nulled in the unbind block below.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Views are looked up again on the next use, since setTrackTitle finds the title view
        // whenever the field is null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the pending flag so a stopped screen does not
        // keep showing progress.
        hideRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types passed to requestPermissions, mapped here to
        // the matching RingtoneManager types. A denial does nothing but clear the pending state.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With sharing on the share item is forced into the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (showRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // "Go to current track" is visible only while the service plays this playlist and the
        // playlist has a current index.
        final MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                final boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if (isOurPlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Repeat choices are handled only when a playlist exists; otherwise they fall through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // The shuffle choices leave handled false, so these items go to the superclass.
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Always marked handled, so a missing current track shows a toast instead of falling
            // through.
            case R.id.goto_current_track: {
                handled = true;
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    final boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int index = playlist.getCurrentIndex();
                    if (isOurPlaylist && index != -1) {
                        final Intent intent = new Intent(this, Podcast37189_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The episode screen takes its playlist from the manager, so it is set
                        // before the screen is started.
                        Podcast37189_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Share text is the "listening to" string for the service's now-playing text followed
            // by a space and the current URI; with no service track it is built from the
            // playlist's current item, and with nothing at all the app's display name is used.
            case R.id.share: {
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    // Now-playing text equal to the "no track" string is treated as absent, so
                    // only the URI is shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? getString(R.string.listening_to, Branding.getDisplayName(this, themeColor)) : shareText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // The scroll position is saved first because setupRecyclerAdapter restores it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                handled = true;
                saveListScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    // The stop intent goes to the service's own class with the action it reports.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.preferences: {
                handled = true;
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        // Unhandled items go to the superclass, which may handle home or other shared items.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the playback state in this activity's
        // preferences.
        saveListScrollPosition();

        // A pause ends any pending recreation hand-over, so metadata results are accepted again.
        configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the screen follows the manager's state on returning: an
        // expanded state triggers a new expansion, a saved state reloads a file up to a day old,
        // and other states do nothing.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            final PlaylistStatus status = Podcast37189_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is stored only when one is pending; onCreate treats its presence as an
        // interrupted fetch.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the previous value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", showRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the hand-over so late metadata results are ignored while the activity is being
        // rebuilt.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; if the permission is
        // now granted the storage permission step follows, otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while
            // that info is fetched.
            case 2: {
                // A fresh view is inflated for each created dialog and kept so onPrepareDialog can
                // fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK and on cancel stops onSaveInstanceState from
                            // reopening the dialog after rotation.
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
            }
            case 3: {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below is shown only when its value is non-empty; otherwise its heading,
        // divider and text are hidden together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                View heading;
                View line;
                TextView text;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the "no title" string, so the title
                    // line is never blank.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // restoring it at once would scroll a view not yet measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch is started here, each time dialog 3 is prepared, from the item stored in
            // gettingTrackItem.
            final AudioItem item = gettingTrackItem;
            // With no pending item the dialog is removed and an error toast shown, posted so it
            // runs after the dialog code returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            final String message = getString(R.string.unable_to_get_track_info);
                            Toast.makeText(Podcast37189.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // Live streams get a status page fetch unless the URI equals the last one that
                // failed, in which case the dialog opens with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewBadUri(item.uri)) {
                        gettingTrackItem = item;
                        final HtmlFetchTask shoutcastInfoTask = new HtmlFetchTask(new HtmlFetchTask.DownloadListener() {
                            @Override
                            public void onComplete(final DownloadResult result) {
                                // A null or empty result records the URI, so the next request for
                                // the same stream skips the fetch; the dialog is shown either way.
                                if (result == null || result == DownloadResult.empty()) {
                                    lastBadUri = item.uri;
                                }
                                showTrackInfoDialog(item, result);
                            }
                        });
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    }
                } else {
                    // Files are read for their tags by an asset task or a URL task; both report
                    // through the same callback.
                    gettingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A file that could not be read gives no tags.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String year = trackInfo != null ? trackInfo.year : null;
                            // Cleared before the recreation check so a dropped result does not
                            // leave a stale task or item behind.
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (configurationChanging) {
                                // ignore results while the activity is being recreated
                                return;
                            }
                            // Posted to the UI thread, where the progress dialog is replaced by
                            // the info dialog.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // An empty status string hides the live stream section, which
                                    // applies only to streams.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist.folder;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch turns into a toast naming the URI.
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (final IOException e) {
                            e.printStackTrace();

                            // Clears the fetch state, then removes the progress dialog and shows
                            // the error on the UI thread.
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        final String message = getString(R.string.error_reading_asset_file_name, item.uri);
                                        Toast.makeText(Podcast37189.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlMetadataTask urlMetadataTask = new UrlMetadataTask(callback);
                        trackInfoTask = urlMetadataTask;
                        urlMetadataTask.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    /**
     * Clears the fetch state, then on the UI thread swaps the progress dialog for the info dialog
     * filled from the stream status.
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUri(item.uri);
                }
            });
        }
    }

    /**
     * With a status result the title becomes the item title, two line breaks and the current song,
     * and the status text lists online state, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are set empty so their sections hide.
     */
    private void setTrackInfo(final AudioItem item, final DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            final String newline = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; an
            // empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, the device has telephony; any failure shows a
     * toast. Otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(final int track, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast37189.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast37189.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.pririvio.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.pririvio.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Podcast37189.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast37189.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast37189.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int type) {
        int stringResId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Before Android M no separate permission is needed, so writing is reported as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Podcast37189.this);
        }
        return canWrite;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog triggers the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then checks the storage permission: if it is missing a rationale dialog
     * or a direct request follows, with the type as request code; if granted, the type maps to a
     * RingtoneManager type at once.
     */
    private void setRingtoneWithPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast37189.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast37189.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult with the type as request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on the granted path; the other paths clear it when their dialogs or
            // results finish.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles; cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.pririvio.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Asks the manager to load the saved JSON file; the maximum age is passed through, and the
     * result comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(final long maxAgeMs) {
        final Intent intent = new Intent("net.pririvio.quranmp3.Podcast37189.PlaylistManager.action.LOAD", null, Podcast37189.this, Podcast37189_PlaylistManager.class);
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37189_playlist.json");
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, with this activity in three listener roles, the playlist
     * and a cache service that may still be null; later calls give the existing adapter the new
     * playlist and the cache service if bound.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(
                this,
                this,
                this,
                playlist,
                audioCacheService,
                R.layout.podcast_list_row_podcast37189
            ));
        } else {
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        // Restores the saved scroll position each time the list content is set.
        restoreListScrollPosition();

        // Auto-play or resume starts only when the service already has a track, or is paused on
        // another playlist; the request is dropped in every other case.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean startPlaying = false;
                final boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.hasTrack()) {
                    startPlaying = true;
                } else if (audioService.isPaused() && !ourPlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean startPlaying = false;
                final boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.hasTrack()) {
                    startPlaying = true;
                } else if (audioService.isPaused() && !ourPlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    private void restoreListScrollPosition() {
        // The default of 0 puts the list at the top when nothing was saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScrollPosition() {
        if (layoutManager != null) {
            // Uses the first row that is fully on screen, so a partly scrolled row is not stored
            // as the position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, the top is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current index are stored beside the scroll position
                        // under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE"; a
     * null or empty message shows no toast, as from the options menu.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getSharedPreferences("net.pririvio.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every case, since the local starts non-null and the fallback branch is
     * not entered.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // playlists always start in sequential play order
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the service this playlist and sends PLAY with its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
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
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's index moves and the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast37189.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.Advance.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast37189.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to one track to all tracks and back to OFF, showing a toast at
                // each step; with no playlist the cycle starts from OFF.
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * Group ids encode actions: 4 share, 11 download and play, 12 download, 13 cancel, 14 stream,
     * 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The item id is the row position, decoded
     * in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Entries other than share are added only when the cache service is bound.
        if (audioCacheService != null) {
            // Remote downloadable items not yet cached get the download and stream branch; local,
            // non-downloadable or cached items get the play-control branch.
            if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    final String uri = item.uri;
                    boolean addDownload = false;
                    if (audioCacheService != null) {
                        final CacheItem.Status status = audioCacheService.getStatus(uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while it
                        // streams.
                        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING) {
                            addDownload = true;
                        }
                    }
                    if (addDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                {
                    final String uri = item.uri;
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        final CacheItem.Status status = audioCacheService.getStatus(uri);
                        if (status == CacheItem.Status.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }

                {
                    final String uri = item.uri;
                    boolean addStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.Status status = audioCacheService.getStatus(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING) {
                            addStream = true;
                        }
                    }
                    if (addStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                }

                final boolean isOurPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isPlayingIndex = isOurPlaylist && playlist.isCurrentIndex(position);
                // Pause and stop are added only for the service's current row of this playlist,
                // using the service's live state.
                if (isPlayingIndex && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isPlayingIndex && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                final boolean isOurPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isPlayingIndex = isOurPlaylist && playlist.isCurrentIndex(position);
                final AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is shown unless this row is the current one and the playlist's state says
                // it is playing.
                if (!isPlayingIndex || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isPlayingIndex) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears for cached items only.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareMenuVisible) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id holds the row position; -1 means the entry was not built by
        // onCreateItemContextMenu.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int actionGroup = menuItem.getGroupId();
        // Group 6 opens the progress dialog, whose prepare step starts the track info fetch for
        // the stored item.
        if (actionGroup == 6) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    gettingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (actionGroup) {
            // Ringtone types first need permission to write system settings; once allowed,
            // setRingtoneWithPermission checks storage permission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuVisible) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            final String nowPlayingText = buildNowPlayingText(item);
                            final String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, Branding.getDisplayName(this, themeColor)) : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            // Download-and-play passes a pending play intent to the cache service, directly if
            // bound or through a DOWNLOAD start intent with the autoplay extras otherwise.
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh id keeps this PendingIntent separate from those of other
                        // downloads.
                        final int id = NotificationIdGenerator.nextId();
                        final PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, item.title, id);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri, false, true, playIntent);
                            } else {
                                final Intent intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", item.uri);
                                intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // A plain download without autoplay; live streams and non-downloadable items are
            // skipped.
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            final Intent intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", item.uri);
                            intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Stream and play both go through playTrack.
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the service's current row of this playlist; other rows
            // are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setRefreshNeeded(true);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setRefreshNeeded(true);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewind seeks to 0 and resets saved progress for the current row; for other rows it
            // only resets the saved progress in the cache service, which needs the cache bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean positionUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setRefreshNeeded(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        positionUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        positionUpdated = true;
                    }
                    if (positionUpdated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service or through a DELETE start intent; the
            // DELETED broadcast later shows a toast.
            case 19: {
                if (playlist != null) {
                    final AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemToDelete.uri);
                        } else {
                            final Intent intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its flag blocked the action.
        return true;
    }

    /**
     * Sets the current index before reading the item from the adapter; with no item or no service
     * nothing starts. The saved progress is sent as SEEK_TO when it is 0 or more, so a track
     * resumes where it stopped.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setRefreshNeeded(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                final int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            titleView = null;
            // Binds again when needed; onServiceConnected then runs its playlist reconciliation
            // once more.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Example: title "Ep 1", artist "A", album "B" gives "Ep 1 (A, B) " followed by the URI,
     * wrapped in the "listening to" string. A date alone follows the bracket without a comma; with
     * no title only the URI is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String listeningTo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            listeningTo = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.publishDate;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                listeningTo = listeningTo + " (";
                if (hasArtist) {
                    listeningTo = listeningTo + artist;
                    if (hasAlbum) {
                        listeningTo = listeningTo + ", " + album;
                    }
                    if (hasYear) {
                        final Date date = DateParser.parse(year);
                        listeningTo = listeningTo + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    listeningTo = listeningTo + album;
                    if (hasYear) {
                        final Date date = DateParser.parse(year);
                        listeningTo = listeningTo + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasYear) {
                        final Date date = DateParser.parse(year);
                        listeningTo = listeningTo + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                listeningTo = listeningTo + ")";
            }
            if (listeningTo.length() > 0) {
                listeningTo = listeningTo + LISTENING_TO_SEPARATOR;
            }
            listeningTo = listeningTo + item.uri;
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                listeningTo = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also records the text in statusText so it is saved and restored; the view is looked up once
     * and cached.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cancels any running pass before starting a new one, so only the latest pass updates the
     * rows.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * When the service's playlist is the same one as the loaded playlist but differs in content,
     * the current item is located again in the loaded list by item and then by URI. The loaded
     * playlist takes the service's state and is handed to the service; a service playlist with
     * another identity makes the method return unchanged.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if its item still equals what the service
                    // is playing; otherwise it is searched again.
                    if (servicePlaylistIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // the service playlist may have been modified, so look the current item up again
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's current index as
                    // it is.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Turns manager broadcasts into a new playlist on screen, a new expansion, or a hidden
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Checked before the playlist field is replaced, because afterwards the comparison
                // would be against the new playlist.
                final boolean servicePlaylistWasCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast37189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    // A loaded playlist is saved again at once; the expanded path skips this
                    // because the expansion request asks the manager to save after expanding.
                    savePlaylist();
                    if (servicePlaylistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    isDebugLoggingEnabled();
                    shouldAutoStart();
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean servicePlaylistWasCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast37189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (servicePlaylistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    shouldAutoStart();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.pririvio.quranmp3.Podcast37189.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("net.pririvio.quranmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only an
                    // expansion error changes the screen.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are matched but neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.pririvio.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast37189_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast37189_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is started through the interstitial helper, which launches the intent
        // when it is done.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Reconciles the cache service's records with files on disk, network state and the player, and
     * reports whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            // onStop clears the field on the main thread while this pass runs.
            final AudioCacheService audioCacheService = Podcast37189.this.audioCacheService;
            boolean refreshRequired = false;

            if (playlist != null && audioCacheService != null) {
                final boolean onWifi = NetworkState.isWifi();
                final boolean onNetwork = NetworkState.isAvailable();
                if (audioService != null) {
                    final boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not playing this playlist, a placeholder item is used so
                    // isCurrentAudioItem is decided against it.
                    final AudioItem currentAudioItem = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            if (audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only on Wi-Fi with the file present. A
                                    // downloaded but unflagged item is flagged cached under the
                                    // same test, otherwise reset to NONE; for example a downloaded
                                    // item seen on mobile data becomes NONE and the rows redraw.
                                    if (!(onWifi && hasCachedFile(uri))) {
                                        audioCacheService.setCached(uri, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (onWifi && hasCachedFile(uri)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refreshRequired = true;
                                }

                                final CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading once any network is up; a playing
                                // or streaming mark on an item other than the current one becomes
                                // STOPPED.
                                if (onNetwork && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isOurPlaylist || !isCurrentAudioItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    refreshRequired = true;
                                }
                            }
                            // The current item's status is set from the live player: streaming or
                            // playing while it plays, paused while paused.
                            if (isOurPlaylist && isCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    refreshRequired = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached and downloaded flags are
                    // reconciled; player statuses are left as they are.
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (onWifi && hasCachedFile(uri)) {
                                        continue;
                                    }
                                    audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && hasCachedFile(uri)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                refreshRequired = true;
                            }
                        }
                    }
                }
            }

            return refreshRequired;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows redraw only when the pass changed something and was not cancelled.
            if (!isCancelled() && (Boolean) result && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Redraws rows for status changes, confirms deletions of tracks in this playlist, and resyncs
     * when a cache file finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            shouldAutoStart();
            final String action = intent.getAction();
            if ("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("net.pririvio.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        final int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast37189.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.pririvio.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("net.pririvio.quranmp3.extra.FILENAME");
                // Only loads of the shared cache file or this screen's file trigger a new pass.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37189_cache.dat"))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.pririvio.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37189.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist; state changes redraw
     * rows, position changes move the seek bar, and errors replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("net.pririvio.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.pririvio.quranmp3.extra.STATE");
                intent.getIntExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.pririvio.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the broadcast carries no position.
                    final int position = intent.getIntExtra("net.pririvio.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    isDebugLoggingEnabled();
                }
            } else if ("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if ("net.pririvio.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.pririvio.quranmp3.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is set as current before
     * the SAVE request starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.pririvio.quranmp3.Podcast37189.PlaylistManager.action.SAVE", null, Podcast37189.this, Podcast37189_PlaylistManager.class);
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37189_playlist.json");
        Podcast37189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, order and modes, then
     * asks it to fill it from the four resource arrays and save the result; the spinner runs until
     * EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.pririvio.quranmp3.Podcast37189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37189_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.order = Playlist.Order.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "net.pririvio.quranmp3.Podcast37189_Episode";
        Podcast37189_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37189_track_files);
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37189_track_titles);
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37189_track_descriptions);
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37189_track_types);
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37189_playlist.json");
        intent.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and replayed in onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // no menu item yet, show the spinner once the menu is created
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True when the URI is non-null and differs from the last failed stream; for "a" after a
     * failure on "b" it returns true, and for "b" again false.
     */
    private boolean isNewBadUri(final String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(lastBadUri)) {
            isNew = true;
        }
        return isNew;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present, so only a reported phone type
        // of none blocks setting a ringtone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean hasCachedFile(final String uri) {
        // True only with a bound cache service and a non-empty URI whose cache path exists on
        // disk.
        return (audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists());
    }

    /**
     * Stays -1 when onCreate finds no default display.
     */
    private int displayRotation = -1;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack clear it so the next use finds the
     * current view.
     */
    private TextView titleView;
}
