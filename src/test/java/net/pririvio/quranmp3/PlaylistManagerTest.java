/*
 * Drives the playlist managers of Podcast37191, Podcast37189 and Audioplayer_1599815436_538716a20e
 * with the EXPAND, LOAD, SAVE and CANCEL intents the screens send. It then checks the broadcasts
 * each job answers with, the playlist the manager holds afterwards and the JSON file written to
 * app storage. Every test follows the same order: put a playlist on the manager, start the service
 * with an intent built from the prefix constants, call host.run(), then read answers(). A recorder
 * registered in setUp collects the answers of all three managers into one shared list. A
 * PodcastServer created for each test serves the feed and track files.
 */
package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' jobs, sent as the screens send them and run through the managers as
 * Android starts them; each is answered by its broadcast. The podcast server stand-in
 * (stubs/podcast-server) is served on its port, 8089, as the track arrays expect.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * A manager's requests are named prefix + "action." + job and its answers prefix +
     * "broadcast." + name; the extras use the shared EXTRA prefix whichever manager is addressed.
     */
    private static final String P91 = "net.pririvio.quranmp3.Podcast37191.PlaylistManager.";
    private static final String P89 = "net.pririvio.quranmp3.Podcast37189.PlaylistManager.";
    private static final String APM =
            "net.pririvio.quranmp3.Audioplayer_1599815436_538716a20e.PlaylistManager.";
    private static final String EXTRA = "net.pririvio.quranmp3.PlaylistManager.extra.";
    /**
     * EXPAND writes this file for Podcast37191 and LOAD reads it back, from the app's private
     * files directory as getFileStreamPath resolves it.
     */
    private static final String FILE = "Podcast37191_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The recorder in setUp fills this list and answers() empties it, so each assertion sees only
     * the broadcasts since the previous one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private PodcastServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so a test that stops it early or replaces a
        // file leaves the next test unaffected.
        server = new PodcastServer();
        IntentFilter filter = new IntentFilter();
        // One filter takes all five answers of all three managers, 15 actions in all; answers()
        // drops the prefix, so a test tells managers apart only by which one it asked.
        for (String prefix : new String[] {P91, P89, APM}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // IntentFilter matching needs every category of a broadcast to be in the filter, so this
        // also lets through answers that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.record(filter, broadcasts);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The broadcasts' names (after "broadcast.") with the STATUS extra of those that have one. */
    private List<String> answers() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The 10 is the length of "broadcast.", so for example the Podcast37191
            // PLAYLIST_NOT_LOADED answer with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE".
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(action.substring(action.indexOf("broadcast.") + 10)
                    + (status == null ? "" : " " + status));
        }
        // Clearing here means answers() uses up what it returns; a second call with no new work in
        // between returns an empty list.
        broadcasts.clear();
        return names;
    }

    private Intent request(String prefix, String action, Class<?> manager) {
        // The explicit component sends the intent to that manager class, and the action string
        // names the job.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    /** EXPAND as Podcast37191 sends it: the placeholder playlist, the arrays, save afterwards. */
    private Intent expandPodcast37191() {
        // The builder gets only an id and a detail class, so the playlist starts with no items;
        // the cancel test later finds it still at size 0.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast37191/podcast_playlist_3";
        builder.detailActivityClassName = "net.pririvio.quranmp3.Podcast37191_Episode";
        // EXPAND works on the manager's loaded playlist, not on anything in the intent;
        // expandFailsWhenTheFeedCannotBeRead clears it to get ERROR_EXPANDING.
        Podcast37191_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent expand = request(P91, "EXPAND", Podcast37191_PlaylistManager.class);
        // The four arrays are passed as resource ids, and the manager reads the arrays itself.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37191_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37191_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37191_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37191_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag a successful expand is followed by PLAYLIST_SAVED, so each expand gives
        // two answers.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Intent load(String prefix, Class<?> manager, String filename, long maxAge) {
        Intent load = request(prefix, "LOAD", manager);
        load.putExtra(EXTRA + "FILENAME", filename);
        // LOAD refuses a file older than this. With 86400000 (one day), a file stamped two days
        // ago answers STALE. The value 0 is passed where the file is missing or broken, so its age
        // is not what decides the answer.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    @Test
    public void expandTurnsTheFeedIntoItsEpisodesAndSavesThem() throws Exception {
        // isExpandable is true for Podcast37191's arrays and false for Podcast37189's, which is
        // why only Podcast37191 is sent EXPAND in these tests.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast37191_track_types,
                R.array.Podcast37191_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast37189_track_types,
                R.array.Podcast37189_track_files));
        Intent expand = expandPodcast37191();
        // The player holds the placeholder before the expand and still holds the same object
        // afterwards, so EXPAND fills the object it was given rather than handing out a new one.
        AudioService player = host.bindable(AudioService.class);
        player.setPlaylist(Podcast37191_PlaylistManager.getLoadedPlaylist());
        app.startService(expand);
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());

        Playlist playlist = Podcast37191_PlaylistManager.getLoadedPlaylist();
        // the player that held the playlist holds the expanded one
        assertSame(playlist, player.getPlaylist());
        assertEquals("Podcast37191/podcast_playlist_3", playlist.id);
        // The playlist keeps the feed's order, which lists Episode 3 first, so Episode 1 is at
        // index 2.
        assertEquals(3, playlist.size());
        AudioItem episode = playlist.getItem(2);
        assertEquals("Episode 1", episode.title);
        assertEquals("The first episode: a two-second tone.", episode.description);
        assertEquals("http://localhost:8089/Podcast37191/episode1.mp3", episode.uri);
        assertEquals("Tue, 01 Sep 2020 08:00:00 GMT", episode.publishDate);
        // The feed's 0:02 is read as 2 seconds.
        assertEquals(2, episode.durationSeconds);
        assertEquals("Stand-in server", episode.artist);
        assertEquals("Podcast37191", episode.album);
        assertTrue(episode.isDownloadable());
        assertFalse(episode.isStreamOnly());
        // the episode screen takes the expanded playlist as its own
        assertTrue("net.pririvio.quranmp3.Podcast37191_Episode".contains(
                playlist.classNameFragment));

        // The saved JSON carries a millisecond timestamp and an items array. The timestamp must be
        // within the last minute, and it is this value that LOAD's MAX_AGE check compares against.
        JSONObject saved = new JSONObject(new String(
                Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
        assertEquals(3, saved.getJSONArray("items").length());
        assertEquals(PlaylistStatus.SAVED, Podcast37191_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandGivesEveryEpisodeOfAFeedWhoseDurationsDoNotParse() throws Exception {
        // The first two 0:02 durations in the feed are replaced, one with nothing and one with
        // 490.5. Both come out as 0 seconds, the untouched third stays 2, and all three episodes
        // are still kept.
        server.serve("/Podcast37191/feed.xml", PodcastServer.file("/Podcast37191/feed.xml")
                .replaceFirst("0:02", "").replaceFirst("0:02", "490.5"));
        app.startService(expandPodcast37191());
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());
        Playlist playlist = Podcast37191_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, playlist.size());
        assertEquals(0, playlist.getItem(0).durationSeconds);
        assertEquals(0, playlist.getItem(1).durationSeconds);
        assertEquals(2, playlist.getItem(2).durationSeconds);
    }

    @Test
    public void loadAnswersFreshStaleAndMissingFiles() throws Exception {
        app.startService(expandPodcast37191());
        host.run();
        // Throws away the expand's answers and clears the held playlist, so the LOAD that follows
        // is what fills it again.
        answers();
        Podcast37191_PlaylistManager.setLoadedPlaylist(null);

        app.startService(load(P91, Podcast37191_PlaylistManager.class, FILE, 86400000L));
        host.run();
        // Taken before answers() clears the list, so its PLAYLIST_ID extra can still be read.
        Intent loaded = broadcasts.get(0);
        assertEquals(List.of("PLAYLIST_LOADED"), answers());
        assertEquals("Podcast37191/podcast_playlist_3",
                loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Podcast37191_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Episode 3", playlist.getItem(0).title);
        assertEquals(2, playlist.getItem(0).durationSeconds);

        // the same file, saved two days ago
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8));
        // Only the timestamp is moved two days back, past the one-day MAX_AGE, so LOAD answers
        // STALE while the items stay valid.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        app.startService(load(P91, Podcast37191_PlaylistManager.class, FILE, 86400000L));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), answers());
        // the load intent that the player keeps takes a file of any age
        app.startService(Podcast37191_PlaylistManager.createLoadIntent(app, FILE));
        host.run();
        assertEquals(List.of("PLAYLIST_LOADED"), answers());

        app.startService(load(P91, Podcast37191_PlaylistManager.class, "none.json", 0L));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), answers());

        // Truncated JSON: the file exists and is found, so the answer is ERROR_LOADING rather than
        // NOT_FOUND.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        app.startService(load(P91, Podcast37191_PlaylistManager.class, FILE, 0L));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), answers());
    }

    @Test
    public void saveWritesTheManagersPlaylist() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast37189/podcast_playlist_2";
        // The repeat mode and current index 1 are set so the SAVE and LOAD round trip can be
        // checked for keeping them as well as the items.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.loadResources(app, R.array.Podcast37189_track_files,
                R.array.Podcast37189_track_titles, R.array.Podcast37189_track_descriptions,
                R.array.Podcast37189_track_types).build();
        playlist.setCurrentIndex(1);
        // SAVE writes the manager's current playlist; the intent only names the file.
        Podcast37189_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = request(P89, "SAVE", Podcast37189_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Podcast37189_playlist.json");
        app.startService(save);
        host.run();
        assertEquals(List.of("PLAYLIST_SAVED"), answers());

        Podcast37189_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Podcast37189_PlaylistManager.createLoadIntent(app,
                "Podcast37189_playlist.json"));
        host.run();
        assertEquals(List.of("PLAYLIST_LOADED"), answers());
        Playlist loaded = Podcast37189_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(3, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Track 2", loaded.getCurrentItem().title);
        assertEquals("http://localhost:8089/Podcast37189/track2.mp3", loaded.getUri(1));

        // nothing to save
        Podcast37189_PlaylistManager.setCurrentPlaylist(null);
        // The same save intent is sent again. With no current playlist the answer is the general
        // ERROR broadcast with ERROR_SAVING, not PLAYLIST_SAVED.
        app.startService(save);
        host.run();
        assertEquals(List.of("ERROR ERROR_SAVING"), answers());
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // The expand is started inside holdNextRequest, host.start() is used instead of
        // host.run(), and the server is only released after CANCEL has been started; this order is
        // what lets CANCEL arrive while the expansion waits on the feed.
        server.holdNextRequest(() -> {
            app.startService(expandPodcast37191());
            host.start();
        });
        app.startService(request(P91, "CANCEL", Podcast37191_PlaylistManager.class));
        host.start();
        server.release();
        host.run();
        // A cancelled expand answers only with ERROR CANCELLED_EXPANDING. It writes no file even
        // though SAVE_AFTER_EXPANDING is set, and it leaves the placeholder empty.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), answers());
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertEquals(0, Podcast37191_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeRead() {
        // With the server stopped the feed cannot be fetched, and the manager answers
        // ERROR_EXPANDING.
        server.stop();
        app.startService(expandPodcast37191());
        host.run();
        assertEquals(List.of("ERROR ERROR_EXPANDING"), answers());
        // without a playlist to expand
        Intent expand = expandPodcast37191();
        Podcast37191_PlaylistManager.setLoadedPlaylist(null);
        app.startService(expand);
        host.run();
        assertEquals(List.of("ERROR ERROR_EXPANDING"), answers());
    }

    @Test
    public void audioplayerManagerExpandsSavesAndLoads() {
        // This manager gets the Podcast37191 arrays and a playlist built from only an id and a
        // title.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("audioplayer", "Tracks");
        Audioplayer_1599815436_538716a20e_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = request(APM, "EXPAND",
                Audioplayer_1599815436_538716a20e_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37191_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37191_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37191_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37191_track_types);
        expand.putExtra(EXTRA + "FILENAME", "audioplayer.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Both jobs are started before a single host.run(). The answers arrive in the order the
        // jobs were started, so the LOAD reads the file the EXPAND has just saved.
        app.startService(expand);
        app.startService(Audioplayer_1599815436_538716a20e_PlaylistManager.createLoadIntent(app,
                "audioplayer.json"));
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), answers());
        Playlist loaded = Audioplayer_1599815436_538716a20e_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tracks", loaded.title);
        assertEquals(3, loaded.size());
        // getItem returns null for an index below zero instead of throwing.
        assertNull(loaded.getItem(-1));
    }
}
