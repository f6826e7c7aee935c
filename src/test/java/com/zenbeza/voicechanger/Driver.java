package com.zenbeza.voicechanger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives the app as a user does: start, touches, the microphone and the clock. */
class Driver {
    static final int RATE = 44100;
    static final AtomicInteger fed = new AtomicInteger();

    /** A phone with its storage mounted. */
    static MainActivity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void grantRecord(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static boolean touch(View view, int action) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** Clicks a button of the dialog shown last. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 100 Hz and 1000 Hz together. */
    static short[] tone(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 100 * i / RATE) + 8000 * Math.sin(2 * Math.PI * 1000 * i / RATE));
        }
        return s;
    }

    /** The microphone hears these samples, then silence. */
    static void feed(final short[] samples) {
        fed.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                int at = fed.get(), n = Math.min(size, samples.length - at);
                if (n <= 0) {
                    return 0;
                }
                System.arraycopy(samples, at, buf, off, n);
                fed.addAndGet(n);
                return n;
            }
        });
    }

    /** Two mic presses ms apart while the microphone hears the samples; waits for the native load. */
    static void record(MainActivity activity, short[] samples, long ms) throws Exception {
        grantRecord(activity);
        feed(samples);
        touch(activity.recordView, MotionEvent.ACTION_DOWN);
        while (fed.get() < samples.length) {
            Thread.sleep(5);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        touch(activity.recordView, MotionEvent.ACTION_DOWN);
        awaitNativeLoad();
    }

    /** The first recording's native load runs on the "FMOD" thread. */
    static void awaitNativeLoad() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("FMOD")) {
                t.join();
            }
        }
    }

    /** Taps a row's save button, waits for the save to finish and returns the file, back on the effect list. */
    static File save(MainActivity activity, int row) {
        tap(row(activity.listView, row).findViewById(204));
        assertTrue(activity.saveDialog.isShowing());
        idle(3000);
        assertFalse(activity.saveDialog.isShowing());
        assertTrue(activity.fileView.isShown());
        File saved = new File(MainActivity.mRootPath + MainActivity.fileDirectory, activity.fileView.getAdapter().getItem(0).toString());
        assertTrue(saved.getName(), saved.getName().matches(activity.names[row] + "(_\\d+){6}_" + row + "\\.wav"));
        decodable(saved);
        activity.onBackPressed();
        return saved;
    }

    /** The phone's decoder knows the WAV's length. */
    static void decodable(File wav) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) (samples(wav).length * 1000L / RATE), 0));
    }

    /** The list's own row at position, scrolled into view when it is off the screen. */
    static View row(ListView list, int position) {
        layout(list);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            layout(list);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The layout pass that the next frame would make. */
    static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** The samples of a 16-bit mono PCM WAV, after checking its header. */
    static short[] samples(File file) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157 || b.getShort(20) != 1
                    || b.getShort(34) != 16 || b.getInt(40) != b.capacity() - 44 || b.getInt(4) != b.capacity() - 8) {
                throw new IllegalStateException("not a 16-bit PCM WAV: " + file);
            }
            short[] s = new short[(b.capacity() - 44) / 2];
            b.position(44);
            b.asShortBuffer().get(s);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
