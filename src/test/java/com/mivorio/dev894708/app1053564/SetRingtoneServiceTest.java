/*
 * Starts SetRingtoneService for an asset track, for a track served over local HTTP, and for an
 * asset that does not exist, then checks the reply it broadcasts locally. On success it also
 * checks the default sound RingtoneManager then returns. That sound must be a MediaStore row
 * flagged for that type only, placed in the type's standard folder and holding the track's bytes.
 * listen registers the receiver before each test, and setSound sends one request and returns the
 * first reply.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's actions and extras, for both requests and replies.
     */
    private static final String PREFIX = "com.mivorio.dev894708.app1053564.SetRingtoneService.";
    /**
     * Content of every test track. assertDefault compares the stored sound with it byte for byte.
     */
    private static final byte[] TONE = {'O', 'g', 'g', 'S', 0, 2, 4, 8};

    private Application app;
    /**
     * Broadcasts received, in arrival order.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // Listens for the error action as well as success, so a failed request still ends the wait
        // in setSound.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do, and waits for its answer. */
    private Intent setSound(AudioItem item, String folder, int type) throws Exception {
        // Clearing first makes replies.get(0) the answer to this request, not to an earlier one in
        // the same test.
        replies.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // resolveService finds the service only through the manifest, so a missing declaration
        // fails here instead of during the wait.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));
        // Creates the service and hands the intent to onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The reply may arrive after startCommand returns, so this waits until at least one
        // broadcast is in.
        TrackInfoTasksTest.await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /**
     * The default sound of the type: a media store row in the type's shared folder, marked as that
     * type only, holding the track.
     */
    private Uri assertDefault(int type, String flag, String folder) throws Exception {
        // The sound the system now holds as the default for the type. It must exist before its row
        // is read.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The first three columns are the type flags. Only the column named by flag must be 1.
            // For TYPE_ALARM that means IS_RINGTONE 0, IS_NOTIFICATION 0 and IS_ALARM 1.
            for (int i = 0; i < 3; i++) {
                assertEquals(columns[i], columns[i].equals(flag) ? 1 : 0, row.getInt(i));
            }
            // A trailing slash is stripped from the relative path, so a value such as "Alarms/"
            // matches the directory constant.
            assertEquals(folder, row.getString(3).replaceAll("/$", ""));
        }
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // The buffer is one byte longer than TONE, so a single read that could have returned
            // more must return exactly TONE.length bytes.
            byte[] read = new byte[TONE.length + 1];
            assertEquals(TONE.length, in.read(read));
            assertArrayEquals(TONE, Arrays.copyOf(read, TONE.length));
        }
        return sound;
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        // The asset lives under Audio1, and setSound below passes that same folder with the bare
        // file name.
        TrackInfoTasksTest.addAsset("Audio1/tone.ogg", TONE);
        AudioItem item = new AudioItem("tone.ogg", "Tone", "", AudioItem.ItemType.ASSET);

        assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "Audio1", RingtoneManager.TYPE_RINGTONE).getAction());
        assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "Audio1", RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "Audio1", RingtoneManager.TYPE_ALARM).getAction());

        // Three distinct URIs show that each type got its own row rather than one shared row.
        Set<Uri> rows = new HashSet<>();
        rows.add(assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES));
        rows.add(assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS));
        rows.add(assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS));
        assertEquals(3, rows.size());
    }

    @Test
    public void remoteTrackIsFetchedFirst() throws Exception {
        // Serves TONE as audio/ogg at this path. The finally block stops the server even when the
        // assertion fails.
        HttpServer server = TrackInfoTasksTest.serve("/files/remote.ogg", "audio/ogg", TONE);
        try {
            AudioItem item = new AudioItem(TrackInfoTasksTest.base(server) + "/files/remote.ogg", "Remote", "",
                    AudioItem.ItemType.REMOTE);
            // The remote item carries a full URL, so the folder is empty.
            assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "", RingtoneManager.TYPE_NOTIFICATION).getAction());
        } finally {
            server.stop(0);
        }
        // The server is already stopped here, so reading TONE back shows that the service stored
        // the fetched bytes itself.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void trackThatCantBeReadGivesError() throws Exception {
        // No asset was added under this name, so the track cannot be read.
        AudioItem item = new AudioItem("missing.ogg", "Missing", "", AudioItem.ItemType.ASSET);
        Intent reply = setSound(item, "Audio1", RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", reply.getAction());
        // The error text is unable_to_set_sound formatted with the item's title, "Missing".
        assertEquals(app.getString(R.string.unable_to_set_sound, "Missing"), reply.getStringExtra(PREFIX + "ERROR_MESSAGE"));
        // A failed request leaves no alarm default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
