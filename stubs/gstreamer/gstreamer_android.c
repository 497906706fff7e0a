/*
 * Stand-in for the GStreamer Android SDK's libgstreamer_android, which no registry serves: the
 * native side of stubs/gstreamer's GStreamer.init, handing on to the host's GStreamer (Debian's
 * libgstreamer1.0). scripts/build-native.sh builds it with gcc.
 */
#include <jni.h>
#include <gst/gst.h>

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_GStreamer_nativeInit(JNIEnv *env, jclass klass, jobject context)
{
    GError *error = NULL;

    if (!gst_init_check(NULL, NULL, &error)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"),
                         error ? error->message : "GStreamer initialization failed");
        g_clear_error(&error);
    }
}
