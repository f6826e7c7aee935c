// Stand-in for the Java side of the FMOD audio engine (an engine, not rebuilt here).
// The app's own native library (src/main/jni) does the sound work without it.
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
