package com.mivorio.dev894708.app1053564;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset under the
 * playlist's folder, a local file, or a remote file fetched first) is copied to the shared folder
 * for that kind of sound, added to the media store as that kind, and set as the default. Answers
 * with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev894708.app1053564.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = item.title;
        }
        File fetched = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                // As the screens open it: under the playlist's folder when one is set.
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (item.uri.matches("(?i)https?:.*")) {
                fetched = new File(getCacheDir(), name);
                HttpFileFetcher.download(item.uri, fetched, "audio/*", Collections.singletonList("text/html"), null);
                in = new FileInputStream(fetched);
            } else {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }
            Uri sound;
            try (InputStream track = in) {
                sound = addToMediaStore(item.title, name, track, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            // Unreadable, unreachable, or refused by the media store.
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
            broadcastManager.sendBroadcast(error);
        } finally {
            if (fetched != null) {
                fetched.delete();
            }
        }
    }

    /**
     * Writes the track into the shared folder for its type, through a media store row marked as
     * that type, and returns the row.
     */
    private Uri addToMediaStore(String title, String name, InputStream in, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file, under a name of its own when this one is taken.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            sound = resolver.insert(table, values);
            if (sound != null) {
                copy(in, resolver.openOutputStream(sound));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // A track set before is in the store already: its old row goes.
            try (Cursor old = resolver.query(table, new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
                while (old != null && old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                }
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            sound = resolver.insert(table, values);
        }
        if (sound == null) {
            throw new IOException("The media store did not take " + name);
        }
        return sound;
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        try (OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
