/*
 * Runs SetRingtoneService directly on one AudioItem per call and checks its outcome from outside:
 * the local broadcasts it sends, the default sound RingtoneManager reports for the type, and the
 * media row behind that default. set() sends the item, the asset folder and the type as prefixed
 * extras and collects the broadcast actions; assertSet then checks that exactly RINGTONE_SET came
 * back and that the row lives in the type's public folder, has the type's flag and holds the
 * expected bytes. An asset and a fetched stream both succeed, while a missing asset and a 404
 * stream yield ERROR with nothing inserted.
 */
package com.peltano.cantodelambu.peroxo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every extra name and broadcast action the service uses begins with this prefix.
     */
    private static final String PREFIX = "com.peltano.cantodelambu.peroxo.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on one item and returns the actions it broadcast. */
    private List<String> set(AudioItem item, int type)
    {
        // Each call registers a new receiver that captures its own list, so receivers left from
        // earlier calls never add to this one.
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);
        // AUDIO_FOLDER is "audio", the asset folder under src/main/assets that the tracks come
        // from.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the intent on the test thread, so the service has finished its work
        // when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so the looper is idled before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    /**
     * Sets the item, then checks that the default of the type is a copy of the bytes in the type's
     * public folder.
     */
    private void assertSet(AudioItem item, int type, String directory, String flag, byte[] bytes)
            throws Exception
    {
        // Exactly one broadcast, and it is RINGTONE_SET rather than ERROR.
        assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), set(item, type));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The DATA column gives the stored file's path; the flag column marks the row as the given
        // type of sound.
        String[] columns = { MediaStore.MediaColumns.DATA, flag };
        try(Cursor row = app.getContentResolver().query(sound, columns, null, null, null);
            InputStream in = app.getContentResolver().openInputStream(sound))
        {
            assertTrue(row.moveToFirst());
            // For TYPE_RINGTONE, for example, the file must sit directly in the Ringtones folder
            // of external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory),
                         new File(row.getString(0)).getParentFile());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void assetBecomesEachTypeOfSound()
            throws Exception
    {
        // The asset is read once from the source tree and expected for all three types.
        byte[] bytes = Files.readAllBytes(new File("src/main/assets/audio/peroxo.wav").toPath());
        AudioItem item = new AudioItem("peroxo.wav", "Peroxo", "", AudioItem.Source.ASSET);

        assertSet(item, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                  MediaStore.Audio.Media.IS_RINGTONE, bytes);
        assertSet(item, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                  MediaStore.Audio.Media.IS_NOTIFICATION, bytes);
        assertSet(item, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                  MediaStore.Audio.Media.IS_ALARM, bytes);
    }

    @Test
    public void streamIsFetchedAndSet()
            throws Exception
    {
        // These bytes are not a real WAV, so the check shows that the service copies the fetched
        // bytes unchanged.
        byte[] bytes = "RIFF fetched sound".getBytes("UTF-8");
        try(TestServer server = new TestServer().serve("/tone.wav", 200, "audio/wav", bytes, 0))
        {
            AudioItem item = new AudioItem(server.url("/tone.wav"), "Tone", "", AudioItem.Source.STREAM);

            assertSet(item, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                      MediaStore.Audio.Media.IS_ALARM, bytes);
        }
    }

    @Test
    public void missingSoundSetsNothing()
            throws Exception
    {
        try(TestServer server = new TestServer())
        {
            // The server has no routes, so this URL answers 404; the asset name does not exist in
            // the audio folder.
            AudioItem stream = new AudioItem(server.url("/gone.wav"), "Gone", "", AudioItem.Source.STREAM);
            AudioItem asset = new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET);

            assertEquals(Collections.singletonList(PREFIX + "ERROR"), set(stream, RingtoneManager.TYPE_RINGTONE));
            assertEquals(Collections.singletonList(PREFIX + "ERROR"), set(asset, RingtoneManager.TYPE_RINGTONE));
            assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
            // With both failing, the ringtone default stays unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
    }
}
