/*
 * Shows one podcast's tracks in a list, plays them through a bound AudioService and downloads them
 * through a bound AudioCacheService. The playlist is built from four parallel resource arrays in
 * onCreate. When those arrays need expanding, it is requested from Podcast37191_PlaylistManager
 * instead, whose local broadcasts PlaylistManagerReceiver turns into the current playlist, a
 * player update and a list refresh. onStart binds both services and registers four receivers, and
 * onStop undoes all of it, so the two must stay paired. CacheSyncTask brings cache flags in line
 * with files and player state on a background thread.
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
import java.util.HashMap;

/**
 * The row callbacks let the list adapter, which updateList creates with this activity as its
 * listeners, report taps to onItemClick and long presses to onCreateItemContextMenu.
 */
public class Podcast37191 extends AndromoActivity implements View.OnClickListener,
    TrackListCallbacks.ItemClickListener, TrackListCallbacks.ItemContextMenuListener
{
    /**
     * Playlist file shared with the playlist manager: every LOAD, EXPAND and SAVE request names
     * it, and createPlayIntent puts it in the link-back intent that lets the player have this
     * playlist loaded.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37191_playlist.json";
    /**
     * This activity's own cache file. Each time the cache service connects, or onStart finds it
     * still bound, this file is merged into the main cache file and deleted. A LOADED broadcast
     * for either name triggers a cache resync.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast37191_cache.dat";

    /**
     * Broadcast actions the playlist manager answers a LOAD request with; PlaylistManagerReceiver
     * compares them with equals, so they must match the manager's strings exactly.
     */
    private static final String SAVED_PLAYLIST_READY = "net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String SAVED_PLAYLIST_NOT_LOADED = "net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent once an EXPAND request from expandPlaylist has built the playlist; its handler also
     * hides the refresh progress.
     */
    private static final String NEW_PLAYLIST_READY = "net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can still be
     * non-null after the service disconnects; nearly every player action checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null whenever that receiver is not registered. onStart registers only
     * null ones and onStop unregisters and nulls them, so one start/stop pair never registers a
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and nulled in onStop after the cache is saved; while it is
     * null, download and delete requests go to the service as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The one running cache reconciliation pass, or null; startCacheSync replaces it and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast hub used for all four receivers, obtained once in onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Vertical scroll of the track-info dialog's text. It is saved in onSaveInstanceState only
     * while the dialog is showing and reapplied by a post in onPrepareDialog; any new info resets
     * it to 0 so the dialog opens at the top.
     */
    int scrollY;
    /**
     * The trackInfo strings are the contents of dialog 2: showTrackInfo fills them,
     * onPrepareDialog copies them into views and hides any empty one, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up; non-null means a lookup is under way, which is why
     * onSaveInstanceState parcels it and onPrepareDialog for dialog 3 reads it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata or station fetch, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A live-stream uri equal to this one skips the station fetch in onPrepareDialog, and the
     * dialog opens with no station info.
     */
    volatile String lastBadUri;
    /**
     * Last text set by setTrackStatus, kept so onCreate can put it back into the title view after
     * recreation.
     */
    private String statusText;
    /**
     * -1 means not fetched yet; onCreate reads it from Branding once, and the share fallbacks pass
     * it to Branding.getDisplayName.
     */
    int swatchColor = -1;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheController cacheSnapshot;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private StreamMode streamMode = StreamMode.STREAM;
    // play mode defaults to streaming; it is
    // overridden in onStart() from the podcast preferences

    private Toast toast = null;

    private int defaultFlags = 0xdfffffff;
    private int defaultMask = 0xdfffffff;
    /**
     * playerBindRequested is set as soon as bindService is called, and playerBound only when the
     * connection arrives. onStop unbinds when either is set, so a bind still pending is also
     * released, and then clears both.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    /**
     * Same pair of flags as for the player, kept for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each of these gates one ringtone group in onContextItemSelected: storage for group 1,
     * ringtone for 2, settings for 3. All three start false.
     */
    private boolean storagePermissionGranted = false;
    private boolean ringtonePermissionGranted = false;
    private boolean settingsPermissionGranted = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index, kept while a
     * permission prompt or the system settings screen is open. -1 means nothing is pending, and
     * every outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Static, so shared by all instances of this activity; while it is false the context menu
     * offers no download entries.
     */
    private static boolean downloadEnabled;
    private int toolbarColor;
    /**
     * True when the track resource arrays must be expanded by the playlist manager; then onStop
     * saves the playlist and onRestart reloads or re-expands it. The flag is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Toggled by each blinker run, so the current-time view alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction of the activity on the main thread, so runnables posted to it,
     * such as track-info results and fallbacks, touch views on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * Whichever of onServiceConnected and updateList first has both a playlist and the player
     * plays it and resets it, so it plays only once. autoPlayPending asks for track 0 the same
     * way, and onCreate clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the platform asks for a retained non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshActionPending remembers a request to expand that item's action view made before the
     * menu existed. Both survive recreation.
     */
    private boolean needRefreshAction;
    private boolean refreshActionPending;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Static and shared across instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static ParentActivityChecker activityHelper = new ParentActivityChecker();

    // for services

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Unwraps the service from the binder's reference, then reconciles playlists. A player
        // with no playlist or an empty one takes this one. A player already on an equivalent
        // playlist keeps its object, and this activity adopts it. A player on a different playlist
        // is left alone. Cache sync and any requested autoplay follow.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // called when connection to player service is established
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Set before the autoplay below, because playTrackAt binds again whenever playerBound
            // is false.
            playerBound = true;
            // With no playlist yet, cache sync and autoplay are left for updateList, which runs
            // once the playlist arrives.
            if (playlist != null && audioService != null)
            {
                Playlist playerPlaylist = audioService.getPlaylist();
                // An empty player playlist is treated like none, so the player is given this one.
                if (playerPlaylist == null || playerPlaylist.size() == 0)
                {
                    // Each hand-off of a playlist to the player in this class also sets playerType
                    // to 2, and several also call setRefreshNeeded(true).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setRefreshNeeded(true);
                }
                else
                {
                    // Sharing the player's object means index and state changes made by the player
                    // appear in this list without any copying.
                    if (playlist.isSamePlaylist(playerPlaylist))
                    {
                        // if this is the same playlist as used by the player,
                        // use player's playlist
                        playlist = playerPlaylist;
                        audioService.playerType = 2;
                        audioService.setRefreshNeeded(true);
                        {	// ensure the adapter, even if it exists, uses the correct playlist
                            // The adapter may still hold the activity's old object, so it is
                            // repointed; recyclerView is assumed set by onCreate.
                            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // Rerun now because the status of the playing item depends on the player that was
                // just bound.
                startCacheSync();
                // autoPlayTrack wins over autoPlayPending, and both are cleared after one use.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;	// once only
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item's visibility depends on audioService, so the menu is
            // prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Opens the main cache file and then merges this activity's cache file into it, in that
        // order. If the player holds this playlist, it is asked to refresh. The adapter then gets
        // the controller, and the cache is resynced.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // called when connection to cache service is established
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.open("audio_cache.dat");
            cacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) audioService.setRefreshNeeded(true);
            }
            // Rows show cache status, so the adapter gets the controller as soon as the service
            // exists.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheController(cacheService);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is not cleared here, only the snapshot and the adapter's
            // controller; onStop nulls it.
            cacheBound = false;
            cacheSnapshot = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheController(null);
        }
    };

    /**
     * Each run flips currentTimeView between visible and hidden and then inverts blinkVisible, so
     * successive runs alternate; nothing happens before the view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // timer to update the player progress bar

    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and time text from the player, then reposts itself every 1000 ms
        // only while the player is playing, so it stops on its own on pause or stop. A position of
        // -1 goes to the bar unchanged and shows as 0:00. Nothing runs until seekBar is set.
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the PLAY intent for AudioService in a service PendingIntent whose request code is
     * requestId. Callers take a fresh NotificationIdGenerator id so each track gets its own
     * PendingIntent rather than matching an equal earlier one. Download-and-play passes it to the
     * cache service with the autoplay option.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
        int requestId)
    {
        return PendingIntent.getService(context, requestId,
            createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent: the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix and an optional title. It also adds a PendingIntent
     * that sends the playlist manager a load request for PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent i = new Intent("net.pririvio.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
        i.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) i.putExtra("net.pririvio.quranmp3.extra.PLAYLIST_ID", playlist.id);
        i.putExtra("net.pririvio.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37191_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out rather than sent as empty extras.
        if (trackTitle != null && !trackTitle.isEmpty()) i.putExtra("net.pririvio.quranmp3.extra.TITLE", trackTitle);

        Intent linkBack = Podcast37191_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The link-back PendingIntent gets its own fresh request id, separate from the id the
        // caller uses for the PLAY PendingIntent.
        int requestId = NotificationIdGenerator.nextId();
        PendingIntent linkBackPI = PendingIntent.getService(context, requestId, linkBack, 0);
        i.putExtra("net.pririvio.quranmp3.extra.PLAYLIST_LOAD_INTENT", linkBackPI);
        return i;
    }

    /**
     * Builds share text: the title, then album, artist and publish date in parentheses, then a
     * space and the uri, all passed into R.string.listening_to. Only the parts present are joined,
     * with ", " between them. Example: title "Ep 1", no album, artist "Ann" and a date give "Ep 1
     * (Ann, date) " plus the uri. With no title only the uri is used; with neither, the format
     * gets "".
     */
    private String buildItemTitle(AudioItem ai)
    {
        String title = "";
        if (ai != null)
        {
            String shortTitle = ai.title,
                album = ai.album, author = ai.artist, yearStr = ai.publishDate;
            if (shortTitle != null && shortTitle.length() > 0)
            {
                title = shortTitle;
                boolean hasAlbum = (album != null && album.length() > 0),
                    hasAuthor = (author != null && author.length() > 0),
                    hasYear = (yearStr != null && yearStr.length() > 0);
                if (hasAlbum || hasAuthor || hasYear)
                {
                    String more = "";
                    Date d;
                    if (hasAlbum)
                    {
                        more += album;
                        if (hasAuthor) more += ", " + author;
                        if (hasYear)
                        {
                            // publishDate is parsed by DateParser and shown by DateUtils as an
                            // abbreviated date in the device's locale.
                            d = DateParser.parse(yearStr);
                            more += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasAuthor)
                        {
                            more += author;
                            if (hasYear)
                            {
                                d = DateParser.parse(yearStr);
                                more += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                d = DateParser.parse(yearStr);
                                more += DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    // Runs only when at least one of album, artist or date was present, so an item
                    // with none gets no empty parentheses.
                    title += " (" + more + ")";
                }
                // The uri follows even when no extra parts were added.
                title += " " + ai.uri;
            }
            else
            {
                String url = ai.uri;
                if (url != null && url.length() > 0) title = ai.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Remembers the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, this either
     * shows a rationale whose OK asks again or asks at once, and onRequestPermissionsResult
     * finishes the job. If it is already granted, the ringtone is set now and the pending pair is
     * cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field is used, not the parameter, because this runs
                                    // later from the dialog; it still holds the code set on entry.
                                    ActivityCompat.requestPermissions(Podcast37191.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                // Cancel and any other button clear the pending pair so a later
                                // result does not act on this track.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
                // The pending pair stays set here; onRequestPermissionsResult reads
                // pendingTrackIndex and then clears both.
                return;
            }
        }
        else
        {
            // Codes 1 to 3 are the same ones used as context-menu groups and permission request
            // codes; any other code sets nothing but still clears the pending pair.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
     }

    /**
     * Each call cancels the task before it and starts a new one, so onStop cancels the only one
     * running.
     */
    private void startCacheSync()
    {
        // cancel(true) marks the old task cancelled. Its loop checks isCancelled before each item,
        // and AsyncTask skips onPostExecute for a cancelled task, so only the newest pass redraws
        // the list.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than the given age in
     * milliseconds. The answer comes as SAVED_PLAYLIST_READY or SAVED_PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent load = new Intent("net.pririvio.quranmp3.Podcast37191.PlaylistManager.action.LOAD",
            null, Podcast37191.this, Podcast37191_PlaylistManager.class);
        load.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The reply arrives as a local broadcast handled by PlaylistManagerReceiver, where
        // NOT_LOADED falls back to expandPlaylist.
        startService(load);
    }

    /**
     * OK and Cancel share one listener that tells them apart by button id. The cancel listener
     * covers the dialog being cancelled, as by the back key, so every way out either proceeds or
     * clears the pending pair.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Called from onPrepareDialog with DownloadResult.empty() when a live stream's uri equals
     * lastBadUri. It first clears the lookup. Then, on the main thread, it removes progress dialog
     * 3, fills the trackInfo fields and shows dialog 2, whose views onPrepareDialog fills from
     * those fields.
     */
    void showTrackInfo(AudioItem ai, DownloadResult result)
    {
        // Clearing these first means onSaveInstanceState no longer saves a lookup in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) mainHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Dialog 3 is removed rather than dismissed, so the next lookup creates a fresh
                // progress dialog through onCreateDialog.
                removeDialog(3);
                String trackInfoMeta = null;
                // Null, or the DownloadResult.empty() object compared by reference, means no
                // station data: the dialog then shows only the item title and an empty station
                // section.
                if (result == null || result == DownloadResult.empty())
                {
                    trackInfoTitle = ai.title;
                    trackInfoMeta = "";
                }
                else
                {
                    // Example: title "Radio" and song "Song" give "Radio", a blank line, then
                    // "Song"; with no song, only the title is used.
                    String endl = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0)
                        trackInfoTitle = ai.title + endl + endl + result.getSongTitle();
                    else
                        trackInfoTitle = ai.title;
                    // Any non-zero serverStatus reads as online; the four lines after it give
                    // listener counts and bitrate, joined by the platform line separator.
                    String onOff = getString(result.serverStatus != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                    String listeners = getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners,
                        result.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners,
                        result.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate,
                        result.bitrate);
                    trackInfoMeta = onOff + endl + listeners + endl + peakListeners + endl + maxListeners +
                        endl + bitrate;
                }
                trackInfoShoutcast = trackInfoMeta;
                // Artist, album and year are emptied so onPrepareDialog hides their rows for
                // stations.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = ai.description;
                scrollY = 0;
                showingTrackInfo = true;
                // showDialog creates dialog 2 on first use and calls onPrepareDialog each time it
                // is shown.
                showDialog(2);
                isNewBadUri(ai.uri);
            }
        });
    }

    /**
     * Ends the lookup and empties the info of the track shown before.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast =
            trackInfoDescription = "";
    }

    /**
     * The info dialog is made anew, and onPrepareDialog puts the info fields into its views.
     */
    void bindTrackInfo()
    {
        removeDialog(2);
    }

    /**
     * New info is shown from its top.
     */
    void refreshTrackInfo()
    {
        scrollY = 0;
    }

    /**
     * True only for a non-null url that differs from lastBadUri. A null url is never treated as
     * new.
     */
    private boolean isNewBadUri(String url)
    {
        return (url != null && !url.equals(lastBadUri));
    }

    /**
     * False when the cache service is unbound or the uri is null or empty. Otherwise the
     * service resolves the uri to a path and the file must exist.
     */
    private static boolean isCachedFile(Podcast37191 activity, String uri)
    {
        boolean cached = false;
        if (activity.cacheService != null && uri != null && uri.length() > 0)
        {
            File f = new File(activity.cacheService.getFilePath(uri));
            if (f.exists()) cached = true;
        }
        return cached;
    }

    /**
     * On OK, opens the system screen where the user allows this package to modify system settings,
     * with request code 50. onActivityResult then checks canWriteSettings and goes on to
     * requestRingtonePermission with the saved pair. Cancel paths clear the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:net.pririvio.quranmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the text first so it survives recreation even when the view is missing. The view is
     * looked up lazily; playTrackAt and onStop null it, so the next call finds it again.
     */
    private void setTrackStatus(String status)
    {
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(status);
        return;
    }

    /**
     * Looks the time view up once and reuses it; a layout without it silently ignores the text.
     */
    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeStr);
        return;
    }

    /**
     * True only with a bound player, a playlist, and the player holding an equivalent playlist.
     * Prev and next use it to choose between the service and a local index move, and
     * AudioServiceReceiver drops every broadcast when it is false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the player and the playlist, then stores its enum name under
     * "REPEAT_MODE" with commit(), which writes synchronously. The prompt goes through the one
     * reused toast, so quick taps replace its text instead of queuing new toasts. A null or empty
     * prompt, as from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("net.pririvio.quranmp3.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (prompt != null && prompt.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * Gives newPlaylist to the player. A player with no playlist takes it as is. A player whose
     * playlist matches the current one gets it after its playback state is copied in. Otherwise
     * the player keeps its own playlist unless that playlist is equivalent to newPlaylist; in that
     * case the player's current track is first located in newPlaylist and made current.
     */
    private void setPlaylistOnPlayer(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // if the player has no playlist stored, give it the new one;
            // if it is playing a different playlist, leave it alone

            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null)
            {
                Playlist.isDebugEnabled();
                if (!playerPlaylist.matches(playlist))
                {
                    // Returning here keeps a player busy with another playlist from being switched
                    // over.
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) return;
                        // player is playing different playlist
                    // find the current track (if any) in the old playlist (the player's)
                    int trackInPlayer = playerPlaylist.getCurrentIndex(),
                        trackIndex = -1;
                    // Example: the player is on index 4, and the item there still equals its
                    // current item, so newPlaylist gets index 4. Otherwise the item is searched
                    // for, then its uri, and if both give -1, newPlaylist's index stays as it was.
                    if (trackInPlayer != -1 && AudioItem.areEqual(playerPlaylist.getItem(trackInPlayer),
                        audioService.getCurrentItem())) trackIndex = trackInPlayer;
                    else
                    {
                        AudioItem playerTrack = audioService.getCurrentItem();
                        if (playerTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(playerTrack);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(playerTrack.uri);
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        // tell the new playlist what track is playing
                        // in the player
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // copy player values to playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // send the new playlist to the player
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes the row current and takes the item from the adapter. It then hands the playlist to the
     * player and starts PLAY for that index, resuming from the cache's saved progress when there
     * is one, and binds if needed. Nothing is sent without an adapter item and a player.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioItem clickedItem = null;
        {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) clickedItem = adapter.getItem(position);
        }

        if (clickedItem != null && audioService != null)
        {
            // tell the audio service where to get the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setRefreshNeeded(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", position);
            if (cacheService != null)
            {
                int progress = cacheService.getProgress(clickedItem.uri);
                // Any negative progress means none; 0 is still sent. Example: saved progress 30000
                // becomes SEEK_TO 30000.
                if (progress >= 0)
                {
                    playIntent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", progress);
                }
            }

            startService(playIntent);

            {	// will be recomputed when bound
                // Nulling the cached view makes setTrackStatus look it up again.
                trackTitleView = null;
            }

            // The bind reuses the PLAY intent, and playerBindRequested keeps onStart from binding
            // a second time.
            if (!playerBound)
            {
                playerBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid track, not a live stream,
     * and, for the ringtone type, a phone radio. Each failure shows a toast. Only then does
     * SetRingtoneService get the item, the playlist folder and the type; its broadcasts are the
     * ones SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) ai = playlist.getItem(trackIndex);
                if (ai != null)
                {
                    if (ai.type.isLiveStream())
                    {
                        Toast.makeText(Podcast37191.this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Without a phone radio only the notification and alarm types may proceed.
                        Toast.makeText(Podcast37191.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent i = new Intent(Podcast37191.this, SetRingtoneService.class);
                        i.putExtra("net.pririvio.quranmp3.SetRingtoneService.AUDIO_ITEM", ai);
                        i.putExtra("net.pririvio.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
                else
                {
                    Toast.makeText(Podcast37191.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast37191.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast37191.this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for toasts. Any type other than the three RingtoneManager constants throws
     * IllegalArgumentException, and every caller in this class passes only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37191_activity_title);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. When the permission is now granted and a request is pending,
     * it goes on to the storage permission step; otherwise the pending pair is dropped. super is
     * called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    /**
     * Seeds the manager's static slot with a playlist built with only this id, order and modes. It
     * then sends EXPAND with the four resource arrays, the file name and SAVE_AFTER_EXPANDING set.
     * The refresh progress shows until NEW_PLAYLIST_READY or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("net.pririvio.quranmp3.Podcast37191.PlaylistManager.action.EXPAND",
            null, Podcast37191.this.getApplicationContext(), Podcast37191_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id string as the playlist built directly in onCreate.
        builder.id = "Podcast37191/podcast_playlist_3";
        builder.order = Playlist.Order.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "net.pririvio.quranmp3.Podcast37191_Episode";
        Podcast37191_PlaylistManager.setLoadedPlaylist(builder.build());
        // The same four arrays drive isExpandable and loadResources in onCreate.
        expand.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37191_track_files);
        expand.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37191_track_titles);
        expand.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37191_track_descriptions);
        expand.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37191_track_types);
        expand.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * On the first call it creates the adapter; after that it repoints the adapter at the current
     * playlist and cache, then restores the saved scroll. With a playlist and a player it handles
     * autoplay: the requested track, or track 0 when autoPlayPending is set, starts only when the
     * player is stopped or paused on another playlist. The request is cleared either way.
     */
    private void updateList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
                cacheService, R.layout.podcast_list_row_podcast37191));
        }
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheController(cacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Example: autoPlayTrack 3 with the player paused on this playlist, so nothing starts
            // and the paused track is not interrupted, yet autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;	// once only
            }
            else if (!autoPlayPending)
            {
                // With no request of either kind, autoPlayPending is left as it is.
                return;
            }
            else
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null) result = playlist.shuffleMode;
            else if (audioService != null) result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, 0 when absent, and scrolls the
     * list there.
     */
    private void restoreListPosition()
    {
        int pos = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            pos = prefs.getInt("listIndex", pos);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row for restoreListPosition, plus the playlist's state and
     * current index. It is called from onPause and before a refresh, and does nothing without a
     * layout manager.
     */
    private void saveListPosition()
    {
        int lastPos = 0;
        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible, and it is stored as 0. The player state and
            // current track are stored next to the list position.
            lastPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastPos == RecyclerView.NO_POSITION) lastPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", lastPos);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so this is true there; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request stays in refreshActionPending, and
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshAction()
    {
        refreshActionPending = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        }
    }

    /**
     * Also drops a request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshActionPending = false;
    }

    /**
     * The manager takes the playlist from its static slot, not from the intent, so the slot is
     * filled before the SAVE request is sent.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("net.pririvio.quranmp3.Podcast37191.PlaylistManager.action.SAVE",
            null, Podcast37191.this, Podcast37191_PlaylistManager.class);
        save.putExtra("net.pririvio.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast37191_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the player and plays its current index. Prev
     * and next go to the service only while it plays this playlist; otherwise they only move the
     * playlist's current index and redraw rows, without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // tell the audio service where to get the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    // With no playlist, track 0 is requested.
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // isPlayingThisPlaylist also guarantees audioService is non-null in this branch.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast37191.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast37191.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String prompt = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String prompt = getString(R.string.audio_shuffle_is_off);
                }
                break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // mode reads as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode;
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Opens the episode screen for the row; FLAG_ACTIVITY_CLEAR_TOP brings back an existing
     * instance in the task. The playlist reaches that screen through the manager's static slot,
     * not the intent, and the launch goes through AdLoader.showInterstitial with an
     * ActivityLauncher. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;
        final Intent intent = new Intent(this, Podcast37191_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37191_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        return;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action, and its item
     * id is the track index, which onContextItemSelected reads back. Without a bound cache service
     * only share can be added. Remote items not yet cached get stream and download entries; other
     * items get play, pause, stop, rewind and delete entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) menu.setHeaderTitle(ai.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                boolean playingThis = false;
                if (ai != null && ai.isRemote() && !ai.isLocalFile() && !cacheService.isCached(ai.uri))
                {	// not a file download; may be a stream or cached item
                    // Download entries need downloadEnabled and no download queued, running,
                    // finished or playing; "download and play" is also hidden while the item
                    // streams.
                    if (downloadEnabled)
                    {
                        CacheItem.Status status = cacheService.getStatus(ai.uri);
                        if (status != CacheItem.Status.QUEUED &&
                            status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED &&
                            status != CacheItem.Status.PLAYING)
                        {
                            CacheItem.Status streamStatus = cacheService.getStatus(ai.uri);
                            if (streamStatus != CacheItem.Status.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download runs.
                    CacheItem.Status downloadStatus = cacheService.getStatus(ai.uri);
                    if (downloadStatus == CacheItem.Status.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.Status currentStatus = cacheService.getStatus(ai.uri);
                    if (currentStatus != CacheItem.Status.STREAMING &&
                        currentStatus != CacheItem.Status.DOWNLOADING &&
                        currentStatus != CacheItem.Status.DOWNLOADED &&
                        currentStatus != CacheItem.Status.PLAYING)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row is the player's current track only if the player holds this playlist
                    // and this index is current.
                    if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position))
                    {
                        playingThis = true;
                    }

                    if (playingThis && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // While playing or paused, stop is offered, plus rewind when the position is
                    // past 0. Otherwise rewind appears only when the cache has saved progress for
                    // the uri.
                    if (playingThis && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (cacheService.getProgress(ai.uri) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {	// file download
                    if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position))
                    {
                        playingThis = true;
                    }

                    // This branch judges the state from the playlist's copied playbackState, not
                    // from the player.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this row is the one playing.
                    if (!playingThis || playerState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (playingThis)
                    {
                        if (playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop covers every state but Stopped, including paused and preparing.
                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (cacheService.getProgress(ai.uri) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (ai != null && cacheService.isCached(ai.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whether or not the cache service is bound.
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index, and the group carries the action. An id of -1 and
     * unknown groups go to super. Group 6 starts a track-info lookup: it stores the item and shows
     * progress dialog 3, whose onPrepareDialog begins the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6)
        {	// track info
            if (playlist != null)
            {
                AudioItem ai = playlist.getItem(trackIndex);
                if (ai != null)
                {
                    trackInfoItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Ringtone groups go through the write-settings screen first when that permission is
            // missing, then through the storage permission.
            case 1:
                if (storagePermissionGranted)
                {
                    if (canWriteSettings()) requestRingtonePermission(1, trackIndex);
                    else requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (ringtonePermissionGranted)
                {
                    if (canWriteSettings()) requestRingtonePermission(2, trackIndex);
                    else requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (settingsPermissionGranted)
                {
                    if (canWriteSettings()) requestRingtonePermission(3, trackIndex);
                    else requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null)
                        {
                            // buildItemTitle already wraps the text in R.string.listening_to.
                            String shareText = buildItemTitle(ai);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                    Branding.getDisplayName(this, swatchColor));
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) startActivity(sharingIntent);
                }
                break;

            // Needs a remote item that is not a live stream. The PLAY PendingIntent, built with a
            // fresh request id, goes to the cache service with autoplay on: by direct call when
            // bound, otherwise inside a DOWNLOAD intent.
            case 11:	// download and play
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
                    {
                        int requestId = NotificationIdGenerator.nextId();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex,
                            ai.title, requestId);
                        if (playIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadWithOptions(ai.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent download = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.pririvio.quranmp3.extra.FROM_URI", ai.uri);
                                download.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", true);
                                download.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same checks as download-and-play, without autoplay.
            case 12:	// download
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent download = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("net.pririvio.quranmp3.extra.FROM_URI", ai.uri);
                            download.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", false);
                            startService(download);
                        }
                        else
                        {
                            cacheService.download(ai.uri, false);
                        }
                    }
                }
                break;

            // Needs the bound cache service; otherwise nothing happens.
            case 13:	// cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) cacheService.cancelDownload(ai.uri);
                }
                break;

            // Stream and play both go through playTrackAt.
            case 14:	// stream
            case 15:	// play
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this row is the player's current track in this
            // playlist.
            case 16:	// pause
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setRefreshNeeded(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:	// stop
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setRefreshNeeded(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // On the playing row, this seeks the player to 0 and clears the saved progress; on any
            // other row it only clears the saved progress. Rows are redrawn only when something
            // changed.
            case 18:	// rewind
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setRefreshNeeded(true);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete goes by direct call when the service is bound, otherwise as a DELETE intent.
            case 19:	// delete cached file
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null)
                    {
                        if (cacheService == null)
                        {
                            Intent delete = new Intent("net.pririvio.quranmp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("net.pririvio.quranmp3.extra.FROM_URI", ai.uri);
                            startService(delete);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Restores track-info and refresh state and reads the autoplay extra before deciding where the
     * playlist comes from. If the manager is idle, an expandable playlist is requested from the
     * file, and any other playlist is built here from resources and shown. If the manager is busy,
     * its broadcast supplies the playlist. Last it sets the volume stream, loads the banner and
     * reads the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37191_activity_title);

        // Most later uses of recyclerView do not check it for null, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;

        if (swatchColor == -1) swatchColor = Branding.getSwatchColor(this);
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item only sets trackInfoPending, which feeds the age choice below.
            if (this.trackInfoItem != null) trackInfoPending = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackStatus(this.statusText);
            // refreshActionPending is restored so onCreateOptionsMenu can expand the refresh item
            // again.
            this.refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrack can request playback after create; autoPlayPending is false here.
        autoPlayPending = false;

        // When the manager is already loading or expanding, nothing new is requested, and the
        // playlist comes from its broadcast.
        if (!Podcast37191_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37191_track_types, R.array.Podcast37191_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist may be up to one day old.
                // Age 0 is asked for when a track-info dialog is pending or showing.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoPending || showingTrackInfo) maxAge = 0L;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously here and shown, with no
                // round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast37191/podcast_playlist_3";
                Playlist.PlaylistBuilder loaded = builder.loadResources(this, R.array.Podcast37191_track_files,
                    R.array.Podcast37191_track_titles, R.array.Podcast37191_track_descriptions,
                    R.array.Podcast37191_track_types);
                loaded.order = Playlist.Order.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "net.pririvio.quranmp3.Podcast37191_Episode";
                playlist = loaded.build();
                updateList();
            }
        }
        else
        {
            // On recreation the flags restored above are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37191_track_types, R.array.Podcast37191_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress shows the refresh progress; a load does not.
            if (Podcast37191_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Default display from the window service; rotation stays -1 if there is none.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup. Dialog 2
     * inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 3:	// track info progress
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Without a running task, a cancel changes nothing here.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                    dialog = progress;
                }
                break;

            case 2:	// track info
                {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share item only when shareMenuEnabled, always shown and with its icon, and keeps
     * the refresh item only when needRefreshAction is set. A refresh expansion requested before
     * the menu existed is applied now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running lookup and drops the player reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share: with a track in the player, the text is its now-playing text in R.string.listening_to
     * plus a space and the item's uri. Otherwise the playlist's current item goes through
     * buildItemTitle, and if the text is still empty, the branded display name is used. Example:
     * now playing "Song" gives listening_to("Song"), a space, then the uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The R.string.no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null)
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += ai.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildItemTitle(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                        Branding.getDisplayName(this, swatchColor));
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;

            // Opens the episode screen for the player's current track only when the player holds
            // this playlist and an index is current, the same test onPrepareOptionsMenu uses for
            // visibility. Otherwise it shows a toast; the item counts as handled either way.
            case R.id.goto_current_track:
                {
                    boolean reportFailure = true;
                    if (playlist != null && audioService != null)
                    {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        int position = playlist.getCurrentIndex();
                        if (playingThis && position != -1)
                        {
                            final Intent intent = new Intent(this, Podcast37191_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", position);
                            Podcast37191_PlaylistManager.setLoadedPlaylist(playlist);
                            startActivity(intent);
                            reportFailure = false;
                            handled = true;
                        }
                    }
                    if (reportFailure)
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // Repeat options apply silently with a null prompt and are handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the list position, then rebuilds the playlist from the resource arrays through
            // the manager.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        // Items not handled here go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before onStop, so the list position is saved even when the activity is only paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the inflated layout. Each optional section
     * (artist, album, year, station info, description) shows its heading, divider and text only
     * when its text is non-empty; otherwise all three are GONE. For dialog 3 it starts the lookup
     * for trackInfoItem, choosing the fetch by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Without the showing flag or an inflated view there is nothing to fill.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null)
            {
                String title;
                // A null or empty title shows R.string.track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) title =
                    trackInfoTitle;
                else title = getString(R.string.track_has_no_title);
                text.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading),
                line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after this method has set up the dialog's
                    // views; scrollY holds the saved or reset offset.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            public final void run()
                            {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // Live streams fetch station info over the network unless the uri is lastBadUri, in
            // which case the dialog opens at once with empty station info.
            final AudioItem myItem = trackInfoItem;
            if (myItem != null)
            {
                // Live streams get station info from an HTML fetch whose listener is given the
                // activity and the item; other items go to an asset or URL metadata task with a
                // track-info listener.
                if (myItem.type.isLiveStream())
                {
                    // A uri equal to lastBadUri skips the fetch.
                    if (isNewBadUri(myItem.uri))
                    {
                        trackInfoItem = myItem;
                        HtmlFetchTask.DownloadListener callback = new Podcast37191_StationInfoListener(this, myItem);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(myItem.uri);
                    }
                    else
                    {
                        // With the empty result the dialog shows just the title.
                        showTrackInfo(myItem, DownloadResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = myItem;
                    TrackInfoListener callback = new Podcast37191_TrackInfoListener(this, myItem);

                    // Assets are read through an AssetFileDescriptor, and the path joins the
                    // playlist folder. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3";
                    // a null or empty folder leaves "a.mp3".
                    if (myItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String folder = playlist.folder;
                            String assetPath = myItem.uri;
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            task.execute(afd);
                        }
                        catch (final IOException ex)
                        {
                            // On an IOException the lookup is cleared, and a fallback runnable is
                            // posted rather than run here, as in the null-item case below.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Podcast37191_TrackInfoFallback(this, myItem));
                            }
                        }
                    }
                    else	// stream
                    {
                        // Non-asset items are read from their uri.
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(myItem.uri);
                    }
                }
            }
            else
            {
                // A null item means the request was lost, so the progress dialog is removed and the
                // user told. The removal is posted to avoid removing a dialog while it is being
                // prepared.
                if (mainHandler != null)
                {
                    mainHandler.post(new Podcast37191_TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * The goto-current-track item is visible only while the player holds this playlist and an
     * index is current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean playingThis = false;
            if (playlist != null && audioService != null)
            {
                playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (playingThis && position != -1)
                {
                    menuItem.setVisible(true);
                }
                else
                {
                    menuItem.setVisible(false);
                }
            }
            else
            {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm. Only the first result is checked, and
     * an empty result array, as from a cancelled request, does nothing. The pending pair is
     * cleared afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:	// ringtone
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:	// notification sound
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:	// alarm sound
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only when the activity comes back after onStop, and only for expandable playlists;
     * statuses other than the two handled below change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resetInterstitial();
            PlaylistStatus result = Podcast37191_PlaylistManager.getStatus(Podcast37191.this);
            // EXPANDED triggers a rebuild from the resource arrays. SAVED reloads the stored file,
            // accepted if no older than one day.
            if (result == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (result == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the platform asked to retain an instance across a configuration change; onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the ones onCreate reads. The lookup item is stored only while a lookup
     * runs. The scroll offset is read from the live view only while dialog 2 is showing; otherwise
     * no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                scrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshActionPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, then binds the player with a START intent when it is neither
     * bound nor pending. The cache service is started and bound the same way, or, when already
     * bound, its cache files are reopened and merged again. Last, it registers the four receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBindRequested)
        {
            {
                playerBindRequested = true;
                Intent intent = new Intent("net.pririvio.quranmp3.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound && !cacheBindRequested)
        {	// start media download service
            cacheBindRequested = true;
            Intent intent = new Intent("net.pririvio.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, so it keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its importance to match this client.
            startService(intent);
            bindService(intent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // Already bound: the cache files are reopened and merged as on connect.
            cacheService.open("audio_cache.dat");
            cacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts with no category or only that
            // category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.pririvio.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.pririvio.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(SAVED_PLAYLIST_READY);
            filter.addAction(SAVED_PLAYLIST_NOT_LOADED);
            filter.addAction("net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(NEW_PLAYLIST_READY);
            filter.addAction("net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int tone)
    {
        if (rgb != -1) toolbarColor = rgb;
    }

    /**
     * Order matters here. The playlist is saved only while the manager is idle, and the sync is
     * cancelled before the services go. The adapter drops the cache controller before the cache is
     * saved and unbound, and cacheService is nulled only after saveCache has been given it.
     * Receivers are then unregistered and nulled so onStart registers them again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Podcast37191_PlaylistManager.isLoadingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindRequested)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheController(null);
        }
        // Receives whatever cacheService holds, which is null if the service never connected.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and drops any pending expand; onRestart may ask for it
        // again.
        hideRefreshAction();
    }

    /**
     * Layout holding the ids this class looks up, such as R.id.recycler, R.id.track_title and
     * R.id.contentAdLayout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cache broadcasts: status changes redraw rows, and deleting a uri in this playlist shows a
     * toast. Loading either cache file triggers a resync and a redraw, and a non-empty error
     * message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // Deletions of uris that are not in this playlist are ignored.
                String fromUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.indexOfUri(fromUri);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast37191.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                // when the audio cache loads, resync the cache status of the list items
                String filename = intent.getStringExtra("net.pririvio.quranmp3.extra.FILENAME");
                // Only the main cache file and this activity's own file count.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals(AUDIO_CACHE_FILENAME))
                    )
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast37191.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player broadcasts matter only while the player holds this playlist; all others return at
     * once. State changes redraw rows, position changes move the seek bar, and errors replace the
     * track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) return;	// receiving update for a different playlist type

            if ("net.pririvio.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.pririvio.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.pririvio.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("net.pririvio.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("net.pririvio.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.pririvio.quranmp3.broadcast.ERROR".equals(action))
            {
                // Null messages are ignored; a message shown here also becomes statusText for
                // recreation.
                String message = intent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) setTrackStatus(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.pririvio.quranmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist becomes current, with repeat
     * OFF and the current shuffle mode; it goes to the player through setPlaylistOnPlayer, then
     * updateList runs and the menu is rebuilt. A failed load falls back to expandPlaylist, and
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // `updatePlayer` is computed against the playlist being replaced. It is true when the
            // player has no playlist or holds the old one, and it decides whether the player gets
            // the new object too.
            if (SAVED_PLAYLIST_READY.equals(action))
            {
                boolean updatePlayer = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Podcast37191.this.playlist))
                        updatePlayer = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist is read from the manager's static slot, not the intent; a null slot
                // leaves everything unchanged.
                Playlist savedPlaylist = Podcast37191_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null)
                {
                    Podcast37191.this.playlist = savedPlaylist;
                    Podcast37191.this.playlist.repeatMode = repeatMode;
                    Podcast37191.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistOnPlayer(Podcast37191.this.playlist);
                    updateList();

                    // Writes the adopted playlist back through the manager; the expanded case
                    // skips this, since its EXPAND request set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // setPlaylistOnPlayer may have left a player on another playlist alone. After
                    // it, a player that held no playlist or the replaced one is given the new
                    // object.
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(Podcast37191.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if (SAVED_PLAYLIST_NOT_LOADED.equals(action))
            {
                // Falls back to building the playlist from the resource arrays.
                expandPlaylist();
            }
            else if (NEW_PLAYLIST_READY.equals(action))
            {
                boolean updatePlayer = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Podcast37191.this.playlist))
                        updatePlayer = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast37191_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    Podcast37191.this.playlist = expandedPlaylist;
                    Podcast37191.this.playlist.repeatMode = repeatMode;
                    Podcast37191.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistOnPlayer(Podcast37191.this.playlist);
                    updateList();

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(Podcast37191.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the slot was empty, so the progress always stops on this answer.
                hideRefreshAction();
            }
            else if ("net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.pririvio.quranmp3.Podcast37191.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("net.pririvio.quranmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that checks the cache service's entries against files on
     * disk and, when the player is bound, against what it plays. It resumes queued downloads and
     * returns true when it changed any entry, and onPostExecute then redraws the rows. A cancelled
     * pass stops before the next item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // onStop clears the field on the main thread while this pass runs.
            final AudioCacheService cacheService = Podcast37191.this.cacheService;
            boolean result = false;

            // With no playlist or no cache service the pass changes nothing and returns false.
            if (playlist != null && cacheService != null)
            {
                // Storage and network are checked once per pass, not per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkConnected = NetworkState.isAvailable();
                if (audioService != null)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, a placeholder item stands in, so
                    // each row's current-item check compares against it.
                    AudioItem playingItem = (playingThis) ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    result = false;

                    // walk the array of items: this snapshot might change WHILE we are walking
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i)
                    {
                        // playlistSize is taken once before the loop, and null items are skipped.
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;

                        boolean playingThisItem = item.isSameAs(playingItem);

                        if (cacheService.hasItem(key))
                        {
                            CacheItem ci = cacheService.getItem(key);
                            // For an entry marked cached, the mark is cleared when storage is
                            // unavailable or the file is gone.
                            if (ci.cached)
                            {	// item is marked as cached: verify its file still exists
                                boolean cached = false;
                                if (storageAvailable)
                                {	// check the file the cache holds for key
                                    cached = isCachedFile(Podcast37191.this, key);
                                }
                                if (!cached)
                                {
                                    cacheService.setCached(key, false);
                                    result = true;
                                }
                            }
                            else
                            {	// item is not marked as cached
                                // For an entry that is DOWNLOADED but not marked cached, a file on
                                // disk earns the mark; otherwise the status returns to NONE.
                                // Either way the pass counts as a change.
                                if (ci.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cached = false;
                                    if (storageAvailable)
                                    {	// check the file the cache holds for key
                                        cached = isCachedFile(Podcast37191.this, key);
                                    }
                                    if (cached)
                                    {
                                        cacheService.setCached(key, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                            }
                            // status is read from ci, which was fetched before the updates above.
                            CacheItem.Status status = ci.status;
                            // Queued remote items that are not live streams go back to the
                            // download queue when a network is available.
                            if (networkConnected && status == CacheItem.Status.QUEUED)
                            {   // on-demand download, queued previously
                                if (item.isRemote() && !item.type.isLiveStream())
                                {   // not live-streaming audio
                                    cacheService.download(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on a row that is not the player's
                                // current track becomes STOPPED.
                                if (!playingThis || !playingThisItem)
                                {   // user has either selected a
                                    // different playlist OR selected
                                    // a new track: stop playing this
                                    cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current item's status mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Other player states leave the status as it
                        // is.
                        if (playingThis && playingThisItem)
                        {   // set the status of the item currently in the player
                            // isStreaming chooses between STREAMING and PLAYING.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                else
                                    cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                result = true;
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {	// audioService == null
                    // Without a player only the file checks run; play statuses and queued
                    // downloads are left alone.
                    int playlistSize = playlist.size();
                    result = false;

                    // walk the array of items: this snapshot might change WHILE we are walking
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;
                        if (cacheService.hasItem(key))
                        {
                            CacheItem ci = cacheService.getItem(key);
                            if (ci.cached)
                            {	// item is marked as cached: verify its file still exists
                                boolean cached = false;
                                if (storageAvailable)
                                {	// check the file the cache holds for key
                                    cached = isCachedFile(Podcast37191.this, key);
                                }
                                if (!cached)
                                {
                                    cacheService.setCached(key, false);
                                    result = true;
                                }
                            }
                            else
                            if (ci.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean cached = false;
                                if (storageAvailable)
                                {	// check the file the cache holds for key
                                    cached = isCachedFile(Podcast37191.this, key);
                                }
                                if (cached)
                                {
                                    cacheService.setCached(key, true);
                                }
                                else
                                {
                                    cacheService.setStatus(key, CacheItem.Status.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist == null)
                {
                }
                else if (cacheService == null)
                {
                }
            }
            return result;
        }

        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The background result is a Boolean; only a pass that was not cancelled and changed
            // something redraws the list.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
