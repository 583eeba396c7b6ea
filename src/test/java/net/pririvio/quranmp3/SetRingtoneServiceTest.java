package net.pririvio.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the device's media store: it takes the new sound and names its type. */
    public static class MediaStoreStandIn extends ContentProvider {
        ContentValues inserted;
        Uri insertedUri;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            insertedUri = ContentUris.withAppendedId(uri, 7);
            return insertedUri;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aLocalFileBecomesTheRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        List<Intent> broadcasts = new ArrayList<>();
        host.record(new IntentFilter("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_SET"), broadcasts);
        File audio = new File(app.getFilesDir(), "bell.mp3");
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        AudioItem item = new AudioItem();
        item.uri = audio.getPath();
        item.title = "Bell";

        // What the list screens send once the permissions are granted.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("net.pririvio.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.pririvio.quranmp3.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("net.pririvio.quranmp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        host.run();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), mediaStore.inserted.getAsString("_data"));
        assertEquals(true, mediaStore.inserted.getAsBoolean("is_ringtone"));
        assertEquals(mediaStore.insertedUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, broadcasts.size());
    }
}
