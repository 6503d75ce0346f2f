/*
 * Copies one audio track into the public folder that matches the requested sound type, registers
 * it in the MediaStore and makes it the default ringtone, notification or alarm sound, all on the
 * IntentService worker thread. onHandleIntent reads the extras and calls setSound, then turns
 * success or an IOException into a local broadcast and a toast posted to the main looper. setSound
 * picks the folder, builds the MediaStore row and opens the asset or URL stream. On Android Q and
 * later it writes through the MediaStore uri, and before that to a plain file; insert and copy
 * serve both paths.
 */
package com.mivorio.dev396765.app378077;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM) is an asset under assets/AUDIO_FOLDER/ or a remote
 * file; it is copied to the public Ringtones, Notifications or Alarms folder, entered into the
 * MediaStore and made the default sound. The result is a local broadcast, RINGTONE_SET or ERROR,
 * and a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action is namespaced with this prefix, so senders and receivers
     * must use the same full strings.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app378077.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE. Any value other than notification or alarm
        // is treated as a ringtone for the folder and the label, yet only TYPE_RINGTONE itself
        // sets IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            setSound(item, folder, type);
            set = true;
        } catch (IOException e) {
            set = false;
        }
        // Listeners tell success from failure by the action alone; the intent carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
        int label = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        // The sound label is inserted into the chosen message: for TYPE_ALARM on success,
        // sound_set is formatted with alarm_sound.
        final String text = getString(set ? R.string.sound_set : R.string.unable_to_set_sound, getString(label));
        // A toast needs a thread with a looper, and onHandleIntent runs on the worker thread, so
        // the toast is posted to the main looper. It uses the application context because the
        // service may already be destroyed when the toast runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the item's uri, so "sounds/bell.mp3" gives
        // "bell.mp3"; a uri without '/' is used whole, because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three standard types exactly one of these flags is true; IS_MUSIC is cleared so
        // the track is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // Assets are opened as folder + "/" + uri, so an asset item's uri is relative to that
        // folder; other items are read from the uri as a URL. The stream is opened before either
        // branch so the finally block closes it on every path.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore creates the file, which is written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH takes the bare public directory name, such as "Ringtones", so the
                // file lands in that top-level folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = insert(values);
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy deletes the half-created row so no empty entry stays in the
                    // MediaStore, then rethrows so onHandleIntent reports failure.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                // Before Q the file is written straight into the public folder and the row is
                // inserted afterwards, with DATA pointing at it. mkdirs covers a folder that does
                // not exist yet.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(values);
            }
        } finally {
            in.close();
        }
        // Reached only when both the copy and the insert succeeded, since any IOException leaves
        // setSound before this point.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private Uri insert(ContentValues values) throws IOException {
        // ContentResolver.insert can return null; turning that into an IOException sends both
        // storage paths into onHandleIntent's failure branch.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1. out is closed in finally even when a
            // read or write fails, while the caller closes in.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
