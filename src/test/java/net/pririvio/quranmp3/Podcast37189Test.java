/*
 * Exercises the Podcast37189 list and episode screens through their real views: row taps,
 * long-press context menus, the play and pause buttons, the seek bar and the options menu. Each
 * action is checked against the state of the AudioService and AudioCacheService that Host binds
 * for the screens. setUp mounts external storage and reports a connected Wi-Fi network before any
 * screen starts. Most helpers call host.run() after each user action, so the services have done
 * their work before the test reads their state.
 */
package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The Podcast37189 screens as a user drives them, joined to the real playback and cache services
 * through Host, with the podcast server stand-in served on localhost:8089 where the track arrays
 * point, on Wi-Fi with the external storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37189Test {

    /**
     * The second track's address as the track arrays give it; the player's current item and the
     * cache's progress and file are both looked up by this string.
     */
    private static final String TRACK_2 = "http://localhost:8089/Podcast37189/track2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastServer server;
    private Host host;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new PodcastServer();
        // Set before any screen or service starts, so anything that checks storage or network
        // state at startup already sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        host = new Host();
        // bindable returns the service instances themselves, so assertions read player and cache
        // state directly instead of going through the screens.
        player = host.bindable(AudioService.class, "net.pririvio.quranmp3.audio.action.START",
                "net.pririvio.quranmp3.audio.action.PLAY");
        cache = host.bindable(AudioCacheService.class, "net.pririvio.quranmp3.AudioCache.action.START");
    }

    /** The cache registry and the playlist hand-off outlive a test. */
    @After
    public void tearDown() {
        server.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast37189_PlaylistManager.setCurrentPlaylist(null);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // host.run() after setup carries out whatever the screen started while being created and
        // resumed, before the test looks at it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        host.run();
        return controller;
    }

    private ActivityController<Podcast37189> openList() {
        return open(Podcast37189.class, new Intent(app, Podcast37189.class));
    }

    /** Lets the player run for a while. */
    private void wait(int ms) {
        // Moves the main looper's clock forward by ms, which fires delayed posts such as playback
        // progress updates; host.run() then handles what they triggered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private static View row(Podcast37189 list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A RecyclerView only creates row children after layout; the 480x800 frame holds the three
        // rows, so getChildAt(position) matches the adapter position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a view and returns the labels of the context menu it opens. */
    private static String longPress(View view) {
        view.performLongClick();
        // The context menu opens as an AlertDialog, and its labels are read from the dialog's list
        // adapter in display order.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            labels.append(i > 0 ? ", " : "").append(items.getItem(i));
        }
        return labels.toString();
    }

    /** Long-presses a view and chooses the context menu item with that label. */
    private void choose(View view, String label) {
        // The position of a label in the split list is its item position in the dialog, which is
        // what clickOnItem expects.
        String[] labels = longPress(view).split(", ");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                // host.run() right after the click carries out the service command the menu item
                // sent before choose returns.
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError(label + " is not in the menu");
    }

    @Test
    public void theListShowsTheEpisodesAndARowsMenuPlaysPausesRewindsAndStopsIt() {
        Podcast37189 list = openList().get();

        assertEquals(list.getString(R.string.Podcast37189_activity_title), list.getTitle().toString());
        assertEquals("Track 1", text(row(list, 0), R.id.title_text));
        assertEquals("Track 3", text(row(list, 2), R.id.title_text));
        // Before anything plays, a row offers only Stream; Pause, Stop and Rewind appear once that
        // row's track belongs to the player.
        assertEquals("Stream", longPress(row(list, 1)));

        choose(row(list, 1), "Stream");
        assertTrue(player.isPlaying());
        assertEquals(TRACK_2, player.getCurrentItem().uri);
        // After five seconds of playback the row's menu lists all four items.
        wait(5000);
        assertEquals("Stream, Pause, Stop, Rewind", longPress(row(list, 1)));

        choose(row(list, 1), "Pause");
        assertTrue(player.isPaused());
        choose(row(list, 1), "Rewind");
        // Rewind sets both the player's position and the progress the cache keeps for the track
        // back to 0.
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getProgress(TRACK_2));
        choose(row(list, 1), "Stop");
        assertFalse(player.hasTrack());
    }

    /** Taps a row of the list and returns the intent it starts the episode screen with. */
    private static Intent clickedRow(Podcast37189 list, int position) {
        // The tapped row must start the episode screen with TRACK_INDEX equal to its position; the
        // default of -1 makes a missing extra fail.
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37189_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        return intent;
    }

    @Test
    public void aTappedRowOpensItsEpisodeWherePlayPauseAndTheSeekBarDriveThePlayer() {
        Podcast37189_Episode episode = open(Podcast37189_Episode.class, clickedRow(openList().get(), 1)).get();
        assertEquals("Track 2", text(episode.getWindow().getDecorView(), R.id.title_text));
        // The track line reads position + 1 "of" the playlist size: row 1 of three tracks shows "2
        // of 3".
        assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(TRACK_2, player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode.getWindow().getDecorView(), R.id.status_text));
        // After 3.5 s of clock time the label reads 0:03, whole seconds in m:ss form.
        wait(3500);
        assertEquals("0:03", text(episode.getWindow().getDecorView(), R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode.getWindow().getDecorView(), R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        int paused = seekBar.getProgress();
        // A right D-pad key moves the seek bar forward. The new progress must equal both the
        // player's position and the cache's progress, so the seek bar uses the same unit as
        // getCurrentPosition.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run();
        int moved = seekBar.getProgress();
        assertTrue(moved > paused);
        assertEquals(moved, player.getCurrentPosition());
        assertEquals(moved, cache.getProgress(TRACK_2));
    }

    @Test
    public void inDownloadModePlayDownloadsThenPlaysFromTheCacheAndTheRestartedListStillHasTheDownload() {
        // The play mode is a default shared preference, committed synchronously before the screens
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ActivityController<Podcast37189> list = openList();
        ActivityController<Podcast37189_Episode> episode = open(Podcast37189_Episode.class,
                clickedRow(list.get(), 1));

        episode.get().findViewById(R.id.play).performClick();
        host.run();
        // getFilePath gives where the cache keeps the track. The file existing right after play
        // shows the download finished, and isLocalPlayback shows the player is using that file.
        File download = new File(cache.getFilePath(TRACK_2));
        assertTrue(download.exists());
        assertTrue(player.isPlaying());
        assertTrue(player.isLocalPlayback());
        assertEquals(TRACK_2, player.getCurrentItem().uri);
        assertEquals("Downloaded", text(episode.get().getWindow().getDecorView(), R.id.status_text));
        // The stop item of the episode's options menu leaves the player with no track.
        shadowOf(episode.get()).clickMenuItem(R.id.stop);
        host.run();
        assertFalse(player.hasTrack());

        // Both screens are destroyed and a new list is opened, so "Downloaded" on the row must
        // come from the cache's records, not from the old activity.
        episode.pause().stop().destroy();
        list.pause().stop().destroy();
        host.run();
        Podcast37189 restarted = openList().get();
        assertTrue(text(row(restarted, 1), R.id.status_text).startsWith("Downloaded"));
        assertTrue(cache.isCached(TRACK_2));

        choose(row(restarted, 1), "Delete download");
        // Deleting shows the downloaded_file_deleted toast and removes the file, and afterwards
        // the row's menu no longer offers Delete download.
        assertEquals(restarted.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(download.exists());
        assertFalse(longPress(row(restarted, 1)).contains("Delete download"));
    }

    @Test
    public void theOptionsMenuGoesToTheCurrentTrackAndSetsTheRepeatMode() {
        Podcast37189 list = openList().get();
        // Streaming row 2 makes it the current track, so goto_current_track then starts the
        // episode screen with index 2.
        choose(row(list, 2), "Stream");

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37189_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
        // An episode screen opened on row 0 switches its displayed track to Track 3 when asked for
        // the current track.
        Podcast37189_Episode episode = open(Podcast37189_Episode.class, clickedRow(list, 0)).get();
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Track 3", text(episode.getWindow().getDecorView(), R.id.title_text));

        // The repeat choice is stored as REPEAT_MODE in the preferences file named
        // net.pririvio.quranmp3.SoundBoardActivity.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("net.pririvio.quranmp3.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // Host.MEDIA_DURATION_MS is enough for Track 3, the last one, to end; with ALL_TRACKS the
        // player goes back to index 0 and keeps playing.
        wait(Host.MEDIA_DURATION_MS);
        assertTrue(player.isPlaying());
        assertEquals(0, player.currentTrackIndex);
    }

    @Test
    public void aDownloadThatFailsShowsItsErrorMessageAndPlaysNothing() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast37189_Episode episode = open(Podcast37189_Episode.class, clickedRow(openList().get(), 1)).get();
        // The server is stopped only after both screens are open, so the only thing that fails is
        // the download.
        server.stop();

        episode.findViewById(R.id.play).performClick();
        host.run();
        // The connection error reaches the status line as "Error: " followed by its message, and
        // nothing is played or cached.
        assertEquals("Error: Connection refused", text(episode.getWindow().getDecorView(), R.id.status_text));
        assertFalse(player.hasTrack());
        assertFalse(cache.isCached(TRACK_2));
    }
}
