/*
 * Runs on the IntentService worker thread, one intent at a time. The caller passes the item, its
 * asset folder and a RingtoneManager type as extras, and listens through LocalBroadcastManager for
 * the result. Only an IOException turns the result into ERROR; other exceptions leave
 * onHandleIntent and send no broadcast.
 */
package net.pririvio.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an item's audio as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or its local or cached file) to the shared folder for that sound, adds it to
 * the media store and makes it the default. Then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "net.pririvio.quranmp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.pririvio.quranmp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.pririvio.quranmp3.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "net.pririvio.quranmp3.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "net.pririvio.quranmp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone. Any type other than notification or alarm is
        // also written to the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_RINGTONE_SET;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // The mkdirs result is ignored. If the folder cannot be made, opening the output file
            // throws an IOException and ERROR is broadcast.
            dir.mkdirs();
            // The copy is named after the last path segment of the item's uri, so setting the same
            // item again overwrites the earlier copy.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // try-with-resources closes both streams before the media store insert, so the file is
            // complete when it is registered.
            try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. The loop also stops on 0, which a
                // blocking read into a non-empty buffer does not return.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The content uri is chosen from the file's path, and the uri of the new row becomes
            // the default sound for the type.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items are read from the app's assets under the folder extra, so that extra
            // must be set for them.
            return getAssets().open(folder + "/" + item.uri);
        }
        // The download cache is tried before the item's own path, so a cached remote episode is
        // copied from its local file. A null cache goes straight to the uri's path.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // Otherwise the uri is taken as a local file, and its path part is opened.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
