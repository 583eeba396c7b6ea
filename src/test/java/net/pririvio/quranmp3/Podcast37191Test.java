/*
 * Runs Podcast37191's list and episode screens with the real playlist manager, an AudioService and
 * an AudioCacheService bound through Host, and a PodcastServer supplying the feed and the episode
 * files. On its first start the list expands the feed into rows and saves them; on later starts it
 * loads the saved file. Tests act through row taps, long-press context menus, the options menu,
 * the episode's buttons and its seek bar, then check the player, the cache and the views. elapse
 * moves the main looper's clock, and host.run() after each action lets the services' work finish
 * before the assertions. watch records every status text, including ones that are replaced between
 * assertions.
 */
package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast37191's list and episode screens, used as a user uses them, with the real playlist
 * manager, player and download cache, and the podcast server stand-in serving the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37191Test {

    /**
     * Episode 1 is row 2, because the feed lists Episode 3 first; the download tests open row 2
     * and look up the cache under this address.
     */
    private static final String EPISODE_1 = "http://localhost:8089/Podcast37191/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private PodcastServer server;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A device whose storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new PodcastServer();
        // A new process: no cache maps are open yet.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Both service instances are kept so their state can be checked directly; only the cache
        // is bound with its start action.
        cache = host.bindable(AudioCacheService.class, "net.pririvio.quranmp3.AudioCache.action.START");
        player = host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Podcast37191 openList() {
        Podcast37191 list = Robolectric.buildActivity(Podcast37191.class).setup().get();
        host.run();
        return list;
    }

    private static View row(Podcast37191 list, int position) {
        // Uses the screen's recyclerView field directly instead of finding it by id.
        RecyclerView recycler = list.recyclerView;
        // Measure and layout create the adapter's rows as children; the 480x800 frame holds every
        // row used, up to four after a refresh.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(position);
    }

    private static List<String> titles(Podcast37191 list) {
        List<String> titles = new ArrayList<>();
        // Counts adapter items, not children, so a row that was not laid out fails in row() with
        // an exception instead of being silently left out.
        for (int i = 0; i < list.recyclerView.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and lists the labels of its context menu, which stays open. */
    private static List<String> menu(Podcast37191 list, int position) {
        row(list, position).performLongClick();
        // The latest dialog is the context menu the long-press has just opened.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        return labels;
    }

    /** Picks an item of a row's context menu. */
    private void choose(Podcast37191 list, int position, int label) {
        List<String> labels = menu(list, position);
        // Labels are matched against the string resource's text, and the whole menu becomes the
        // failure message if the item is not there.
        int index = labels.indexOf(app.getString(label));
        assertTrue(labels.toString(), index >= 0);
        // Unlike pick, choose does not call host, so the caller decides when the chosen command is
        // carried out, as the cancel test does with host.start().
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    private void pick(Podcast37191 list, int position, int label) {
        choose(list, position, label);
        host.run();
    }

    private Podcast37191_Episode openEpisode(Podcast37191 list, int position) {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37191_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast37191_Episode episode = Robolectric.buildActivity(Podcast37191_Episode.class, intent).setup().get();
        host.run();
        return episode;
    }

    /** Records what the text view shows from now on. */
    private static List<String> watch(View view) {
        // afterTextChanged fires once for each finished change, so the list keeps every text the
        // view showed, in order, even ones already replaced by assertion time.
        final List<String> texts = new ArrayList<>();
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private void elapse(int ms) {
        // idleFor moves the main looper's clock, which fires delayed work such as progress ticks
        // and the paused-time blink; host.run() then handles any service calls this caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private static void setPlayMode(String mode) {
        // commit writes synchronously, so the mode is set before the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    @Test
    public void listShowsTheFeedExpandedUnderTheSpinnerSavesItAndLoadsItNextTime() {
        // The list is built and the looper idled, but host.run() waits until a listener is on the
        // refresh item, so both the spinner's show and its hide during the first expand are
        // recorded.
        ActivityController<Podcast37191> first = Robolectric.buildActivity(Podcast37191.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> spinner = new ArrayList<>();
        Toolbar toolbar = first.get().findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.refresh).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // add always returns true, which lets the expand and the collapse go ahead.
                return spinner.add("shown");
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return spinner.add("hidden");
            }
        });
        host.run();

        // After the first start the rows follow the feed's order, the playlist file has been
        // saved, and the feed has been fetched exactly once.
        assertEquals("[Episode 3, Episode 2, Episode 1]", titles(first.get()).toString());
        assertEquals("[shown, hidden]", spinner.toString());
        assertTrue(new File(app.getFilesDir(), "Podcast37191_playlist.json").exists());
        assertEquals(1, server.feedRequests());

        // Refresh reads the feed again under the spinner.
        shadowOf(first.get()).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh is pending and collapses
        // once host.run() finishes it.
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(2, server.feedRequests());
        assertEquals("[Episode 3, Episode 2, Episode 1]", titles(first.get()).toString());

        // The new list shows the same rows without a third feed request, so it loaded the saved
        // file instead of expanding the feed again.
        first.pause().stop().destroy();
        host.run();
        assertEquals("[Episode 3, Episode 2, Episode 1]", titles(openList()).toString());
        assertEquals(2, server.feedRequests());
    }

    @Test
    public void aRowsMenuStreamsPausesRewindsAndStopsItsEpisode() {
        Podcast37191 list = openList();
        pick(list, 1, R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());
        assertEquals("Episode 2", player.getCurrentItem().title);

        elapse(3000);
        // While the row is playing, its menu also offers Pause, Stop and Rewind.
        assertTrue(menu(list, 1).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        pick(list, 1, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        // The 3000 ms of clock time moved the player's position at least that far before the
        // pause.
        assertTrue(player.getCurrentPosition() >= 3000);

        pick(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getCurrentPosition());
        // Rewind also sets the progress the cache keeps for episode 2 back to 0.
        assertEquals(0, cache.getProgress("http://localhost:8089/Podcast37191/episode2.mp3"));

        pick(list, 1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        // A row that is not the player's offers no pause or stop.
        assertEquals("[Stream]", menu(list, 0).toString());
    }

    @Test
    public void streamOnAPausedRowGoesOnWhereItPaused() {
        Podcast37191 list = openList();
        pick(list, 1, R.string.audio_context_menu_stream);
        elapse(4000);
        pick(list, 1, R.string.audio_context_menu_pause);
        int paused = player.getCurrentPosition();

        // Stream on the paused row resumes at or after the paused position instead of starting
        // again from 0.
        pick(list, 1, R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= paused);
    }

    @Test
    public void aRefreshThatPutsANewEpisodeFirstKeepsThePlayingOneCurrent() throws Exception {
        Podcast37191 list = openList();
        pick(list, 1, R.string.audio_context_menu_stream);
        // A new item is inserted before the first one in the served feed, so after the refresh
        // Episode 4 is row 0 and every other episode moves down one row.
        server.serve("/Podcast37191/feed.xml", PodcastServer.file("/Podcast37191/feed.xml").replaceFirst("<item>",
                "<item><title>Episode 4</title><enclosure url=\"http://localhost:8089/Podcast37191/episode4.mp3\"/></item><item>"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals("[Episode 4, Episode 3, Episode 2, Episode 1]", titles(list).toString());

        // The playing Episode 2 is now row 2 and still offers Pause and Stop, so the player's
        // current entry followed the item rather than its old index.
        assertTrue(menu(list, 2).containsAll(Arrays.asList("Pause", "Stop")));
        // Starting the player with its own next action moves it to Episode 1, the item after
        // Episode 2 in the refreshed order.
        app.startService(new Intent(player.getNextAction(), null, app, AudioService.class));
        host.run();
        assertEquals("Episode 1", player.getCurrentItem().title);
    }

    @Test
    public void optionsGoToTheCurrentTrackAndSetRepeatOnThePlayer() {
        Podcast37191 list = openList();
        // With nothing playing, goto_current_track only shows the no_current_track toast and
        // starts no screen.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_current_track)));
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("net.pririvio.quranmp3.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        pick(list, 2, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        // At the end of the last episode the player goes on from the first.
        elapse(Host.MEDIA_DURATION_MS + 1000);
        // MEDIA_DURATION_MS plus one second gives Episode 3 time to finish and the next track to
        // start.
        assertTrue(player.isPlaying());
        assertEquals("Episode 3", player.getCurrentItem().title);

        // The repeat indicator goes on from the mode set: after all tracks, off.
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        list.onClick(indicator);
        assertEquals("OFF", app.getSharedPreferences("net.pririvio.quranmp3.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void anEpisodeScreenStoppedBeforeThePlayerConnectsLetsItsBindGo() {
        Podcast37191 list = openList();
        row(list, 1).performClick();
        // The number of bound connections is taken before the episode screen opens. The screen is
        // then paused and stopped while its bind to the player has never connected, and the count
        // must be back to this number afterwards.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // The player's bind never connects.
        shadowOf(app).declareActionUnbindable("net.pririvio.quranmp3.audio.action.START");
        Robolectric.buildActivity(Podcast37191_Episode.class, shadowOf(list).getNextStartedActivity())
                .setup().pause().stop();
        host.run();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksAndShowsThePlayersState() {
        Podcast37191_Episode episode = openEpisode(openList(), 1);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        TextView status = episode.findViewById(R.id.status_text);
        TextView time = episode.findViewById(R.id.time_current);

        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(1, player.currentTrackIndex);
        assertEquals("Playing", status.getText().toString());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called with fromUser set to true, as a drag would call it, seeking to
        // 30000 ms; the cache then keeps that progress for episode 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertTrue(player.getCurrentPosition() >= 30000);
        assertEquals(30000, cache.getProgress("http://localhost:8089/Podcast37191/episode2.mp3"));

        // The time stays while playing and blinks while paused.
        elapse(1200);
        assertEquals(View.VISIBLE, time.getVisibility());
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals("Paused", status.getText().toString());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        List<Integer> shown = new ArrayList<>();
        // Visibility is sampled four times, 500 ms apart, and both states must appear, so the time
        // blinks within those two seconds.
        for (int i = 0; i < 4; i++) {
            elapse(500);
            shown.add(time.getVisibility());
        }
        assertTrue(shown.contains(View.INVISIBLE) && shown.contains(View.VISIBLE));

        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(player.isPlaying());
        // Playing again makes the time visible at once, whatever state the blink had left it in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void inDownloadModePlayDownloadsWithProgressThenPlaysTheFileKeptWhenTheListComesBackTillTheRowMenuDeletesIt() {
        setPlayMode("DOWNLOAD");
        ActivityController<Podcast37191> screen = Robolectric.buildActivity(Podcast37191.class).setup();
        host.run();
        Podcast37191 list = screen.get();
        Podcast37191_Episode episode = openEpisode(list, 2);
        // Attached before play, so every status from the start of the download onward is recorded.
        List<String> status = watch(episode.findViewById(R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        host.run();
        // The progress text shows bytes done of total bytes, and the finished "2.2 kB of 2.2 kB"
        // must be among the recorded statuses.
        assertTrue(status.toString(), status.contains("Downloading 2.2 kB of 2.2 kB"));
        assertTrue(cache.isCached(EPISODE_1));
        assertTrue(player.isPlaying());
        assertTrue(player.isLocalPlayback());
        // The player's state shows as the cache's: the file is downloaded.
        assertEquals("Downloaded", status.get(status.size() - 1));

        pick(list, 2, R.string.audio_context_menu_stop);
        // Away from the list and back: its cache check finds the file still there.
        screen.pause().stop();
        host.run();
        screen.restart().start().resume();
        host.run();
        assertTrue(cache.isCached(EPISODE_1));
        File file = new File(cache.getFilePath(EPISODE_1));
        assertTrue(file.exists());
        // Delete download removes both the file and the cache entry and shows the
        // downloaded_file_deleted toast.
        pick(list, 2, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE_1));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.downloaded_file_deleted)));
    }

    @Test
    public void aRowsMenuCancelsTheEpisodesDownload() throws Exception {
        setPlayMode("DOWNLOAD");
        final Podcast37191 list = openList();
        final Podcast37191_Episode episode = openEpisode(list, 2);
        // The play click and a host.start() run inside holdNextRequest, and one more host.start()
        // follows, which leaves the download DOWNLOADING while the server holds the file request.
        server.holdNextRequest(new Runnable() {
            @Override
            public void run() {
                episode.findViewById(R.id.play).performClick();
                host.start();
            }
        });
        host.start();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(EPISODE_1));

        // choose is used, not pick, so the cancel is started with host.start() before the server
        // is released; host.run() then lets the cancelled download finish.
        choose(list, 2, R.string.audio_context_menu_cancel_download);
        host.start();
        server.release();
        host.run();
        // A cancelled download ends as CANCELLED and not cached, with the player stopped, the
        // status showing Cancelled and the row's menu no longer offering to cancel.
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(EPISODE_1));
        assertFalse(cache.isCached(EPISODE_1));
        assertTrue(player.isStopped());
        assertEquals("Cancelled", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        assertFalse(menu(list, 2).contains(app.getString(R.string.audio_context_menu_cancel_download)));
    }
}
