package net.pririvio.quranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastListAdapterTest {

    /** A list screen as the podcast screens are one: it gives the rows its two listeners. */
    public static class ListScreen extends Activity implements TrackListCallbacks.ItemClickListener,
            TrackListCallbacks.ItemContextMenuListener {
        final List<String> events = new ArrayList<>();
        ContextMenu menu;
        RecyclerView recycler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            setContentView(recycler);
        }

        @Override
        public void onItemClick(int position) {
            events.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            this.menu = menu;
            menu.add(15, position, 0, "Play");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            events.add("action " + item.getGroupId() + " on " + item.getItemId());
            return true;
        }
    }

    @Test
    public void showsOneRowPerItemAndReportsTapsAndLongPresses() {
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(
                new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"AUDIO", "AUDIO", "AUDIO"}).build();
        playlist.setCurrentIndex(1);
        CacheController cache = new CacheController() {
            @Override
            public int getProgress(String uri) {
                return uri.endsWith("c.mp3") ? 65000 : 0;
            }

            @Override
            public CacheItem.Status getStatus(String uri) {
                return uri.endsWith("c.mp3") ? CacheItem.Status.DOWNLOADED : CacheItem.Status.NONE;
            }
        };
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        PodcastListAdapter adapter = new PodcastListAdapter(screen, screen, screen, playlist, null,
                R.layout.podcast_list_row_podcast37191);
        screen.recycler.setAdapter(adapter);
        adapter.setCacheController(cache);
        screen.recycler.measure(0, 0);
        screen.recycler.layout(0, 0, 480, 800);

        assertEquals(3, screen.recycler.getChildCount());
        TextView title = screen.recycler.getChildAt(1).findViewById(R.id.title_text);
        assertEquals("B", title.getText().toString());
        TextView status = screen.recycler.getChildAt(2).findViewById(R.id.status_text);
        assertEquals("Downloaded 1:05", status.getText().toString());

        screen.recycler.getChildAt(2).performClick();
        screen.recycler.getChildAt(1).performLongClick();
        screen.menu.performIdentifierAction(1, 0);
        assertEquals("[click 2, action 15 on 1]", screen.events.toString());
    }
}
