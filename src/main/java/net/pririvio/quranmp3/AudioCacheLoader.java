/*
 * Runs on the IntentService worker thread, one request at a time. It opens the file named by
 * EXTRA_FILENAME, fills a fresh map capped at the service's maximum size, and registers that map
 * under the same name. The answer is a local broadcast in the default category that copies all of
 * the request's extras, so a receiver can tell which load finished. A missing file and other read
 * failures get different answers, so a first run can be told apart from a file that failed to
 * read.
 */
package net.pririvio.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files and registers the map under the file's name with
 * {@link AudioCacheService#registerCache}. It answers with LOADED, FILE_NOT_FOUND or ERROR,
 * carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "net.pririvio.quranmp3.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.pririvio.quranmp3.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try (InputStream in = openFileInput(filename)) {
            // No delete listener is given: if the file holds more items than the maximum, the
            // oldest are dropped while reading and their files deleted, and no one is told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            map.read(in);
            // Registration happens only after read returns, so a map that failed part way through
            // with an IOException is never registered.
            AudioCacheService.registerCache(filename, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
