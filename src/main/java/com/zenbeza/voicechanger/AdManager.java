package com.zenbeza.voicechanger;

import android.graphics.Bitmap;

/**
 * Store links for the rate and promotion dialogs, and the promotion on exit. The maker's
 * promotion server, an ad service, would fill the promotion; it is not part of this app, so the
 * promotion stays empty unless something sets it.
 */
public class AdManager {
    public static String appStoreURI = "market://details?id=";
    public static String appName = "com.zenbeza.voicechanger";

    public static String promoteAppName;
    public static Bitmap promoteMain;
    public static Bitmap promoteYes;
    public static Bitmap promoteNo;
}
