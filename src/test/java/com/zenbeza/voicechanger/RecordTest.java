/*
 * Robolectric tests of the record button: with the grant, two presses record exactly the fed
 * samples and open the effect list; without it, a press asks for the permission instead of
 * recording.
 */
package com.zenbeza.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /** Job 2: two mic presses record the microphone to record.wav and open the 24 effects. */
    @Test
    public void micRecordsAndOpensEffects() throws Exception {
        MainActivity activity = Driver.start();
        short[] heard = Driver.tone(Driver.RATE / 2);

        // The clock moves 500 ms between the two presses, which becomes recordTime.
        Driver.record(activity, heard, 500);

        // The file must hold the fed tone sample for sample, after Driver.samples has checked the
        // header sizes.
        assertArrayEquals(heard, Driver.samples(new File(MainActivity.mRootPath, "zenbeza/record.wav")));
        assertEquals(500, MainActivity.recordTime);
        assertTrue(activity.listView.isShown());
        assertFalse(activity.recordView.isShown());
        assertEquals(24, activity.listView.getAdapter().getCount());
        assertEquals(1, activity.getPlayCount());
    }

    /** Jobs 2 and 12: without RECORD_AUDIO the press asks; a permanent denial tells why; a grant lets it record. */
    @Test
    public void micAsksForThePermission() throws Exception {
        MainActivity activity = Driver.start();

        // Without the grant the press is not consumed and no recording starts.
        assertFalse(Driver.touch(activity.recordView, MotionEvent.ACTION_DOWN));
        assertFalse(activity.recording);
        assertEquals(activity.PERMISSIONS_REQUEST_RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A delivered denial leaves recordPermission false and shows the record_alert text.
        activity.onRequestPermissionsResult(activity.PERMISSIONS_REQUEST_RECORD_AUDIO,
                new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.recordPermission);

        Driver.grantRecord(activity);
        // The microphone returns only empty reads, so nothing reaches the file.
        Driver.feed(new short[0]);
        Driver.touch(activity.recordView, MotionEvent.ACTION_DOWN);
        assertTrue(activity.recording);
        // The count already rises on the starting press, before the stopping one.
        assertEquals(1, activity.getPlayCount());
        Driver.touch(activity.recordView, MotionEvent.ACTION_DOWN);
        // Waits for the FMOD thread so it does not outlive the test.
        Driver.awaitNativeLoad();
    }
}
