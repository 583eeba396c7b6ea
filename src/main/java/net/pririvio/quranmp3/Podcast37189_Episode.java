/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it through two bound services: an audio player and an audio cache. onStart loads the
 * playlist and track, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds the services, unregisters the receivers and clears those references, so
 * they are live only between the two calls. Button and menu actions call a bound service directly
 * or fall back to a start intent. The receivers feed playback state, seek position, download
 * progress and cache status back into the status text, seek bar, play/pause buttons and menu
 * items.
 */
package net.pririvio.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode state lives in playlist and trackIndex. Views are refreshed from the bound services and
 * from the cache status of the URI that getCurrentFile returns.
 */
public class Podcast37189_Episode extends AndromoActivity {
    /**
     * Starts at -1 and is filled in onCreate from SourceIds only while it still holds -1.
     * showTrack passes it to SourceIds.getSourceName.
     */
    int activityId = -1;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Handles the five playback actions that onStart registers with the local broadcast manager,
     * and applies them to the controls of the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            // A state change is applied only when it carries player type 2 (the value playTrack
            // and onStart send) and names a current item. That item must be the playlist's current
            // one, and the playlist's current index must equal the shown trackIndex. Any other
            // state change leaves this screen showing idle controls.
            if ("net.pririvio.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.STATE");
                int playerType = broadcastIntent.getIntExtra(
                        "net.pririvio.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = broadcastIntent.getParcelableExtra("net.pririvio.quranmp3.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other string, null included.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // The pause button replaces the play button only for Playing; Paused, Stopped
                    // and Preparing all show the play button.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();

                        stopBlink();

                        String currentFile = getCurrentFile();

                        // resolveCacheState lets a real cache status win over the generic label.
                        // For example, a cached episode that is playing shows DOWNLOADED instead
                        // of PLAYING.
                        setStatusText(resolveCacheState(currentFile, CacheItem.Status.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        // The blinker toggles the current-time view on and off while paused. The
                        // Playing, Stopped and Preparing branches stop it and leave the time
                        // visible.
                        startBlink();

                        setStatusText(CacheItem.Status.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopping returns the bar and the time text to 0:00; the position saved
                        // in the cache is not touched here.
                        resetProgress();

                        stopBlink();

                        String currentFile = getCurrentFile();

                        setStatusText(resolveCacheState(currentFile, CacheItem.Status.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, buffering is reported only for remote items that the
                        // cache does not hold, or when the cache service is unbound and cannot
                        // say. Local files and assets show no message.
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null)
                                if (item.isRemote()) {
                                    if (audioCacheService == null ||
                                            !audioCacheService.isCached(item.uri))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                        }
                    }

                    // The go-to-current menu item is recomputed only when playback reaches
                    // Playing.
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoMenuItem();
                }
                else {
                    // The broadcast concerns another player type, playlist position or item, so
                    // this screen shows a reset bar, the play button and a steady time view.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    stopBlink();
                }
            }
            else if ("net.pririvio.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URI rather than by track index.
                // isCurrentFile rejects null and empty names, so an empty extra cannot match the
                // empty string that getCurrentFile returns when nothing is shown.
                String filename = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = broadcastIntent.getIntExtra("net.pririvio.quranmp3.extra.SEEK_POSITION", 0);

                    // getSeekBar finds the view on first use, so the seekBar field is set once
                    // this check passes.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    // Storing the position in the cache lets restoreProgress and updateSeekBar put
                    // the bar back at this point later, when the service is not on this track.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(filename, seekPosition);
                }
            }
            else if ("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("net.pririvio.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra yields -1. showTrack changes nothing unless the playlist returns
                // an item for the index, so the screen follows the service to its new track only
                // when that track exists here.
                int nextTrack = broadcastIntent.getIntExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", -1);

                if (nextTrack != trackIndex)
                    showTrack(nextTrack);
            }
            else if ("net.pririvio.quranmp3.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * Receives progress, cancel and error events for downloads keyed by source URI, and ignores
     * any event whose URI is not the shown episode's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("net.pririvio.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");

                if (uri != null) {
                    // The empty check matters because getCurrentFile returns an empty string when
                    // no item is shown; without it, an event with an empty URI would be taken for
                    // the current episode.
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            long progressBytes = broadcastIntent.getLongExtra("net.pririvio.quranmp3.extra.PROGRESS_BYTES", 0);
                            long totalBytes = broadcastIntent.getLongExtra("net.pririvio.quranmp3.extra.TOTAL_BYTES", 0);

                            // A total of zero, the default when the extra is absent, means the
                            // size is unknown. In that case only the downloaded byte count is
                            // shown and the progress bar is left as it was.
                            if (totalBytes > 0) {
                                setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));

                                // Both byte counts pass through the same TimeFormatter conversion,
                                // so the bar's max and progress stay on one scale.
                                int progressKilobytes = TimeFormatter.toProgressValue(progressBytes);
                                int totalKilobytes = TimeFormatter.toProgressValue(totalBytes);

                                if (downloadProgressBar == null)
                                    downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

                                if (downloadProgressBar != null) {
                                    downloadProgressBar.setMax(totalKilobytes);
                                    downloadProgressBar.setProgress(progressKilobytes);
                                    // The bar hides itself once converted progress reaches the
                                    // total. For example, equal progress and total values give
                                    // GONE, and any smaller progress stays VISIBLE.
                                    downloadProgressBar.setVisibility(progressKilobytes < totalKilobytes ? View.VISIBLE : View.GONE);
                                }
                            }
                            else
                                setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)));

                            // The download and cancel menu items depend on the cache status, which
                            // this download is changing.
                            refreshMenuItems();
                        }
                }
            }
            else if ("net.pririvio.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");

                if (uri != null) {
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            // A cancelled download reports CANCELLED and hides the bar. The menu
                            // can then offer download again, since canDownload does not refuse
                            // CANCELLED.
                            setStatusText(CacheItem.Status.CANCELLED);

                            hideDownloadProgress();

                            refreshMenuItems();
                        }
                }
            }
            else if ("net.pririvio.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");

                if (uri != null) {
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            String errorMessage = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");

                            // A non-empty message from the downloader is shown inside the
                            // error_message string; otherwise the generic ERROR label from
                            // CacheItem.Status is used.
                            if (errorMessage != null && errorMessage.length() > 0)
                                setStatusMessage(context.getString(R.string.error_message, errorMessage));
                            else
                                setStatusText(CacheItem.Status.ERROR);

                            hideDownloadProgress();

                            refreshMenuItems();
                        }
                }
            }
        }
    }

    /**
     * Receives cache events and is the source of the DOWNLOADED status and of the deleted-file
     * feedback. Except for LOADED, every branch acts only when the URI equals the shown episode's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("net.pririvio.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FILENAME");

                // LOADED is matched by cache file name instead of by URI. Only the two files this
                // activity opens and merges, in onStart and in cacheServiceConnection, trigger a
                // menu refresh.
                if (filename != null)
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast37189_cache.dat"))
                        refreshMenuItems();
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");

                // A download of this episode has started, so the menu can switch from download to
                // cancel.
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile()))
                            refreshMenuItems();
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A fresh download and a file found already cached are handled the same way: the
                // bar is hidden, the menu refreshed and DOWNLOADED shown.
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");

                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            hideDownloadProgress();

                            refreshMenuItems();

                            setStatusText(CacheItem.Status.DOWNLOADED);

                            // The cache entry is marked DOWNLOADED. When the audio service is
                            // bound, its current position is stored with the entry so the saved
                            // resume point follows playback.
                            if (audioCacheService != null &&
                                    playlist != null) {
                                // -1 marks that no position is available. It stays -1 when the
                                // audio service is unbound, and then only the status is written.
                                int progress = -1;

                                if (audioService != null)
                                    progress = audioService.getCurrentPosition();

                                if (progress != -1)
                                    audioCacheService.setProgressStatus(uri, progress, CacheItem.Status.DOWNLOADED);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.Status.DOWNLOADED);
                            }
                        }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");

                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            // The deleted notice stays for 4500 ms, after which the runnable below
                            // replaces it with the live status.
                            setStatusMessage(context.getString(R.string.status_deleted));

                            // The delayed task reads getCurrentFile when it runs, so if the user
                            // has moved to another episode by then, it shows that episode's
                            // status. Playing and Paused from the service take precedence over the
                            // cache status.
                            if (handler != null)
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying())
                                                setStatusText(CacheItem.Status.PLAYING);
                                            else if (audioService.isPaused())
                                                setStatusText(CacheItem.Status.PAUSED);
                                            else if (audioCacheService != null)
                                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                        else if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));

                                        // Deleting changes what the menu should offer, so
                                        // visibility is recomputed once the notice ends.
                                        refreshMenuItems();
                                    }
                                }, 4500);

                            // The toast appears at once, alongside the status message, with the
                            // activity as its context.
                            Toast.makeText(Podcast37189_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // This branch reads the URI from the FILENAME extra, while the download branches
                // above read FROM_URI.
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FILENAME");

                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            setStatusText(CacheItem.Status.CANCELLED);

                            refreshMenuItems();
                        }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the URI in the FILE extra. The message handling matches the
                // downloader's error branch.
                String uri = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FILE");

                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentFile())) {
                            String errorMessage = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE");

                            if (errorMessage != null && errorMessage.length() > 0)
                                setStatusMessage(context.getString(R.string.error_message, errorMessage));
                            else
                                setStatusText(CacheItem.Status.ERROR);

                            refreshMenuItems();
                        }
            }
            else if ("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes for other files are dropped and a missing STATUS extra is
                // ignored. Any non-null value must name a CacheItem.Status constant for valueOf to
                // succeed.
                String filename = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.FILE");

                if (filename != null)
                    if (filename.length() > 0)
                        if (filename.equals(getCurrentFile())) {
                            String statusString = broadcastIntent.getStringExtra("net.pririvio.quranmp3.extra.STATUS");

                            if (statusString != null) {
                                CacheItem.Status status = CacheItem.Status.valueOf(statusString);

                                setStatusText(status);

                                refreshMenuItems();
                            }
                        }
            }
        }
    }

    /**
     * Starts playback in defaultPlayMode, which onStart reloads from PodcastPreferences each time
     * the screen becomes visible.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(defaultPlayMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Chooses how to play the shown item. Local files, assets and cached remote files play at
     * once. An uncached remote file is streamed in STREAM mode, or otherwise queued for download
     * with a play pending intent from Podcast37189. Each play path seeks to the seek bar's current
     * position. Returns quietly when there is no playlist or trackIndex is not a valid index.
     */
    private void playTrack(StreamMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX extra
        // indexes into the same list the screen shows.
        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            // Local and asset items need neither the cache nor the network, so they play directly.
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);

                // The resume point is whatever the bar shows, or 0 when there is no bar. For
                // example, a bar at 30000 starts playback 30 seconds in and records 30000 as this
                // URI's progress.
                final int seekPosition = getSeekPosition();

                intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", seekPosition);

                if (audioCacheService != null)
                    audioCacheService.setProgress(item.uri, seekPosition);

                // PLAYING is shown straight away, before the service confirms it with a
                // STATE_CHANGED broadcast.
                setStatusText(CacheItem.Status.PLAYING);

                bindAudioService(intent);
            } else if (!item.isStreamOnly() && item.isRemote()) {
                if (audioCacheService != null) {
                    // A cached copy plays like a local file. The label is STREAMING only when the
                    // service is already streaming this same URI; otherwise it is PLAYING.
                    if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);

                            final int seekPosition = getSeekPosition();

                            intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            final CacheItem.Status status = audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming() ? CacheItem.Status.STREAMING :
                                    CacheItem.Status.PLAYING;

                        setStatusText(status);

                        bindAudioService(intent);
                    }
                    else {
                        // In STREAM mode an uncached file is played over the network. The label is
                        // PLAYING only when the service is already playing this URI locally;
                        // otherwise it is STREAMING.
                        if (playMode == StreamMode.STREAM) {
                                Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.pririvio.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);

                            final int seekPosition = getSeekPosition();

                            intent.putExtra("net.pririvio.quranmp3.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            final CacheItem.Status status = audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isLocalPlayback() ? CacheItem.Status.PLAYING :
                                    CacheItem.Status.STREAMING;

                            setStatusText(status);

                            bindAudioService(intent);
                        }
                        else if (canDownload(item.uri)) {
                            // Reached outside STREAM mode only when canDownload allows it. A file
                            // that is already queued, downloading, downloaded or playing gets no
                            // action at all.
                            final String downloadUri = item.uri;

                            if (downloadUri != null)
                                if (downloadUri.length() > 0) {
                                    // Downloads need external storage; without it, only a toast is
                                    // shown and no progress is stored.
                                    if (NetworkState.isStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // The bar position is saved as this URI's progress before
                                        // the download is requested. A false return from
                                        // downloadWithOptions means the download did not start,
                                        // which the toast reports.
                                        if (!audioCacheService.downloadWithOptions(downloadUri, false, true, Podcast37189.createPlayPendingIntent(this, playlist, trackIndex, item.title, NotificationIdGenerator.nextId())))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * audioServiceBinding is set before bindService is called, and both flags are cleared together
     * in onStop. They keep onStart from binding a second time while a bind is pending or live.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;

    /**
     * Receivers are non-null only while registered: onStart creates and registers each one that is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The same pending/connected pair as for the audio service, used for the cache service
     * binding.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceBinding;

    /**
     * Both references come from the ServiceBinder in the matching ServiceConnection and are set to
     * null on disconnect and in onStop, so callers check them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Created in onCreate. All three receivers are registered and unregistered through it, so they
     * see only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, and the visibility helpers skip null items.
     */
    private MenuItem goToCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * The list of episodes shown. audioServiceConnection may replace it with the audio service's
     * own instance when both describe the same playlist, so index changes made by the service are
     * seen here.
     */
    private Playlist playlist;

    /**
     * Index of the shown episode, -1 until one is shown. showTrack sets it only after the playlist
     * returns an item for the index, and onCreate restores it from the "Track" key.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * Refreshed from PodcastPreferences in each onStart; used by the play button and by context
     * item 15.
     */
    private StreamMode defaultPlayMode = StreamMode.STREAM;

    /**
     * Created on the thread that constructs the activity, so the delayed status task after a
     * delete runs on that thread and can update views.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the control icons and texts; applyToolbarColor replaces it with a theme-derived
     * colour or a swatch colour.
     */
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Background colour from the toolbar swatch, applied to the controls and header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * View references are looked up lazily by the helpers that use them. seekBar and
     * statusTextView are cleared in onStop, so the next use looks them up again.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Next visibility for the current-time view; the blink task applies it and flips it on each
     * tick.
     */
    private boolean blinkOn;

    /**
     * Static, so shared across instances. While false, the context menu offers no download entries
     * and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled;

    /**
     * Held as fields so updatePlayPauseButtons can switch the buttons area between the two
     * listeners without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Takes the bound audio service and reconciles its playlist with this screen's, then refreshes
     * the bar, menu and blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands back the service through serviceRef; when that yields null, the
            // connection is not marked as connected.
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService == null)
                return;

            audioServiceConnected = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service playlist with items is adopted when it is the same playlist. A
                // different one is replaced by this screen's only while the service is not
                // preparing, playing or paused, so a playlist the service is busy with is left in
                // place. An empty or missing service playlist is replaced.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    }
                    else {
                        if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                }

                // The options menu depends on whether the playlists now match, so it is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown item, the current time starts
                    // blinking, the same cue the STATE_CHANGED branch gives for Paused.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();

                            if (item != null)
                                if (item.isSameAs(audioService.getCurrentItem()))
                                    startBlink();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // the service runs player type 2 and the playlist's className equals this
                // activity's class name or contains its classNameFragment. It then shows that
                // playlist's current track.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast37189_Episode.this.getClass().getName();

                    if (activityClassName.equals(audioServicePlaylist.className) ||
                            activityClassName.contains(audioServicePlaylist.classNameFragment)) {
                        playlist = audioServicePlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the playback-dependent helpers fall back to their
            // unbound behaviour; audioServiceBinding is left as it was.
            audioServiceConnected = false;

            audioService = null;
        }
    };

    /**
     * Hides the download progress bar, finding it on first use.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows free text in the status line, such as buffering or byte counts, whereas setStatusText
     * shows a CacheItem.Status label.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null)
            statusTextView.setText(statusMessage);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37189_activity_title);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex. The receivers and isCurrentFile exclude empty URIs, so that empty string
     * never matches an event.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache status. It calls
     * supportInvalidateOptionsMenu only when at least one item changed, which avoids rebuilding
     * the menu on every progress broadcast.
     */
    private void refreshMenuItems() {
        boolean showItemsChanged = false;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadableFile = item != null && item.isRemote();

            // Only a remote item not yet cached can offer download or cancel; cached and
            // non-remote items fall to the branch that hides all three.
            if (!audioCacheService.isCached(currentFile) && downloadableFile) {
                if (downloadMenuItem != null) {
                    boolean visible = downloadMenuItem.isVisible();
                    boolean enableShow = downloadableFile && canDownload(currentFile);

                    if (visible != enableShow) {
                        downloadMenuItem.setVisible(enableShow);

                        showItemsChanged = true;
                    }
                }

                if (cancelDownloadMenuItem != null) {
                    boolean visible = cancelDownloadMenuItem.isVisible();
                    // Here cancel appears only for DOWNLOADING, while onPrepareOptionsMenu also
                    // shows it for QUEUED.
                    boolean enableShow = downloadableFile && isDownloading(currentFile);

                    if (visible != enableShow) {
                        cancelDownloadMenuItem.setVisible(enableShow);

                        showItemsChanged = true;
                    }
                }

                if (deleteMenuItem != null) {
                    boolean visible = deleteMenuItem.isVisible();
                    boolean enableShow = downloadableFile && audioCacheService.isCached(getCurrentFile());

                    if (visible != enableShow) {
                        deleteMenuItem.setVisible(enableShow);

                        showItemsChanged = true;
                    }
                }
            } else {
                if (downloadMenuItem != null) {
                    boolean visible = downloadMenuItem.isVisible();

                    if (visible) {
                        downloadMenuItem.setVisible(false);

                        showItemsChanged = true;
                    }
                }

                if (cancelDownloadMenuItem != null) {
                    boolean visible = cancelDownloadMenuItem.isVisible();

                    if (visible) {
                        cancelDownloadMenuItem.setVisible(false);

                        showItemsChanged = true;
                    }
                }

                if (deleteMenuItem != null) {
                    boolean visible = deleteMenuItem.isVisible();

                    if (visible) {
                        deleteMenuItem.setVisible(false);

                        showItemsChanged = true;
                    }
                }
            }
        } else {
            // Without the cache service or a playlist, no download state is known, so the three
            // items are hidden.
            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();

                if (visible) {
                    downloadMenuItem.setVisible(false);

                    showItemsChanged = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();

                if (visible) {
                    cancelDownloadMenuItem.setVisible(false);

                    showItemsChanged = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();

                if (visible) {
                    deleteMenuItem.setVisible(false);

                    showItemsChanged = true;
                }
            }
        }

        // Invalidating makes the framework call onPrepareOptionsMenu, which applies the
        // downloadsEnabled check on top of these settings.
        if (showItemsChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * Shows go-to-current when the service is bound, a track is shown, the service uses this
     * playlist, and the playlist's current index is not the shown track. For example, current
     * index 3 with trackIndex 5 shows it, and 3 with 3 hides it.
     */
    private void updateGotoMenuItem() {
        if (goToCurrentMenuItem != null) {
            boolean visible = goToCurrentMenuItem.isVisible();
            boolean enableShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();

            if (visible != enableShow) {
                goToCurrentMenuItem.setVisible(enableShow);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the bound service is working on this same playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's current index with the shown track, without consulting the service.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentFile(String filename) {
        boolean isFileLoaded = filename != null;

        if (isFileLoaded)
            isFileLoaded = filename.length() > 0;

        if (isFileLoaded)
            isFileLoaded = filename.equals(getCurrentFile());

        return isFileLoaded;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track by its own
     * currentTrackIndex.
     */
    private boolean isServiceOnCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
     * NONE, CANCELLED and ERROR all allow it. Without the cache service it is refused.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getStatus(uri);

        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getStatus(uri);

        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Used for the cancel entries in the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getStatus(uri);

        return status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Shows the cache status label for the URI; does nothing while the cache service is unbound.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            final CacheItem.Status status = audioCacheService.getStatus(uri);

            setStatusText(status);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,"material");
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Context menu ids are the fixed numbers added in onCreateContextMenu: 11 download and play,
     * 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, per
     * their string resources. Only 11, 14 and 15 break out to the analytics call at the end; the
     * others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;

        switch (itemId) {
            case 14:
                // Stream ignores the default play mode and forces network playback for an uncached
                // file.
                playTrack(StreamMode.STREAM);

                break;

            case 15:
                playTrack(defaultPlayMode);

                break;

            case 16:
                // Pause acts only when the service is on the shown track; either way the item
                // counts as handled.
                if (isServiceOnCurrentTrack()) {
                    pausePlayback();

                    return true;
                }

                return true;

            case 17:
                // Stop is sent as a STOP intent to the service, and only when the service is
                // working on this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("net.pririvio.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);

                    return true;
                }

                return true;

            case 18:
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0 and clears the saved progress of the
                    // playlist's current item. The bar and time are reset only when the service is
                    // on the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }

                    if (getSeekBar() != null)
                        if (isServiceOnCurrentTrack()) {
                            seekBar.setProgress(0);

                            setCurrentTime("0:00");

                            return true;
                        }

                    return true;
                }

                return true;

            case 11:
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);

                    if (episode != null) {
                        // Each download-and-play request gets a new notification id for its
                        // pending intent. With the cache service bound, the service is called
                        // directly; otherwise a DOWNLOAD intent carries the same URI, autoplay
                        // flag and pending intent to a newly started service.
                        int notificationId = NotificationIdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast37189.createPlayPendingIntent(this,
                                playlist,
                                trackIndex,
                                episode.title,
                                notificationId);

                        if (audioCacheService != null)
                            audioCacheService.downloadWithOptions(getCurrentFile(), false, true, autoplayIntent);
                        else {
                            intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent);
                        }

                        break;
                    }
                }

                // Reached when there is no playlist or no item at trackIndex, so nothing is
                // downloaded.
                return true;

            case 12:
                // Plain download: a direct call when the service is bound, otherwise a DOWNLOAD
                // intent with autoplay off.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case 13:
                // Cancel needs the bound service; there is no intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());

                return true;

            case 19:
                // Delete uses the bound service or a DELETE intent. The resulting DELETED
                // broadcast drives the on-screen feedback.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Adds a context entry unless one with that id already exists, so no id is listed twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(ContextMenu.NONE, id, ContextMenu.NONE, resourceId);
        }
    }

    /**
     * Sets up the view and click handlers. The playlist and services are loaded later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37189_activity_title);

        // The episode controls are inflated before the buttons are looked up below. An inflated id
        // of View.NO_ID keeps the id given in the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // The play and pause buttons, and the buttons area around them, all get a context menu, so
        // a long press reaches the full episode menu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up at most once per instance.
        if (activityId == -1)
            activityId = SourceIds.getSourceId(this, "net.pririvio.quranmp3.Podcast37189");

        // Only the index is restored here; onStart loads the playlist and calls showTrack with it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                // This local shadows the field. showTrack sets the field only if the index has an
                // item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast37189_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Without the cache
     * service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // For a remote, uncached item the menu offers the download choices, cancel, stream,
            // and pause or stop for the running track, but not plain play.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                if (!downloadsEnabled || !canDownload(getCurrentFile())) {

                } else {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered for both QUEUED and DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

                boolean canStream = false;
                String file = getCurrentFile();

                if (audioCacheService != null) {
                    final CacheItem.Status status = audioCacheService.getStatus(file);

                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = status != CacheItem.Status.STREAMING &&
                            status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED &&
                            status != CacheItem.Status.PLAYING &&
                            status != CacheItem.Status.PAUSED;
                }

                if (canStream)
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

                if (isServiceOnCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isServiceOnCurrentTrack())
                    if (audioService.isPlaying() || audioService.isPaused())
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // With no bound service, isServiceOnCurrentTrack is false, so the condition is
                // true and play is added; the isPlaying call is never reached.
                if (audioService == null) {
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                else {
                    // For local, asset or cached items: play unless the service is playing this
                    // track, pause while it plays, and stop while it plays or is paused.
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                    if (isServiceOnCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                    if (isServiceOnCurrentTrack())
                        if (audioService.isPlaying() || audioService.isPaused())
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only once the bar has moved past 0.
            if (seekBar != null)
                if (seekBar.getProgress() > 0)
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered for any cached copy, whichever branch above ran.
            if (audioCacheService.isCached(getCurrentFile()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the episode menu and keeps references to the items that later code toggles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // When sharing is enabled, share is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this activity for a new episode. The manager's current playlist replaces the field
     * when present, and a TRACK_INDEX of -1 keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast37189_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
                this.playlist = playlist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Mirrors the context menu for rewind, stop, download, cancel and delete, and adds share,
     * go-to-current and preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }

                    if (getSeekBar() != null)
                        if (isServiceOnCurrentTrack())
                        {
                            seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("net.pririvio.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.pririvio.quranmp3.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());

                return true;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("net.pririvio.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                return true;

            case R.id.share:
                // The share text is the title, then an optional parenthesised artist, album and
                // date, then the URI. For example, title "Ep", artist "A", album "B" and no date
                // give "Ep (A, B) " followed by the URI.
                String nowPlaying = "";
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);

                    if (episode != null) {
                        String text = episode.title;
                        String artist = episode.artist;
                        String album = episode.album;
                        String pubDate = episode.publishDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasPubDate) {
                            text += " (";

                            if (hasArtist) {
                                text += artist;

                                if (hasAlbum)
                                    text += ", " + album;

                                if (hasPubDate) {
                                    // The date is added only if DateParser understands it,
                                    // formatted by DateUtils with abbreviations.
                                    Date itemDate = DateParser.parse(pubDate);

                                    if (itemDate != null)
                                        text += ", " + DateUtils.formatDateTime(this,
                                                itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasAlbum) {
                                text += album;

                                if (hasPubDate) {
                                    Date itemDate = DateParser.parse(pubDate);

                                    if (itemDate != null)
                                        text += ", " + DateUtils.formatDateTime(this,
                                                itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasPubDate) {
                                Date itemDate = DateParser.parse(pubDate);

                                if (itemDate != null)
                                    text += DateUtils.formatDateTime(this,
                                            itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            text += ")";
                        }

                        text += " ";
                        text += episode.uri;

                        nowPlaying = text;
                    }

                    // With a playlist, shareText is replaced even when no item was found, and
                    // in that case it is empty. Without a playlist, the window title is shared.
                    shareText = nowPlaying;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped in the listening_to string before being offered to
                // apps that accept plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(intent);

                return true;

            // Jumps to the playlist's current index; -1 means nothing is current, and a toast says
            // so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1)
                        showTrack(index);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;

            // A changed default play mode takes effect when onStart runs again on return.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is shown. Go-to-current needs a bound service on
     * this playlist and a current index that is neither -1 nor the shown track. Download, cancel
     * and delete are all hidden unless downloads are enabled, the cache service is bound and a
     * playlist exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentMenuItem != null)
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                goToCurrentMenuItem.setVisible(playlistMatches && index != -1 && index != trackIndex);
            }
            else
                goToCurrentMenuItem.setVisible(false);

        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);

            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);

            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }
        else {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // downloadableFile means remote and not yet cached; delete uses the opposite cache
            // test.
            boolean downloadableFile = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);

            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();
                boolean enableShow = downloadableFile && canDownload(currentFile);

                if (visible != enableShow) {
                    downloadMenuItem.setVisible(enableShow);
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();
                boolean enableShow = downloadableFile && isQueuedOrDownloading(currentFile);

                if (visible != enableShow) {
                    cancelDownloadMenuItem.setVisible(enableShow);
                }
            }

            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();
                boolean enableShow = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());

                if (visible != enableShow) {
                    deleteMenuItem.setVisible(enableShow);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the track index is saved; the playlist is reloaded from Podcast37189_PlaylistManager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * The playlist and shown track are set first, so the service connections, which compare
     * playlists and track indexes, find them ready.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager supplies the list whenever none is held.
        if (playlist == null)
            playlist = Podcast37189_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                final Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is asynchronous; audioServiceConnection finishes the work, and the flag blocks a
        // second bind until onStop clears it.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent startIntent = new Intent("net.pririvio.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("net.pririvio.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this activity
        // unbinds. The two bind flags are distinct bits, so their sum equals combining them with
        // OR.
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent startIntent = new Intent("net.pririvio.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(startIntent);

            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected)
            if (audioCacheService != null) {
                // When the cache service is still connected, the shared cache file is reopened and
                // the per-podcast file merged into it, as the connection callback does.
                audioCacheService.open("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast37189_cache.dat");
            }

        // Each receiver is registered only if it is not already registered, so repeated onStart
        // calls without onStop add no duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.pririvio.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.pririvio.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.pririvio.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.pririvio.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderServiceFilter = new IntentFilter("net.pririvio.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderServiceFilter.addAction("net.pririvio.quranmp3.FileDownloader.broadcast.PROGRESS");
            fileDownloaderServiceFilter.addAction("net.pririvio.quranmp3.FileDownloader.broadcast.CANCELLED");
            fileDownloaderServiceFilter.addAction("net.pririvio.quranmp3.FileDownloader.broadcast.ERROR");
            fileDownloaderServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderServiceFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("net.pririvio.quranmp3.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
        }

        // Re-finds the seek bar cleared in onStop. The rest of updateSeekBar runs only once the
        // connection callback sets audioService again.
        updateSeekBar();
    }

    /**
     * A colour of -1 means no swatch colour; the backgrounds are then left alone and only the tint
     * is applied from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleColor) {
        if (color != -1) {
            toolbarColor = color;

            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);

            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(titleColor);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while its reference is still set; it is nulled just below.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding also runs when a bind is only pending, and all flags and the reference are
        // reset, so onStart binds afresh.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);

            audioServiceConnected = false;
            audioServiceBinding = false;

            audioService = null;
        }

        if (cacheServiceConnected || cacheServiceBinding) {
            unbindService(cacheServiceConnection);

            cacheServiceConnected = false;
            cacheServiceBinding = false;

            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

            audioCacheServiceReceiver = null;
        }

        // These views are looked up again on their next use.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Returns the seek bar, finding it on first use; it is null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Refreshes the bar and time once per second while the service plays. When the service is
     * paused, one refresh runs and no further one is scheduled. Positions for other tracks are
     * skipped, but the loop keeps running while playback continues.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                boolean isSameFile = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;

                if (isSameFile) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The blink task shows or hides the current-time view and flips blinkOn; Blinker decides when
     * it runs.
     */
    private final Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Returns the cache status for the file unless it is NONE, in which case the given fallback is
     * used. For example, DOWNLOADED with fallback PLAYING gives DOWNLOADED, and NONE gives
     * PLAYING.
     */
    private CacheItem.Status resolveCacheState(String currentFile, CacheItem.Status status) {
        CacheItem.Status cacheStatus;
        if (audioCacheService != null)
            cacheStatus = audioCacheService.getStatus(currentFile);
        else
            cacheStatus = CacheItem.Status.NONE;

        if (cacheStatus != CacheItem.Status.NONE)
            status = cacheStatus;

        return status;
    }

    /**
     * Re-finds the seek bar on every call. When the service is prepared on the shown track, the
     * bar takes the service's duration and position, and the per-second updater is scheduled if
     * playing. Otherwise the bar shows the progress saved in the cache for the shown item.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isSameFile = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isSameFile) {
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                setTotalTime(duration > 0 ?
                        TimeFormatter.formatMillis(duration) :
                        "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // A new listener is installed on each call. User drags seek the service only when it
            // is on the shown track, but they always update the time text and the saved progress,
            // so a later play starts from the dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSameFile = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (isSameFile)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button is shown only when the service is playing the shown track.
            boolean showPlaying = audioService.isPlaying() && isSameFile;

            updatePlayPauseButtons(showPlaying);
        }
    }

    /**
     * Shows exactly one of play and pause, and points a tap on the buttons area at the matching
     * action.
     */
    private void updatePlayPauseButtons(boolean showPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(showPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(showPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the bar and time to zero without touching the saved progress.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Stopping the blinker mid-cycle could leave the time hidden, so the view is made visible
     * again.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Shows the episode at index if the playlist has an item there, updating texts, status, saved
     * position, duration and menus; otherwise it leaves the screen unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String trackName = item.title;
                String trackDescription = item.description;

                Date now = new Date();
                Date itemDate = null;
                String dateText = "";

                if (item.publishDate != null)
                    if (item.publishDate.length() > 0) {
                        // A parseable date is shown relative to now in abbreviated form; an
                        // unparseable one is shown as given.
                        itemDate = DateParser.parse(item.publishDate);

                        if (itemDate != null)
                            dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(),
                                    now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                        else
                            dateText = item.publishDate;
                    }

                TextView nameTextView = (TextView) findViewById(R.id.title_text);
                if (nameTextView != null)
                    nameTextView.setText(trackName);

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Numbering is one-based: trackIndex 0 in a 10-item playlist passes 1 and 10
                    // to x_of_y.
                    String trackResultString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(trackResultString);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null)
                    trackTextView.setVisibility(View.GONE);

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateTextView != null)
                    dateTextView.setVisibility(View.GONE);

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description text; an empty one is shown as
                // empty.
                if (descriptionTextView != null)
                    if (trackDescription != null)
                        descriptionTextView.setText(trackDescription);
                    else
                        descriptionTextView.setText(getString(R.string.no_description));

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);

                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);

                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);

                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Status and saved position come from the cache service, so they stay unchanged
                // until it is bound; cacheServiceConnection repeats these steps.
                refreshStatus(item.uri);

                final CacheItem.Status status = getCacheState(item.uri);

                // The download bar remains only while this episode is downloading.
                if (status != CacheItem.Status.DOWNLOADING)
                    hideDownloadProgress();

                restoreProgress(item.uri);

                // item.durationSeconds is in seconds and is scaled to the bar's millisecond units. For
                // example, 125 gives a max of 125000.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));

                    if (getSeekBar() != null)
                        seekBar.setMax(item.durationSeconds * 1000);
                }

                // Menus and buttons are refreshed last, once trackIndex points at the new episode.
                updateGotoMenuItem();

                refreshMenuItems();

                refreshPlaybackStatus();

                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(SourceIds.getSourceName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Current bar position, used as the seek target for play; 0 when there is no bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.Status getCacheState(String uri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        else
            return CacheItem.Status.NONE;
    }

    /**
     * Sets the current-time text, finding the view on first use.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(timeString);
    }

    /**
     * Brings the buttons, bar, blink and status in line with the service's current state. It
     * applies the same rules as the STATE_CHANGED branch of AudioServiceReceiver, but reads the
     * state from the bound service.
     */
    private void refreshPlaybackStatus() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();

            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                stopBlink();

                String currentFile = getCurrentFile();

                setStatusText(resolveCacheState(currentFile, CacheItem.Status.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();

                setStatusText(CacheItem.Status.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();

                stopBlink();

                String currentFile = getCurrentFile();

                setStatusText(resolveCacheState(currentFile, CacheItem.Status.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                        if (item.isRemote()) {
                            if (audioCacheService == null ||
                                    !audioCacheService.isCached(item.uri))
                                setStatusMessage(getString(R.string.buffering));
                        }
                }
            }
        }
    }

    /**
     * Only positive saved positions move the bar; 0 or less leaves it untouched.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if (progress > 0)
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);

                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
        }
    }

    /**
     * STOPPED and READY clear the status line; other statuses show their label.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null) {
            if (status != CacheItem.Status.STOPPED &&
                status != CacheItem.Status.READY)
                statusTextView.setText(status.getLabel(this));
            else
                statusTextView.setText("");
        }
    }

    /**
     * startService delivers the action. A bind is added only when not yet connected; otherwise the
     * seek bar is refreshed at once, since no connection callback will follow.
     */
    private void bindAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
            audioServiceBinding = true;

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Pauses only when the service plays the shown track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean isSameFile = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if (isSameFile) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);

                Intent intent = new Intent("net.pririvio.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Opens the shared cache file and merges the per-podcast file into it, then shows the shown
     * item's status and menu state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.open("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast37189_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshStatus(item.uri);

                        // The saved position is restored only when the service is not on the shown
                        // track; on that track, updateSeekBar uses the live position instead.
                        boolean isSameFile = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (!isSameFile)
                            restoreProgress(item.uri);
                    }

                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;

            audioCacheService = null;
        }
    };

    /**
     * -1 derives the tint from the toolbar_theme attribute when it resolves, otherwise keeps the
     * previous tint; any other value is used directly. The tint then colours the play and pause
     * icons and the time, status, track and date texts.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int theme = ScreenUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                titleColor = ScreenUtils.resolveThemeColor(this, theme);
                titleColor = ScreenUtils.adjustColor(titleColor);

                toolbarTint = titleColor;
            }
        }
        else
            toolbarTint = titleColor;

        // SRC_IN replaces the icon's colour with the tint while keeping its transparency.
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(toolbarTint);

        final TextView statusTextTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextTextView != null)
            statusTextTextView.setTextColor(toolbarTint);

        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(toolbarTint);

        final TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null)
            trackTextView.setTextColor(toolbarTint);

        final TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(toolbarTint);
    }
}
