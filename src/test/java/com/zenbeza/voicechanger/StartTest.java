/*
 * Starts MainActivity under Robolectric with the music stream turned almost down. It then checks
 * that the record screen's views are shown, that a zenbeza/voicechanger folder exists under
 * MainActivity.mRootPath and that the start set the music volume. Finally it draws the window into
 * a PNG.
 */
package com.zenbeza.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1; also the README's start command: writes target/start.png of the first screen. */
    @Test
    public void startShowsRecordScreen() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 1 lets the later check catch a start that leaves the volume alone;
        // flag 0 asks for no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        MainActivity activity = Driver.start();

        assertTrue(activity.recordView.isShown());
        assertTrue(activity.pressText.isShown());
        assertTrue(activity.meter.isShown());
        assertTrue(activity.savedView.isShown());
        assertTrue(activity.buyView.isShown());
        assertTrue(new File(MainActivity.mRootPath, "zenbeza/voicechanger").isDirectory());
        // Integer division: a maximum of 15 gives 15 * 3 / 4 = 11.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
