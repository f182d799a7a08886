/*
 * Works on one intent at a time on IntentService's worker thread. It reads the track, asset folder
 * and sound type from the extras and opens the track from the app's assets or from its URL. It
 * then inserts a media store entry flagged for that type, copies the bytes into it, and makes it
 * the default sound. An IOException or RuntimeException at any step becomes an ERROR broadcast
 * carrying its message; success sends RINGTONE_SET. Both answers go through LocalBroadcastManager,
 * so only receivers in this process get them.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the media store, in
 * the folder of that kind of sound, and makes it the default sound of its kind through
 * RingtoneManager. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and answer action is this prefix plus a short name.
     */
    private static final String PREFIX = "com.mivorio.dev710560.app877001.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Any type other than alarm or notification is treated as a ringtone, both for the
            // folder here and for the media flag below.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The stored file name is the URI's last segment; for example "sounds/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // For assets, a folder "audio" and a URI "bell.mp3" open "audio/bell.mp3"; a null or
            // empty folder opens the URI as it is.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_RINGTONE, true);
            Uri sound;
            OutputStream out;
            // If the media store entry or the output cannot be opened, this closes the already
            // open input before rethrowing to the outer catch.
            try {
                // Since Android 10 the media store takes the file itself; before, it names a file on storage.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(sound);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // Creates the public folder when it is missing, so the FileOutputStream can
                    // create the file.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    out = new FileOutputStream(file);
                }
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e;
            }
            // The finally closes both streams even when the copy fails part way.
            try {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The default changes only after the whole copy has been written and closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // string.
            answer = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
