/*
 * Robolectric tests of the saved-recordings screen and of leaving the app. Each test starts from
 * one recording with two effects saved, Backwards from row 3 and Fast from row 19, and Backwards
 * is backdated so Fast lists first. openSaved() walks from the effect list to the saved list, and
 * choose() runs one option through the MoreListActivity that a row's more icon starts.
 * MediaStoreOfThePhone keeps media rows in memory, so the ringtone test can read what the app
 * inserted and deleted.
 */
package com.zenbeza.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    /**
     * Replaced when a test starts the app again.
     */
    MainActivity activity;
    File backwards;
    File fast;

    @Before
    public void saveTwoEffects() throws Exception {
        activity = Driver.start();
        Driver.record(activity, Driver.tone(Driver.RATE / 2), 500);
        // Row 3 reverses the recording; the file lasts 500 ms.
        backwards = Driver.save(activity, 3);
        assertTrue(activity.listView.isShown());
        // A minute older, so Backwards sorts after Fast even when both saves fall in the same
        // second.
        backwards.setLastModified(System.currentTimeMillis() - 60000);
        // Row 19 doubles the speed: 11025 samples, 250 ms.
        fast = Driver.save(activity, 19);
    }

    /** Back from the effect list, yes, then the saved icon. */
    void openSaved() {
        activity.onBackPressed();
        // Yes on the leave dialog releases the recording and shows the record screen.
        Driver.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MainActivity.released);
        assertTrue(activity.recordView.isShown());
        Driver.tap(activity.savedView);
        assertTrue(activity.fileView.isShown());
    }

    View row(int position) {
        return Driver.row(activity.fileView, position);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row's more icon, then the option at position in MoreListActivity. */
    ListView choose(int row, int position) {
        // 207 is the row's more icon.
        Driver.tap(row(row).findViewById(207));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoreListActivity.class.getName(), intent.getComponent().getClassName());
        // The intent that was started is handed to a real MoreListActivity, so the chosen option
        // runs as on the phone.
        MoreListActivity more = Robolectric.buildActivity(MoreListActivity.class, intent).setup().get();
        ListView options = more.getListView();
        // The position doubles as the item id, as for a tap on that entry.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        assertTrue(more.isFinishing());
        // Runs main-thread work that the choice posted, before the caller checks its result.
        Driver.idle(20);
        return options;
    }

    /** Job 5, and Back from a list opened on the record screen. */
    @Test
    public void savedListNewestFirst() {
        // A half-hour time zone leaves the lengths as they are.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        openSaved();
        assertEquals(2, activity.fileView.getAdapter().getCount());
        View first = row(0);
        // Splitting on underscores and dots yields the effect name, six numbers and the row; the
        // second text shows fields four and five as two-digit numbers joined by a colon, then
        // fields three, two and one joined by slashes.
        String[] parts = fast.getName().split("[_.]");
        assertEquals("Fast", text(first, 204));
        assertEquals(String.format("%02d:%02d %s/%s/%s", Integer.parseInt(parts[4]), Integer.parseInt(parts[5]),
                parts[3], parts[2], parts[1]), text(first, 205));
        // 11025 samples at 44100 Hz is 250 ms, shown as minutes, seconds and milliseconds.
        assertEquals("00:00:250", text(first, 206));
        // 202 holds the effect's icon, here the Fast drawable.
        assertEquals(R.drawable.fast, shadowOf(((ImageView) first.findViewById(202)).getDrawable()).getCreatedFromResId());
        assertEquals("Backwards", text(row(1), 204));
        assertEquals("00:00:500", text(row(1), 206));

        // Back from a saved list opened on the record screen returns there without a dialog.
        activity.onBackPressed();
        assertTrue(activity.recordView.isShown());
        TimeZone.setDefault(zone);
    }

    /** Job 6: play counts down, another row stops the first, the end resets the row, a second press stops. */
    @Test
    public void playsSavedRecording() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten copies of Fast, aged two minutes and more, list after both saves as rows 2 to
            // 11, Memo0 first.
            File memo = new File(fast.getParent(), "Memo" + i + ".wav");
            Files.copy(fast.toPath(), memo.toPath());
            memo.setLastModified(System.currentTimeMillis() - 120000 - i * 1000);
            Driver.decodable(memo);
        }
        openSaved();
        View first = row(0), second = row(1);
        // 208 is the play button; its tag reads play or pause.
        View play1 = first.findViewById(208), play2 = second.findViewById(208);
        Driver.tap(play1);
        assertEquals("pause", play1.getTag());
        assertTrue(MainActivity.mPlayer.isPlaying());
        Driver.idle(100);
        // 250 ms less the 100 ms that passed.
        assertEquals("00:00:150", text(first, 206));

        Driver.tap(play2);
        assertEquals("play", play1.getTag());
        // Stopping a row puts its full length back.
        assertEquals("00:00:250", text(first, 206));
        assertEquals("pause", play2.getTag());
        // 510 ms passes the 500 ms of Backwards, so its end resets the row and stops the player.
        Driver.idle(510);
        assertEquals("play", play2.getTag());
        assertEquals("00:00:500", text(second, 206));
        assertFalse(MainActivity.mPlayer.isPlaying());

        Driver.tap(play2);
        assertTrue(MainActivity.mPlayer.isPlaying());
        Driver.tap(play2);
        assertEquals("play", play2.getTag());
        assertFalse(MainActivity.mPlayer.isPlaying());

        // The playing row scrolled away and back keeps pause and its countdown; its tap stops it.
        Driver.tap(play1);
        Driver.idle(100);
        // Showing the last row scrolls row 0 off the screen, so its view is rebuilt on the way
        // back.
        row(11);
        View again = row(0);
        assertEquals("pause", again.findViewById(208).getTag());
        assertEquals("00:00:150", text(again, 206));
        Driver.tap(again.findViewById(208));
        assertFalse(MainActivity.mPlayer.isPlaying());

        // A name without underscores shows its length and counts down too.
        View memoRow = row(2);
        assertEquals("Memo0", text(memoRow, 204));
        assertEquals("00:00:250", text(memoRow, 206));
        Driver.tap(memoRow.findViewById(208));
        Driver.idle(100);
        assertEquals("00:00:150", text(memoRow, 206));
    }

    /** Job 7: share sends the file through a chooser; delete removes it and rebuilds the list. */
    @Test
    public void shareAndDelete() {
        openSaved();
        // Without WhatsApp the menu offers five options; position 1 shares.
        assertEquals(5, choose(0, 1).getCount());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream is a file URI for the saved file itself.
        assertEquals(Uri.fromFile(fast), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Position 0 deletes; the list is rebuilt from the folder, leaving only Backwards.
        choose(0, 0);
        assertEquals(activity.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        assertFalse(fast.exists());
        assertEquals(1, activity.fileView.getAdapter().getCount());
        assertEquals("Backwards", text(row(0), 204));
    }

    /** Jobs 7 and 12: ringtone, notification and alarm ask for storage, then the system grant, then set the sound. */
    @Test
    public void setAsRingtoneNotificationAlarm() {
        openSaved();
        // Position 2, the ringtone, first needs storage permission.
        choose(0, 2);
        assertEquals(activity.PERMISSIONS_REQUEST_WRITE_EXTERNAL, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(activity.PERMISSIONS_REQUEST_WRITE_EXTERNAL,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.ringtone_alert), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Storage is granted but the settings op is refused, so the app opens the system settings
        // screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Registered under MediaStore's authority, so the app's inserts and deletes land here.
        MediaStoreOfThePhone media = Robolectric.setupContentProvider(MediaStoreOfThePhone.class, MediaStore.AUTHORITY);
        for (int i = 0; i < 3; i++) {
            // Cleared so each pass checks only its own toast.
            ShadowToast.reset();
            // Positions 2, 3 and 4 set the ringtone, notification and alarm.
            choose(0, 2 + i);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            // The id at the end of the default sound URI names the inserted row.
            ContentValues row = media.rows.get(ContentUris.parseId(sound));
            assertEquals(fast.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(columns[i]));
            // Still one row after each pass, so the row for the same path goes before the next
            // insert.
            assertEquals(1, media.rows.size());
            assertEquals(activity.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The phone's media store: rows by id. */
    public static class MediaStoreOfThePhone extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Ids start at 1 and rise with each insert.
         */
        long next = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(next, values);
            // The returned URI is the table URI with the new id appended.
            return ContentUris.withAppendedId(uri, next++);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Removes each row whose DATA equals the first argument, ignoring the selection text,
            // and returns how many went.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // An unknown id gives null, otherwise the row's MIME type.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is returned; update changes nothing and reports zero rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Job 7's WhatsApp option: listed when WhatsApp is installed, and it sends to WhatsApp. */
    @Test
    public void whatsappOption() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installed before the app starts again, since whatsappInstalled is read at start.
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        activity = Driver.start();
        assertTrue(MainActivity.whatsappInstalled);
        // The files saved in setup stay in the folder and show here, opened straight from the
        // record screen.
        Driver.tap(activity.savedView);

        // With WhatsApp the menu offers six options, position 2 sending to WhatsApp.
        assertEquals(6, choose(0, 2).getCount());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());

        // The ringtone option moves down to position 3.
        choose(0, 3);
        assertEquals(activity.PERMISSIONS_REQUEST_WRITE_EXTERNAL, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Job 8: Back through the screens; the rate dialog after two recordings, and its three answers. */
    @Test
    public void backAndRate() throws Exception {
        activity.onBackPressed();
        // No on the leave dialog keeps the effect list.
        Driver.click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.listView.isShown());
        openSaved();
        // Back leaves the saved list for the record screen, and Back there finishes the app.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = Driver.start();
        // A second recording, 1000 samples over 100 ms, brings the play count to two.
        Driver.record(activity, Driver.tone(1000), 100);
        assertEquals(2, activity.getPlayCount());
        activity.onBackPressed();
        Driver.click(AlertDialog.BUTTON_POSITIVE);
        // Neutral closes the app, and the next start shows the dialog again.
        assertEquals(1, rate(AlertDialog.BUTTON_NEUTRAL, true));
        // Negative also closes; after it, Back closes with no dialog.
        assertEquals(1, rate(AlertDialog.BUTTON_NEGATIVE, true));
        assertEquals(0, rate(0, true));
        // RATE_TYPE set back to 0 in the SCORE preferences brings the dialog back.
        activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE).edit().putInt("RATE_TYPE", 0).commit();
        // Positive keeps the app open, stores choice 2 and opens the app's store page.
        assertEquals(1, rate(AlertDialog.BUTTON_POSITIVE, false));
        assertEquals(2, activity.getRateChoise());
        assertEquals(Uri.parse("market://details?id=com.zenbeza.voicechanger"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** Back on the record screen, then the rate dialog's button (0: none); returns how many rate dialogs showed. */
    int rate(int button, boolean finishes) {
        // Cleared so a null dialog below means none showed this time.
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (button != 0) {
            Driver.click(button);
        }
        assertEquals(finishes, activity.isFinishing());
        int shown = dialog == null ? 0 : 1;
        // A finished activity is replaced by a fresh start for the next call.
        if (finishes) {
            activity = Driver.start();
        }
        return shown;
    }
}
