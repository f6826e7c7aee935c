// Stand-in for an obfuscated outside library called at the top of MainActivity.onCreate.
// Nothing in its callers tells what it does, so it does nothing.
package com.a;

import android.content.Context;

public class Gz {
    public static void s(Context context) {
    }
}
