/*
 * Drives the playlist screen's row menu to make a track the ringtone, notification or alarm sound,
 * and checks that the default sound of that type reads back the same bytes as the track's asset.
 * Each helper replays one step in the order the screen asks for it: the pick, the screen's own
 * question, the write-settings page and the storage request with its answer. The tests start from
 * different permission states: write settings off, storage already granted, or a rationale shown
 * first. The last test walks the refusals and unfit cases in turn and checks that nothing was ever
 * inserted.
 */
package com.peltano.cantodelambu.peroxo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ringtone, notification and alarm sound from the screen's row menu, through its permission flows. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest
{
    /**
     * Made fresh for each test instance; its app is where storage permission is granted, and run()
     * is called again after every step that hands work on.
     */
    private final Host host = new Host();

    private Audio474211 screen;

    @Before
    public void start()
            throws Exception
    {
        // Storage is mounted before the screen exists; the failure test unmounts it for one pick
        // and mounts it again before going on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume, so its rows and menus exist
        // from here.
        screen = Robolectric.buildActivity(Audio474211.class).setup().get();
        host.run();
    }

    /** Long-presses the row and picks the entry from the menu it shows; false when it has none. */
    private boolean pick(int row, int title)
    {
        // The title is resolved from the screen's own resources, so the match is against the text
        // the menu actually shows.
        boolean picked = Host.pick(screen, row, screen.getString(title));
        // Idling lets the dialogs and started activities that the pick causes become visible to
        // the next check.
        Host.idle();
        return picked;
    }

    /** Answers yes to the screen's permission dialog, which must ask the given question. */
    private void agree(int question)
    {
        // This takes only the latest dialog, so agree must follow directly after the step that
        // opened the question.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is compared first, so a different dialog fails here instead of having its
        // button clicked.
        assertEquals(screen.getString(question),
                     ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the positive button of an alert dialog.
        dialog.findViewById(android.R.id.button1).performClick();
        Host.idle();
    }

    private void allowWriteSettings(boolean allow)
    {
        // Flipping this app op for the app's own uid and package is how the tests decide whether
        // the app may write system settings; it can be changed before a pick or while the settings
        // page is open.
        shadowOf(screen.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                         screen.getPackageName(),
                         allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the write-settings page, comes back with the setting as given. */
    private void returnFromSettingsPage(boolean allow)
    {
        // The settings page is started only after the write-settings question is answered yes.
        agree(R.string.write_settings_permission_request);
        // The page must be started for result with code 50, the manage-write-settings action and a
        // package URI naming this app.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, page.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), page.intent.getDataString());
        // The setting changes while the page is open, as it would for a user, so the screen sees
        // the new mode when the result arrives.
        allowWriteSettings(allow);
        // The result is always RESULT_OK; whether the flow goes on depends only on the app op, as
        // the call with false in the failure test shows.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        Host.idle();
    }

    /** Answers the storage request, which must carry the request code, as the system does. */
    private void answerStorage(int requestCode, int result)
            throws Exception
    {
        // A permission request is recorded as an activity started for result, with the requested
        // names in EXTRA_REQUEST_PERMISSIONS_NAMES.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The code follows the menu entry in these tests: 1 for the ringtone, 3 for the alarm.
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, names);
        // The reply carries the names and one result each, the shape the system's permission
        // activity returns, so it reaches the screen's permission callback.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        // This lets the save that follows a grant finish before the test reads the default sound
        // back.
        host.run();
    }

    private void assertSet(int type, String file)
            throws Exception
    {
        // The default URI of the type is opened through the content resolver, so the check reads
        // what the screen actually stored.
        try(InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, type)))
        {
            // The expected bytes come from the asset in the source tree, with the path relative to
            // the directory the tests run in.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio", file).toPath()),
                              in.readAllBytes());
        }
    }

    @Test
    public void ringtoneAfterSettingsPageAndStoragePermission()
            throws Exception
    {
        // With write settings off, the first pick must lead to the write-settings question before
        // anything else.
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);
        returnFromSettingsPage(true);
        // Storage is asked after the settings page returns allowed; row 0 is canto_do_mar.wav.
        answerStorage(1, PERMISSION_GRANTED);

        assertSet(RingtoneManager.TYPE_RINGTONE, "canto_do_mar.wav");
    }

    @Test
    public void notificationWithPermissionsGiven()
            throws Exception
    {
        // Storage is granted before the pick, and this test never touches the app op, so no dialog
        // is answered.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        pick(1, R.string.audio_context_menu_notification_sound);
        host.run();

        assertSet(RingtoneManager.TYPE_NOTIFICATION, "lambu_ao_vento.wav");
    }

    @Test
    public void alarmAfterStorageRationale()
            throws Exception
    {
        // With a rationale due, the screen first asks its own storage question, which agree checks
        // by its text.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(2, R.string.audio_context_menu_alarm_sound);
        agree(R.string.file_save_permission_request);
        // The alarm entry asks with code 3.
        answerStorage(3, PERMISSION_GRANTED);

        assertSet(RingtoneManager.TYPE_ALARM, "peroxo.wav");
    }

    @Test
    public void deniedOrUnfitSetsNothingAndTells()
            throws Exception
    {
        // Storage denied; then write settings still off after its page.
        pick(0, R.string.audio_context_menu_ringtone);
        // A denied storage answer ends the ringtone flow; the last assertion shows nothing was
        // stored.
        answerStorage(1, PERMISSION_DENIED);
        allowWriteSettings(false);
        pick(1, R.string.audio_context_menu_notification_sound);
        returnFromSettingsPage(false);
        // Write settings still off after the page returns: no storage request follows.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // The telephony goes while the storage request is open; without it the entry is gone.
        allowWriteSettings(true);
        pick(0, R.string.audio_context_menu_ringtone);
        // The phone type is changed while the storage request is still open, so the screen finds
        // it gone only once it is answered.
        shadowOf(screen.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorage(1, PERMISSION_GRANTED);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Without telephony the ringtone entry is no longer in row 0's menu, so pick finds nothing
        // to choose.
        assertFalse(pick(0, R.string.audio_context_menu_ringtone));

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Storage is granted but unmounted: the alarm pick must refuse with a toast, and storage
        // is mounted again straight after.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage is mounted to keep the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A live stream in the playlist the manager hands the screen.
        try(TestServer server = new TestServer())
        {
            // A one-track playlist whose only track is a live URL on a local server; after
            // host.load, row 0 is that stream.
            host.load(new Playlist.PlaylistBuilder("ringtone-live", "Radio")
                    .addTracks(new String[] { server.url("/live") }, new String[] { "Radio" },
                               new String[] { "" }, new String[] { "live" }).build());
            host.run();
            pick(0, R.string.audio_context_menu_notification_sound);
            assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            // The loaded playlist is static, so it is cleared even if an assertion fails, leaving
            // the next test the shipped playlist.
            Audio474211_PlaylistManager.setLoadedPlaylist(null);
        }

        // After every refusal above, no row was ever inserted into the content resolver.
        assertTrue(shadowOf(screen.getContentResolver()).getInsertStatements().isEmpty());
    }
}
