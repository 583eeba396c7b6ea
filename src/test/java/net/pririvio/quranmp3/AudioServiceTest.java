/*
 * Tests the playback service as the screens use it. A fixed three-track playlist is handed to the
 * service, PLAY and the other actions arrive as started-service intents through Host, and the
 * recorded local broadcasts show states, track changes, positions and errors. Time moves only when
 * a test idles the main looper with playFor, so positions and track ends follow exactly from the
 * fixed source length. states() empties the recorded list, so each assertion sees only what
 * happened since its last call.
 */
package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player, driven as the screens drive it: they hand it their playlist and player type 2, send
 * it intents, and follow its local broadcasts. Every source lasts Host.MEDIA_DURATION_MS.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "net.pririvio.quranmp3.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Three tracks at 1.mp3, 2.mp3 and 3.mp3 titled One, Two and Three, all of type AUDIO; index 1
     * is therefore "Two" at 2.mp3.
     */
    private final Playlist playlist = new Playlist.PlaylistBuilder("Podcast37191/podcast_playlist_3", "Podcast")
            .addTracks(new String[] {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"},
                    new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                    new String[] {"AUDIO", "AUDIO", "AUDIO"})
            .build();
    private AudioService service;

    @Before
    public void setUp() {
        // These five broadcast names are all the tests assert on; other broadcasts are not
        // recorded.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        host.record(filter, broadcasts);
    }

    /** The cache registry outlives a test. */
    @After
    public void tearDown() {
        // The cache service registers audio_cache.dat in a static registry that would otherwise
        // reach the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** What a screen does to play a track: hand over its playlist, then send PLAY. */
    private void play(int index, int seekTo) {
        // One instance serves all plays in a test, so pause, resume and next act on the player
        // that is already playing.
        if (service == null) {
            service = host.bindable(AudioService.class);
        }
        // The playlist and player type are set on the instance and also carried in the intent, as
        // a screen does before every PLAY.
        service.setPlaylist(playlist);
        service.playerType = 2;
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        // A negative seekTo means no SEEK_TO extra at all, so playback starts where the service
        // chooses.
        if (seekTo >= 0) {
            intent.putExtra(PREFIX + "extra.SEEK_TO", seekTo);
        }
        app.startService(intent);
        host.run();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        host.run();
    }

    /** Lets the player run for a while. */
    private void playFor(int ms) {
        // Advancing the paused main looper's clock also advances the shadow media player, which
        // fires its position updates, completions and scheduled errors; run() then handles
        // whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private List<Intent> sent(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The action must match exactly, since some names share a suffix.
            if ((PREFIX + "broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The states broadcast since the last call, in order. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("STATE_CHANGED")) {
            states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        broadcasts.clear();
        return states;
    }

    @Test
    public void playPreparesThePlaylistsTrackThenPlaysItAndShowsWhereItCameFrom() {
        // Playing index 1 sends TRACK_CHANGED, then STATE_CHANGED for Preparing and then for
        // Playing. The second STATE_CHANGED carries the player type and the item it plays.
        play(1, -1);

        assertEquals(1, sent("TRACK_CHANGED").get(0).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        Intent playing = sent("STATE_CHANGED").get(1);
        assertEquals(2, playing.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        AudioItem item = playing.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
        assertTrue(item.isSameAs(playlist.getItem(1)));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
        assertEquals("Two", service.getNowPlayingText());

        // A tap on the foreground notification opens the screen that owns the playlist, asks it to
        // play track 1 and marks that it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Podcast37191", tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // After 3000 ms of player time the latest position is 3000 for 2.mp3.
        playFor(3000);
        Intent position = sent("POSITION_CHANGED").get(sent("POSITION_CHANGED").size() - 1);
        assertEquals("http://localhost/2.mp3", position.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(3000, position.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesThere() {
        play(0, -1);
        playFor(10000);
        // Drains Preparing and Playing, so only the pause's state remains.
        states();
        send(service.getPauseAction());
        // Five more seconds pass while paused, yet the position stays at 10000 and only Paused is
        // broadcast.
        playFor(5000);

        assertEquals(Arrays.asList("Paused"), states());
        assertTrue(service.isPaused());
        assertEquals(10000, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A PLAY for the same track resumes at 10000 with Playing alone, without preparing again.
        play(0, -1);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(10000, service.getCurrentPosition());
    }

    @Test
    public void stopEndsPlaybackAndTheNowPlayingText() {
        play(0, -1);
        send(service.getStopAction());

        // A play and a stop broadcast Preparing, Playing, Stopped; the third entry is the stop's.
        assertEquals(Arrays.asList("Stopped"), states().subList(2, 3));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After a stop there is no track, so the position is -1 and the text is the no_track
        // string.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playStartsAtSeekToAndSeekToMovesThePosition() {
        // SEEK_TO 20000 sets where playback starts. A later seekTo moves the position at once and
        // reports it in a POSITION_CHANGED.
        play(0, 20000);
        assertEquals(20000, service.getCurrentPosition());

        broadcasts.clear();
        service.seekTo(45000);
        host.run();
        assertEquals(45000, service.getCurrentPosition());
        assertEquals(45000, sent("POSITION_CHANGED").get(0).getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndStopAtItsEnds() {
        play(1, -1);
        send(service.getNextAction());
        assertEquals(2, service.currentTrackIndex);
        assertEquals(2, sent("TRACK_CHANGED").get(1).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());

        // Next on the last track, index 2, leaves the index at 2 instead of wrapping.
        send(service.getNextAction());
        assertEquals(2, service.currentTrackIndex);

        // Three previous actions from index 2 reach 0 and stay there; the playlist's own index
        // follows.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackAdvancesAsTheRepeatModeSays() {
        // The list screens store the repeat mode; the player starts with it.
        app.getSharedPreferences("net.pririvio.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Starting at track 2 with ALL_TRACKS, the end of its 60000 ms wraps to index 0, preparing
        // and playing again.
        play(2, -1);
        playFor(Host.MEDIA_DURATION_MS);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        // ONE_TRACK replays index 0 when it ends: the index stays at 0, with another Preparing and
        // Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(Host.MEDIA_DURATION_MS);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // With OFF, track 0 ends and track 1 plays. Two more durations let track 1 end, then track
        // 2, and playback stops: two Preparing and Playing pairs, then Stopped.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(Host.MEDIA_DURATION_MS);
        assertEquals(1, service.currentTrackIndex);
        playFor(2 * Host.MEDIA_DURATION_MS);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void aDownloadedItemPlaysFromItsCachedFile() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player is given while keeping the fixed duration, so the
        // test can see which source was set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 0);
        });
        // The screens open this cache; a finished download leaves the item cached with its file.
        host.bindable(AudioCacheService.class).open("audio_cache.dat");
        host.run();
        File file = new File(app.getFilesDir(), "2.mp3");
        // An empty file is enough, since the shadow player takes its duration from the provider
        // and not from the file.
        new FileOutputStream(file).close();
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // Marks the uri of track 1 as cached at that file, the state a finished download leaves
        // behind.
        cache.setPath("http://localhost/2.mp3", file.getPath());
        cache.setCached("http://localhost/2.mp3", true);

        play(1, -1);
        // The player was given the local path, not the stream URL, and reports local playback.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
        assertTrue(service.isPlaying());
        assertTrue(service.isLocalPlayback());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldWaitsForItsManagerToLoadIt() throws Exception {
        // After a download the cache fires the list screen's play PendingIntent, perhaps at a
        // player that holds no playlist: the PLAY names the playlist and how to reload it.
        new Playlist.PlaylistFileStore(playlist).save(app, "Podcast37191_playlist.json");
        service = host.bindable(AudioService.class);
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        // The PLAY names the playlist and carries a PendingIntent that makes the manager load it.
        // The player holds no playlist, so it must fire that intent and play index 2 once the
        // playlist arrives.
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Podcast37191_PlaylistManager.createLoadIntent(app, "Podcast37191_playlist.json"), 0));
        // Sent through a PendingIntent, as the cache fires it after a download, and not by a
        // direct startService.
        PendingIntent.getService(app, 2, intent, 0).send();
        host.run();

        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anErrorFromThePlayerStopsAndIsBroadcast() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 0);
            // Every source reports an unknown error at 5000 ms, so five seconds of play reach it.
            info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        play(1, -1);
        playFor(5000);

        // The error message names the track title, and the player broadcasts Stopped after
        // Preparing and Playing.
        assertEquals("Unable to play Two", sent("ERROR").get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
    }
}
