/* Stand-in for libstlport_shared, the NDK's C++ runtime that MainActivity loads.
   The app's own native code (src/main/jni) does not need it, so it is empty. */
