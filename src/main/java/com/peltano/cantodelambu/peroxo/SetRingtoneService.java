/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from the intent extras, then hands them to setAsSound.
 * setAsSound picks the public folder and MediaStore flag for the type, inserts a MediaStore row,
 * streams the sound into it and makes it the default. An IOException or RuntimeException from any
 * of those steps turns the result into ERROR, and each request sends exactly one local broadcast.
 */
package com.peltano.cantodelambu.peroxo;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds a copy of its sound to the
 * MediaStore, in the public folder of that type, and sets the copy in the settings.
 * Broadcasts RINGTONE_SET when done, or ERROR when a step fails.
 */
public class SetRingtoneService
        extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.peltano.cantodelambu.peroxo.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.peltano.cantodelambu.peroxo.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and any value other than notification or
        // alarm also takes the ringtone branch below.
        int type = intent.getIntExtra("com.peltano.cantodelambu.peroxo.SetRingtoneService.RINGTONE_TYPE",
                                      RingtoneManager.TYPE_RINGTONE);

        String action = "com.peltano.cantodelambu.peroxo.SetRingtoneService.RINGTONE_SET";

        try
        {
            setAsSound(item, folder, type);
        }
        catch(IOException | RuntimeException e)
        {
            // A missing asset, a failed fetch, a full disk or a refused setting all end here.
            action = "com.peltano.cantodelambu.peroxo.SetRingtoneService.ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setAsSound(AudioItem item, String folder, int type)
            throws IOException
    {
        String directory;
        String flag;

        // Example: TYPE_ALARM gives the Alarms folder and the IS_ALARM flag, so the new row is
        // listed among alarm sounds.
        switch(type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            }

            default:
            {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            }
        }

        // The copy keeps the asset's or the URL's file name, so its extension tells its format.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The flag marks the row as usable for that sound type in the MediaStore.
        values.put(flag, true);

        // Before Android 10 the MediaStore takes the file's path in the public folder instead of
        // the folder's name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // mkdirs runs first because the public folder may not exist yet; its result is not
            // checked.
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }

        // The source is opened first, so that a missing sound adds nothing to the MediaStore.
        try(InputStream in = item.isAsset()
                ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openConnection().getInputStream())
        {
            // By here the source is open: an asset track comes from folder/uri in the assets
            // (folder songs and uri a.mp3 open songs/a.mp3), and any other track comes from its
            // uri as a URL. insert returns the new row's content uri, which receives the copy and
            // then becomes the default.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // A null uri would clear the default instead of setting it.
            if(sound == null)
            {
                throw new IOException("MediaStore refused " + name);
            }

            try(OutputStream out = getContentResolver().openOutputStream(sound))
            {
                byte[] buffer = new byte[8192];
                int count;

                // Copies 8192 bytes at a time until read returns -1 at the end of the stream; a
                // read may return fewer, so only count bytes are written.
                while((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }

            // Reached only after the output try block has closed the stream, so the default points
            // at a complete copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
    }
}
