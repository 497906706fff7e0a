package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Stand-in for the GStreamer Android SDK's generated GStreamer class, which no registry serves:
 * init hands on to the host's GStreamer (Debian's packages) through libgstreamer_android, a small
 * library the build makes from stubs/gstreamer/gstreamer_android.c.
 */
public final class GStreamer {

    static {
        System.loadLibrary("gstreamer_android");
    }

    private static native void nativeInit(Context context) throws Exception;

    public static void init(Context context) throws Exception {
        nativeInit(context);
    }
}
