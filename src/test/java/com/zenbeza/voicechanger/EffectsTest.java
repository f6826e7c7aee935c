package com.zenbeza.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    MainActivity activity;
    short[] heard = Driver.tone(Driver.RATE / 2);

    @Before
    public void recordHalfASecond() throws Exception {
        activity = Driver.start();
        Driver.record(activity, heard, 500);
    }

    View button(int row, int id) {
        return Driver.row(activity.listView, row).findViewById(id);
    }

    short[] save(int row) {
        return Driver.samples(Driver.save(activity, row));
    }

    /** Job 3: play turns to pause, another row stops the first, and each resets after its time. */
    @Test
    public void playTogglesRows() {
        View normal = button(0, 205), drunk = button(1, 205);
        Driver.tap(normal);
        assertEquals("pause", normal.getTag());
        Driver.tap(drunk);
        assertEquals("play", normal.getTag());
        assertEquals("pause", drunk.getTag());
        Driver.idle(999);
        assertEquals("pause", drunk.getTag());
        Driver.idle(2);
        assertEquals("play", drunk.getTag());

        View battery = button(8, 205);
        Driver.tap(battery);
        assertTrue(activity.activeBattery);
        Driver.idle((long) activity.timeBattery + 1);
        assertEquals(2, activity.freq);
        assertFalse(activity.activeBattery);
        assertEquals("play", battery.getTag());

        // The playing row scrolled away and back shows pause, and its tap stops the effect.
        Driver.tap(button(0, 205));
        button(23, 205);
        View rebuilt = button(0, 205);
        assertEquals("pause", rebuilt.getTag());
        Driver.tap(rebuilt);
        assertEquals("play", rebuilt.getTag());

        // Low battery, a save, another effect on the fresh list, then low battery plays again.
        Driver.tap(button(8, 205));
        Driver.tap(button(19, 204));
        Driver.idle(300);
        activity.onBackPressed();
        Driver.tap(button(0, 205));
        Driver.tap(button(8, 205));
        assertTrue(activity.activeBattery);
    }

    /** Job 4: saving writes the recording through the effect. */
    @Test
    public void saveWritesTheEffect() {
        short[] backwards = save(3);
        for (int i = 0; i < heard.length; i++) {
            assertEquals(heard[i], backwards[heard.length - 1 - i]);
        }
        short[] fast = save(19);
        assertEquals(heard.length / 2, fast.length);
        assertEquals(heard[2000], fast[1000]);
        short[] telephone = save(9);
        assertTrue(power(telephone, 100) < power(heard, 100) / 20);
        assertTrue(power(telephone, 1000) > power(heard, 1000) / 2);
        assertEquals(3, activity.fileView.getAdapter().getCount());
    }

    /** Each effect is its own, and lasts as long as its row plays; low battery lasts timeBattery. */
    @Test
    public void effectsMatchTheirRowTimes() {
        double[] times = {1, 2, 0.6, 1, 1, 1, 1, 10 / 9.0, 0, 1, 1, 2, 1, 1, 1, 1.5, 1, 1, 1, 0.5, 2, 5 / 9.0, 1, 1};
        short[][] saved = new short[24][];
        for (int row = 0; row < 24; row++) {
            saved[row] = save(row);
            double ms = row == 8 ? activity.timeBattery : 500 * times[row];
            assertEquals(activity.names[row], ms, saved[row].length * 1000.0 / Driver.RATE, 3);
            for (int other = 0; other < row; other++) {
                assertFalse(activity.names[row] + " = " + activity.names[other], Arrays.equals(saved[row], saved[other]));
            }
        }
        assertEquals(2, activity.freq2);
    }

    /** The strength of frequency f in s (Goertzel). */
    static double power(short[] s, double f) {
        double c = 2 * Math.cos(2 * Math.PI * f / Driver.RATE), a = 0, b = 0;
        for (short v : s) {
            double t = v + c * a - b;
            b = a;
            a = t;
        }
        return (a * a + b * b - c * a * b) / s.length;
    }
}
