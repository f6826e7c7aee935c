/*
 * Records the microphone as 16-bit mono WAV at 44100 Hz. prepare() opens the AudioRecord and the
 * file and writes a header with the sizes known so far; start() runs a thread that appends each
 * block read as little-endian samples and adds its byte count to payload; stop() ends that loop,
 * joins the thread and rewrites the header with the final sizes. The volatile recording flag is
 * the only signal to the thread, which shares the file handle with the caller.
 */
package com.zenbeza.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file, reading on a background thread.
 * stop() fills in the header's sizes. stop() and release() may be called again afterwards.
 */
public class ExtAudioRecorder {
    private static final int RATE = 44100;

    private AudioRecord audioRecord;
    private RandomAccessFile out;
    private String path;
    private Thread thread;
    private volatile boolean recording = false;
    private int payload = 0;

    /**
     * The app asks only for the uncompressed (WAV) recorder.
     */
    public static ExtAudioRecorder getInstanse(boolean compressed) {
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String path) {
        this.path = path;
    }

    public void prepare() {
        try {
            int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 4096 bytes, the size of one 2048-sample read in the thread.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
            out = new RandomAccessFile(path, "rw");
            // Truncating drops the tail of an earlier, longer file, which would otherwise trail
            // the new samples.
            out.setLength(0);
            writeHeader();
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "prepare", e);
            // A failed prepare leaves out null, so start() then returns at once.
            out = null;
        }
    }

    public void start() {
        if (out == null || recording) {
            return;
        }
        recording = true;
        audioRecord.startRecording();
        thread = new Thread(new Runnable() {
            public void run() {
                short[] samples = new short[2048];
                ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                while (recording) {
                    int n = audioRecord.read(samples, 0, samples.length);
                    // Reads that return zero or a negative error code write nothing.
                    if (n > 0) {
                        // clear() resets the position to zero, so the short view starts at the
                        // first byte and keeps the little-endian order.
                        bytes.clear();
                        bytes.asShortBuffer().put(samples, 0, n);
                        try {
                            out.write(bytes.array(), 0, n * 2);
                            payload += n * 2;
                        } catch (IOException e) {
                            Log.e("ExtAudioRecorder", "write", e);
                        }
                    }
                }
            }
        }, "ExtAudioRecorder");
        thread.start();
    }

    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // Joining first makes the last block written and payload final before the seek; a
            // later write would land inside the header.
            thread.join();
            audioRecord.stop();
            out.seek(0);
            writeHeader();
            out.close();
        } catch (Exception e) {
            Log.e("ExtAudioRecorder", "stop", e);
        }
        // A later start() returns until prepare() opens the file again.
        out = null;
    }

    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void writeHeader() throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // For half a second, 22050 samples, payload is 44100 bytes, the RIFF size 44136 and the
        // byte rate 88200.
        h.put("RIFF".getBytes()).putInt(36 + payload).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(payload);
        out.write(h.array());
    }
}
