/*
 * Holds an ordered list of AudioItems with a current index and repeat and shuffle settings, plus
 * two nested helpers that create and persist it. PlaylistBuilder collects rows of file, title,
 * description and type. Its build() turns them into items, fetching and parsing an RSS feed for
 * each PODCAST row. PlaylistFileStore writes a playlist as one JSON object and reads it back in
 * two steps, open() then readPlaylist(). Both helpers expose volatile state so another thread can
 * watch or cancel the work, and both set the private items and currentIndex directly.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, the current track, and how it repeats and shuffles. A PlaylistBuilder
 * makes one from the four track arrays of a podcast, turning each podcast feed among them into
 * its episodes; a PlaylistFileStore saves it as JSON in the app's files and reads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the tracks are ordered. */
    public enum Order { MANUAL }

    /** Why the playlist moves on to another track. */
    public enum Advance { MANUAL }

    public String id;
    public String title;
    public String description;
    public String link;
    public String category;
    public String author;
    public String imageUrl;
    /** The assets folder of the asset tracks. */
    public String folder;
    public String type;
    public String extra;
    /** The episode activity that shows this playlist's tracks. */
    public String className;
    /** The id up to its first '/': the list screen's class name, a part of the episode activity's. */
    public String classNameFragment;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state, kept here by AudioService while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track. setCurrentIndex accepts any value, so getCurrentItem
     * returns null when the index is out of range.
     */
    private int currentIndex = -1;

    private Playlist(String id) {
        this.id = id;
        // Splitting with limit 2 cuts only at the first '/': "a.b.ListActivity/x/y" gives
        // "a.b.ListActivity", and an id without a '/' is kept whole.
        classNameFragment = id == null ? null : id.split("/", 2)[0];
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    /** True when the track arrays hold a podcast feed, which must be expanded into episodes. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // types and files are parallel arrays, and files must be at least as long as types. An
        // unknown type name makes valueOf throw IllegalArgumentException.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // A PODCAST row with an empty file is skipped, so that row alone does not make the
            // arrays expandable.
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Because of the -1 test, no index counts as current when there is no current track, not
        // even -1 itself.
        return index != -1 && index == currentIndex;
    }

    /** The last track has no next one unless the playlist repeats all its tracks. */
    public void moveToNext(Advance advance) {
        // From -1 on a non-empty list, the first step goes to 0. On a list of 3 at index 2, only
        // ALL_TRACKS wraps to 0. Otherwise, and on an empty list, the index stays where it is.
        if (isValidIndex(currentIndex + 1)) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    public void moveToPrevious() {
        // There is no wrap at the start: index 0 and -1 stay as they are.
        if (currentIndex > 0) {
            currentIndex--;
        }
    }

    /** The index of this very item, -1 when it is not in the playlist (callers then try its uri). */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, items without a uri are skipped, and a null argument finds
            // nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    // BUILDER
    // -------------------------------------------------------------------------

    /**
     * Builds a playlist from track rows (file, title, description, type). A row of type PODCAST
     * is a feed address: build() reads the feed and adds its episodes. build() runs on a worker
     * thread and can be cancelled from another one.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String link;
        public String category;
        public String author;
        public String imageUrl;
        public String folder;
        public String type;
        public String extra;
        public String detailActivityClassName;
        public Order order = Order.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Each row is {file, title, description, type}, kept in the order the tracks were added.
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * These flags are volatile so that the status getters and cancel() on other threads see
         * changes made by the thread running build(), and the reverse.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /**
         * Sets nothing: id and title stay null until they are assigned.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder loadResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The loop runs over files, so titles, descriptions and types must each be at least as
            // long.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The playlist, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            // The builder's settings are copied into the new playlist here, so changes to its
            // fields after this point do not reach the playlist.
            running = true;
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.type = type;
            playlist.extra = extra;
            playlist.className = detailActivityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                // Rows become items in order, and a feed row's episodes take that row's place in
                // the list. cancel() is checked before each row.
                for (int i = 0; i < tracks.size() && !cancelled; i++) {
                    String[] track = tracks.get(i);
                    // An unknown type name throws IllegalArgumentException, which propagates out
                    // of build().
                    AudioItem.Type trackType = AudioItem.Type.valueOf(track[3]);
                    if (trackType == AudioItem.Type.PODCAST) {
                        // For a feed row, the file is the feed url and the title becomes each
                        // episode's album. The row's description is not used.
                        readFeed(track[0], track[1], playlist.items);
                    } else {
                        AudioItem item = new AudioItem();
                        item.uri = track[0];
                        item.title = track[1];
                        item.description = track[2];
                        item.type = trackType;
                        playlist.items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // One unreadable feed discards the whole playlist, not just that feed's episodes.
                playlist = null;
            }
            running = false;
            done = true;
            // A cancelled build returns null even when every row was processed.
            return cancelled ? null : playlist;
        }

        /** Adds the feed's episodes: the items with an enclosure, with the podcast as album. */
        private void readFeed(String url, String album, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the XML itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !cancelled; event = parser.next()) {
                    // getName() is null for text and other non-tag events, so those events match
                    // none of the branches.
                    String tag = parser.getName();
                    // Each <item> starts a new item, and its fields come from the child tags
                    // below. At </item> it is kept only if an enclosure gave it a uri.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem();
                        item.album = album;
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            // The date is kept as raw text; nothing here parses it.
                            item.publishDate = parser.nextText();
                        } else if ("author".equals(tag)) {
                            // also itunes:author: the parser reads names without their prefix
                            item.artist = parser.nextText();
                        } else if ("duration".equals(tag)) {
                            // itunes:duration, in seconds, m:ss or h:mm:ss; any other form gives 0
                            try {
                                // Each colon-separated part multiplies the total so far by 60,
                                // starting from the item's current value. From 0, "1:02:03" gives
                                // (1*60+2)*60+3 = 3723 and "45" gives 45. An empty or non-numeric
                                // part resets the total to 0.
                                for (String part : parser.nextText().trim().split(":")) {
                                    item.durationSeconds = item.durationSeconds * 60
                                            + Integer.parseInt(part);
                                }
                            } catch (NumberFormatException e) {
                                item.durationSeconds = 0;
                            }
                        } else if ("enclosure".equals(tag)) {
                            // Each enclosure overwrites uri, so the last one decides. An enclosure
                            // without a url attribute sets uri to null, which drops the item at
                            // </item>.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isPending() {
            // True only before build() starts. After build() ends, done stays true, so this never
            // becomes true again.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Checked by build() before each row and by the feed parser before each event. A
            // network read already in progress is not interrupted.
            cancelled = true;
        }
    }

    // FILE STORE
    // -------------------------------------------------------------------------

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and reads it back:
     * open() reads the file and its timestamp, readPlaylist() makes the playlist. Setting state
     * to CANCELLED from another thread stops a read.
     */
    public static class PlaylistFileStore {

        public enum LoaderState { READY, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * open() and save() move this from READING or WRITING to DONE, or to FAILED when they
         * throw. A CANCELLED state is left as it is.
         */
        public volatile LoaderState state = LoaderState.READY;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set only by the playlist constructor. save() dereferences it, so it throws
         * NullPointerException without one.
         */
        private Playlist playlist;
        /**
         * Set by a successful open() and read by readPlaylist(), which throws NullPointerException
         * if open() never succeeded.
         */
        private JSONObject json;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                // state is checked again before each read of up to 8192 chars, so a cancel takes
                // effect between reads.
                for (int n; state == LoaderState.READING && (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
                // A cancelled read skips parsing, leaves json and timestamp unchanged, and open()
                // returns normally.
                if (state == LoaderState.READING) {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp throws JSONException, which becomes an
                    // IOException and leaves state FAILED through the finally block.
                    timestamp = json.getLong("timestamp");
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception thrown while still READING, whether from opening, reading or
                // parsing, ends in FAILED. DONE and CANCELLED are kept.
                if (state == LoaderState.READING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist of the file that open() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // optString with a null fallback turns a missing key back into null. save() drops
                // null fields, because org.json's put removes the key when the value is null.
                Playlist playlist = new Playlist(json.optString("id", null));
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.link = json.optString("link", null);
                playlist.category = json.optString("category", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.folder = json.optString("folder", null);
                playlist.type = json.optString("type", null);
                playlist.extra = json.optString("extra", null);
                playlist.className = json.optString("className", null);
                // These keys are required: a missing one throws JSONException, which is rewrapped
                // as IOException. An unknown enum name throws IllegalArgumentException, which is
                // not caught here.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The saved index is restored as it is, without being checked against the number
                // of items.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = track.optString("uri", null);
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.publishDate = track.optString("publishDate", null);
                    // optInt gives 0 when the key is missing.
                    item.durationSeconds = track.optInt("durationSeconds");
                    // Every track needs a type; a missing one has no fallback.
                    item.type = AudioItem.Type.valueOf(track.getString("type"));
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist to the file, with the time now as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                JSONObject json = new JSONObject();
                // The save time, which open() reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                json.put("type", playlist.type);
                json.put("extra", playlist.extra);
                json.put("className", playlist.className);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // playbackState is not written, so a playlist read back from the file starts in
                // the default Stopped state.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("publishDate", item.publishDate);
                    track.put("durationSeconds", item.durationSeconds);
                    // Every item must have a type, because name() on a null type throws
                    // NullPointerException, which is not caught here.
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                writer.write(json.toString());
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.WRITING) {
                    state = LoaderState.FAILED;
                }
            }
        }
    }
}
