/*
 * Runs playback as a bound and started service. Bound screens read state and call setPlaylist,
 * seekTo and the like through the ServiceBinder, while commands arrive as start intents that
 * onStartCommand routes to play, pause, stop and skip. All work happens on the main thread; the
 * playlist managers' static callbacks reach the static instance and post themselves through its
 * handler. One MediaPlayer is reset for each track, prepared asynchronously and started in
 * onPrepared, and completion picks the next track by repeat mode. Every state change goes through
 * setState, which updates the playlist, foreground status and position timer before broadcasting.
 */
package net.pririvio.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer. The screens bind to it, hand it their playlist
 * and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local
 * broadcasts. A downloaded item plays from its cached file. While it plays, a foreground
 * notification leads back to the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state, sent by name in the STATE_CHANGED broadcast. */
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    // INTENT ACTIONS AND EXTRAS
    // -------------------------------------------------------------------------

    private static final String ACTION_PLAY = "net.pririvio.quranmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.pririvio.quranmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.pririvio.quranmp3.audio.action.STOP";
    private static final String ACTION_NEXT = "net.pririvio.quranmp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.pririvio.quranmp3.audio.action.PREVIOUS";

    /**
     * Extras of a PLAY intent: the playlist index to play, where to start in ms, and which kind of
     * screen sent it.
     */
    private static final String EXTRA_TRACK_INDEX = "net.pririvio.quranmp3.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "net.pririvio.quranmp3.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "net.pririvio.quranmp3.extra.PLAYER_TYPE";
    /**
     * Only when both are present can a PLAY name a playlist the service does not hold yet and have
     * it loaded first.
     */
    private static final String EXTRA_PLAYLIST_ID = "net.pririvio.quranmp3.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.pririvio.quranmp3.extra.PLAYLIST_LOAD_INTENT";

    // BROADCASTS AND THEIR EXTRAS
    // -------------------------------------------------------------------------

    private static final String BROADCAST_STATE_CHANGED = "net.pririvio.quranmp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.pririvio.quranmp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.pririvio.quranmp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.pririvio.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "net.pririvio.quranmp3.broadcast.ERROR";

    /**
     * STATE carries a PlaybackState name, CURRENT_ITEM the parcelled AudioItem, SEEK_POSITION a
     * position in ms and FILE the uri that position belongs to.
     */
    private static final String EXTRA_STATE = "net.pririvio.quranmp3.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "net.pririvio.quranmp3.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "net.pririvio.quranmp3.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "net.pririvio.quranmp3.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "net.pririvio.quranmp3.extra.ERROR_MESSAGE";

    /** The cache file every screen opens; a downloaded item's file is looked up in its map. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The channel is created in onCreate on API 26 and later, where notifications need one.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * Position broadcasts go out once a second while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the playlist managers' static calls. */
    private static AudioService instance;

    // STATE
    // -------------------------------------------------------------------------

    /** Which kind of screen drives the player; the podcast screens write 2. */
    public int playerType;
    /**
     * setState keeps this in step with the playlist's own playbackState; the bound screens read it
     * directly.
     */
    public PlaybackState state = PlaybackState.Stopped;
    /** The index of the current track in the playlist, -1 if none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset; position, duration, seek and resume check
     * it first.
     */
    private boolean prepared;
    /**
     * True when the current track comes over the network rather than from the cache, an asset or a
     * file.
     */
    private boolean streaming;
    /**
     * Milliseconds to seek to once prepared; 0 or -1 start at the beginning.
     */
    private int seekOnPrepare;
    /** A PLAY request that waits for its playlist to be loaded by the playlist's manager. */
    private Intent pendingPlay;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reschedules itself every second; setState removes it before each change and posts it again
     * only for Playing, so at most one copy is pending.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(player.getCurrentPosition());
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    /**
     * Posted by setRefreshNeeded; running it later on the handler lets the broadcast follow the
     * caller's own work.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            broadcastState();
        }
    };

    // LIFECYCLE
    // -------------------------------------------------------------------------

    /** The repeat mode starts as the list screens last stored it. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks reach this service; cleared in onDestroy.
        instance = this;
        // Created on the main thread, so every posted runnable runs there too.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The stored value must be a RepeatMode constant name; when none is stored, OFF is used.
        repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                "net.pririvio.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /** START only brings the service up for binding; it has no branch here. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(-1);
        }
        // START_NOT_STICKY: a killed service is not restarted just to replay a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending position updates and refreshes are dropped so none runs after the player is
        // released.
        handler.removeCallbacks(positionUpdater);
        handler.removeCallbacks(refresher);
        if (player != null) {
            player.release();
        }
        instance = null;
        super.onDestroy();
    }

    // CALLS FROM THE PLAYLIST MANAGERS (on their worker threads)
    // -------------------------------------------------------------------------

    /** A saved playlist was loaded: a PLAY request waiting for it plays now. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The static instance is read once; if the service is gone, the loaded playlist is
        // ignored.
        final AudioService service = instance;
        if (service != null) {
            // Posted to the handler because managers call from worker threads, while pendingPlay
            // and the player are only touched on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = service.pendingPlay;
                    // Only the playlist named by the waiting PLAY is taken; a load of another id
                    // leaves the request waiting.
                    if (intent != null && loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.setPlaylist(loaded);
                        service.play(intent);
                    }
                }
            });
        }
    }

    /**
     * A playlist was expanded into the new one given here. When the player holds that playlist, it
     * takes the new one, and the screens are told the player's state again, to redraw from it.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // isSamePlaylist decides the match, so expanding a playlist the player does
                    // not hold changes nothing.
                    if (expanded.isSamePlaylist(service.playlist)) {
                        service.setPlaylist(expanded);
                        service.setRefreshNeeded(true);
                    }
                }
            });
        }
    }

    // COMMANDS
    // -------------------------------------------------------------------------

    /**
     * Plays TRACK_INDEX of the playlist from SEEK_TO, or resumes it where it paused when it is the
     * track already prepared. A PLAY for a playlist this service does not hold (from a
     * PendingIntent after a download, say) first sends PLAYLIST_LOAD_INTENT to the playlist's
     * manager.
     */
    private void play(Intent intent) {
        // The sender's player type is kept for later broadcasts; without the extra the previous
        // value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is asked for only when both id and PendingIntent are given and the id differs
        // from the held playlist, or no playlist is held; otherwise the intent plays against the
        // current playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The intent is kept whole so onPlaylistLoaded can replay it once the manager reports
            // back; a newer waiting PLAY replaces it.
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no load will come, so the waiting request is
                // dropped and the screens are told.
                pendingPlay = null;
                broadcastError(e.toString());
            }
            return;
        }
        // Without TRACK_INDEX the current track is meant; without SEEK_TO, -1 starts from the
        // beginning.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Resuming needs a prepared player on the same index whose playlist item still has the
        // same uri; if index 2 now holds another track, that track is prepared anew.
        if (prepared && index == currentTrackIndex && currentItem.isSameAs(playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index, seekTo);
        }
    }

    /** Prepares the track at index, from its cached file when it has one; it starts once prepared. */
    private void playTrack(int index, int seekTo) {
        // With no playlist, or when getItem returns null, nothing changes and no state is
        // broadcast.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // One MediaPlayer is reused: created once with this service as its listener, then reset to
        // idle before each new source.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Cleared before the new source is set, so resume and position queries ignore the old
        // track until onPrepared.
        prepared = false;
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        seekOnPrepare = seekTo;
        // The cached copy is looked up in the map registered for the shared cache file; without
        // that map, or for a uri not cached, the track plays from its own source.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        String cachedPath = (cache != null && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : null;
        // Only a remote uri without a cached copy counts as streaming; an asset or local file
        // never does.
        streaming = cachedPath == null && item.isRemote();
        try {
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Assets are opened as folder plus name, and offset and length pick the asset out
                // of the package file; the descriptor is closed once the player has taken it.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Local files and remote uris are both handed over as a parsed Uri.
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing asynchronously keeps the main thread free; onPrepared or onError follows
            // later.
            player.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource stops playback and reports the error, and no TRACK_CHANGED is
            // sent.
            playFailed();
            return;
        }
        // The screens learn the new index before the Preparing state follows.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Only a playing player is paused; PAUSE while preparing or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next track; stopSelf ends the
            // started service, though bound screens keep it alive until they unbind.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** NEXT and PREVIOUS: plays the neighbouring track, if the playlist has one. */
    private void skip(int step) {
        // Skipping stays inside the list: PREVIOUS on track 0 or NEXT on the last track does
        // nothing, whatever the repeat mode, and the new track starts from 0.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex + step)) {
            playTrack(currentTrackIndex + step, 0);
        }
    }

    // PLAYER CALLBACKS
    // -------------------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // 0 and -1 skip the seek; a SEEK_TO of 30000 starts 30 seconds in.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same one again, the next one, or from the top, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK plays the same index again, otherwise the next one; with ALL_TRACKS, finishing
        // index 4 of 5 tracks wraps next to 0, while OFF past the end stops the service.
        int next = (repeatMode == Playlist.RepeatMode.ONE_TRACK) ? currentTrackIndex : currentTrackIndex + 1;
        if (repeatMode == Playlist.RepeatMode.ALL_TRACKS && !playlist.isValidIndex(next)) {
            next = 0;
        }
        if (playlist.isValidIndex(next)) {
            playTrack(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playFailed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void playFailed() {
        // Leaves the player idle and unprepared, so the next PLAY prepares the track afresh.
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, currentItem.title));
    }

    // BROADCASTS AND NOTIFICATION
    // -------------------------------------------------------------------------

    /** Position updates run while playing; the notification keeps the service in the foreground then. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The timer is always cancelled first, so entering Playing twice never leaves two timers
        // running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            // Foreground only while Playing; Preparing keeps whatever the previous track had, so
            // moving between tracks does not drop the notification, while Paused and Stopped
            // remove it.
            startForeground(R.id.audio_player_notification, buildNotification());
            handler.post(positionUpdater);
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state goes by name for receivers to turn back with valueOf; the item may be null
        // before any track has played.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
        // A separate empty broadcast tells the screens to read getNowPlayingText again.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // The uri lets a receiver match the position to the item it shows.
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A tap opens the playlist's list screen, named by the first part of the playlist id (for
     * example "Podcast37191/podcast_playlist_3"), with the launch extras it reads.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        // The screen's class is the package name plus the playlist's classNameFragment, and
        // AutoPlayTrack carries the current index to it.
        intent.setClassName(this, getPackageName() + "." + playlist.classNameFragment);
        intent.putExtra("AutoPlayTrack", currentTrackIndex);
        intent.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP reuses a list screen
        // that is already open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    // THE BOUND API
    // -------------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The player follows its item into the new playlist, where that holds the same uri. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The current uri is looked up in the new list: a track at index 3 that sits at index 5
        // after expansion moves currentTrackIndex to 5; when not found, the old index stays as it
        // is.
        int index = (playlist != null && currentItem != null) ? playlist.indexOfUri(currentItem.uri) : -1;
        if (index >= 0) {
            currentTrackIndex = index;
            playlist.setCurrentIndex(index);
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Asks for the player's state to be broadcast again, once the caller's work is done. */
    public void setRefreshNeeded(boolean refreshNeeded) {
        // Removing first makes several requests before the handler runs collapse into one
        // broadcast; false only cancels a pending one.
        handler.removeCallbacks(refresher);
        if (refreshNeeded) {
            handler.post(refresher);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True when the current track comes from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when the current track plays from the device: a cached download, a local file or an asset. */
    public boolean isLocalPlayback() {
        // False before any track; after a stop it still describes the last track.
        return currentItem != null && !streaming;
    }

    /** True while a track is being prepared, played or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The track last played, or the empty item before any; never null. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // The position goes out at once, so screens need not wait up to a second for the
            // timer.
            broadcastPosition(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Applies from the next completion on; it is not stored here.
        this.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The current track's title, or the no-track text when nothing plays. */
    public String getNowPlayingText() {
        // Once stopped, the no-track text shows even though currentItem still holds the last
        // track.
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        // The action strings are handed out so screens can build start intents without the private
        // constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
