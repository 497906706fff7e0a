/*
 * libnubo_audio: the natives of com.taldalio.media.GstControl. Each GstControl runs one GStreamer
 * pipeline given as a gst-launch description; an appsrc named "app_source" in it is fed with the
 * MediaBuffers that GstControl.getAppSrcBuffer() hands out. Pipes made by nativeMakePipe connect
 * the pipelines' fdsrc/fdsink to the Java side.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <gst/gst.h>
#include <gst/app/gstappsrc.h>
#include <fcntl.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdint.h>
#include <sys/stat.h>
#include <unistd.h>

#if defined(__aarch64__)
#define NATIVE_ARCH "arm64-v8a"
#elif defined(__arm__)
#define NATIVE_ARCH "armeabi-v7a"
#elif defined(__x86_64__)
#define NATIVE_ARCH "x86_64"
#elif defined(__i386__)
#define NATIVE_ARCH "x86"
#else
#define NATIVE_ARCH "unknown"
#endif

typedef struct {
    jobject app;              /* global reference to the GstControl */
    GstElement *pipeline;
    GstElement *appsrc;       /* the element named "app_source", or NULL */
    pthread_t bus_thread;
    gboolean bus_thread_started;
    gint stopping;
    GMutex lock;
    GCond cond;
    gboolean initialized;     /* onGStreamerInitialized has returned */
} CustomData;

static JavaVM *java_vm;
static pthread_key_t env_key;
static jfieldID custom_data_field, buffer_bb_field;
static jmethodID on_initialized_method, set_message_method, set_fds_method, get_buffer_method;

/* Pipe ends handed out by nativeMakePipe, fd -> inode, so nativeClosePipe closes only a pipe it
 * made: the Java streams may have closed an end already and its number may be in use again. */
static GHashTable *pipe_inodes;
static GMutex pipe_lock;

static void detach_thread(void *env)
{
    (*java_vm)->DetachCurrentThread(java_vm);
}

/* The JNIEnv of the calling thread; GStreamer's threads are attached once and detached on exit. */
static JNIEnv *get_env(void)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "GstStreaming", NULL };

    if ((*java_vm)->GetEnv(java_vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK)
        return env;
    if ((*java_vm)->AttachCurrentThreadAsDaemon(java_vm, (void **) &env, &args) != JNI_OK)
        return NULL;
    pthread_setspecific(env_key, env);
    return env;
}

static CustomData *get_data(JNIEnv *env, jobject thiz)
{
    return (CustomData *) (intptr_t) (*env)->GetLongField(env, thiz, custom_data_field);
}

static void set_message(JNIEnv *env, CustomData *data, const gchar *format, ...)
{
    va_list args;
    gchar *message;
    jstring jmessage;

    va_start(args, format);
    message = g_strdup_vprintf(format, args);
    va_end(args);
    jmessage = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, data->app, set_message_method, jmessage);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, jmessage);
    g_free(message);
}

/* Moves one MediaBuffer from the Java FIFO into the appsrc: 1 when pushed, -1 when the FIFO is
 * empty, 0 when the buffer is not a direct one and is dropped. */
static int push_buffer(JNIEnv *env, CustomData *data)
{
    jobject media_buffer, bb;
    int pushed = 0;

    media_buffer = (*env)->CallObjectMethod(env, data->app, get_buffer_method);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (media_buffer == NULL)
        return -1;

    bb = (*env)->GetObjectField(env, media_buffer, buffer_bb_field);
    if (bb != NULL) {
        void *address = (*env)->GetDirectBufferAddress(env, bb);
        jlong size = (*env)->GetDirectBufferCapacity(env, bb);
        if (address != NULL && size > 0) {
            GstBuffer *buffer = gst_buffer_new_allocate(NULL, size, NULL);
            gst_buffer_fill(buffer, 0, address, size);
            gst_app_src_push_buffer(GST_APP_SRC(data->appsrc), buffer);
            pushed = 1;
        }
        (*env)->DeleteLocalRef(env, bb);
    }
    (*env)->DeleteLocalRef(env, media_buffer);
    return pushed;
}

/* appsrc asks for data: wait for the next buffer from Java, until the pipeline is finalized. */
static void need_data(GstElement *appsrc, guint length, CustomData *data)
{
    JNIEnv *env = get_env();

    while (env != NULL && !g_atomic_int_get(&data->stopping)) {
        int pushed = push_buffer(env, data);
        if (pushed > 0)
            return;
        if (pushed < 0)
            g_usleep(5000);
    }
}

static void *bus_loop(void *arg)
{
    CustomData *data = arg;
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "GstBus", NULL };
    GstBus *bus;

    (*java_vm)->AttachCurrentThreadAsDaemon(java_vm, (void **) &env, &args);

    (*env)->CallVoidMethod(env, data->app, on_initialized_method);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    g_mutex_lock(&data->lock);
    data->initialized = TRUE;
    g_cond_signal(&data->cond);
    g_mutex_unlock(&data->lock);

    bus = gst_element_get_bus(data->pipeline);
    while (!g_atomic_int_get(&data->stopping)) {
        GstMessage *msg = gst_bus_timed_pop_filtered(bus, 100 * GST_MSECOND,
                GST_MESSAGE_ERROR | GST_MESSAGE_WARNING | GST_MESSAGE_EOS | GST_MESSAGE_STATE_CHANGED);
        GError *error = NULL;
        gchar *debug = NULL;

        if (msg == NULL)
            continue;
        switch (GST_MESSAGE_TYPE(msg)) {
        case GST_MESSAGE_ERROR:
            gst_message_parse_error(msg, &error, &debug);
            set_message(env, data, "Error received from element %s: %s",
                        GST_OBJECT_NAME(msg->src), error->message);
            break;
        case GST_MESSAGE_WARNING:
            gst_message_parse_warning(msg, &error, &debug);
            set_message(env, data, "Warning from element %s: %s",
                        GST_OBJECT_NAME(msg->src), error->message);
            break;
        case GST_MESSAGE_EOS:
            set_message(env, data, "End of stream");
            break;
        case GST_MESSAGE_STATE_CHANGED:
            if (GST_MESSAGE_SRC(msg) == GST_OBJECT(data->pipeline)) {
                GstState old_state, new_state, pending;
                gst_message_parse_state_changed(msg, &old_state, &new_state, &pending);
                set_message(env, data, "State changed to %s", gst_element_state_get_name(new_state));
            }
            break;
        default:
            break;
        }
        g_clear_error(&error);
        g_free(debug);
        gst_message_unref(msg);
    }
    gst_object_unref(bus);
    (*java_vm)->DetachCurrentThread(java_vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_taldalio_media_GstControl_nativeClassInit(JNIEnv *env, jclass klass)
{
    jclass buffer_class = (*env)->FindClass(env, "com/taldalio/media/MediaBuffer");

    if (buffer_class == NULL)
        return JNI_FALSE;
    custom_data_field = (*env)->GetFieldID(env, klass, "native_custom_data", "J");
    on_initialized_method = (*env)->GetMethodID(env, klass, "onGStreamerInitialized", "()V");
    set_message_method = (*env)->GetMethodID(env, klass, "setMessage", "(Ljava/lang/String;)V");
    set_fds_method = (*env)->GetMethodID(env, klass, "setFileDescriptors", "(II)V");
    get_buffer_method = (*env)->GetMethodID(env, klass, "getAppSrcBuffer", "()Lcom/taldalio/media/MediaBuffer;");
    buffer_bb_field = (*env)->GetFieldID(env, buffer_class, "bb", "Ljava/nio/ByteBuffer;");
    return custom_data_field && on_initialized_method && set_message_method && set_fds_method
           && get_buffer_method && buffer_bb_field;
}

JNIEXPORT jstring JNICALL
Java_com_taldalio_media_GstControl_getNativeArch(JNIEnv *env, jclass klass)
{
    return (*env)->NewStringUTF(env, NATIVE_ARCH);
}

JNIEXPORT void JNICALL
Java_com_taldalio_media_GstControl_nativeInit(JNIEnv *env, jobject thiz, jstring description)
{
    CustomData *data = g_new0(CustomData, 1);
    const char *desc;
    GError *error = NULL;

    gst_init_check(NULL, NULL, NULL);
    g_mutex_init(&data->lock);
    g_cond_init(&data->cond);
    data->app = (*env)->NewGlobalRef(env, thiz);
    (*env)->SetLongField(env, thiz, custom_data_field, (jlong) (intptr_t) data);

    desc = (*env)->GetStringUTFChars(env, description, NULL);
    data->pipeline = gst_parse_launch(desc, &error);
    (*env)->ReleaseStringUTFChars(env, description, desc);
    if (error != NULL) {
        set_message(env, data, "Unable to build pipeline: %s", error->message);
        g_clear_error(&error);
    }
    if (data->pipeline == NULL)
        return;

    if (GST_IS_BIN(data->pipeline))
        data->appsrc = gst_bin_get_by_name(GST_BIN(data->pipeline), "app_source");
    if (data->appsrc != NULL)
        g_signal_connect(data->appsrc, "need-data", G_CALLBACK(need_data), data);

    /* The bus thread calls onGStreamerInitialized; wait for it, so that the state it restores
     * comes before whatever the caller asks next. */
    if (pthread_create(&data->bus_thread, NULL, bus_loop, data) == 0) {
        data->bus_thread_started = TRUE;
        g_mutex_lock(&data->lock);
        while (!data->initialized)
            g_cond_wait(&data->cond, &data->lock);
        g_mutex_unlock(&data->lock);
    }
}

JNIEXPORT void JNICALL
Java_com_taldalio_media_GstControl_nativeFinalize(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_data(env, thiz);

    if (data == NULL)
        return;
    g_atomic_int_set(&data->stopping, 1);
    if (data->pipeline != NULL)
        gst_element_set_state(data->pipeline, GST_STATE_NULL);
    if (data->bus_thread_started)
        pthread_join(data->bus_thread, NULL);
    if (data->appsrc != NULL)
        gst_object_unref(data->appsrc);
    if (data->pipeline != NULL)
        gst_object_unref(data->pipeline);
    (*env)->DeleteGlobalRef(env, data->app);
    g_mutex_clear(&data->lock);
    g_cond_clear(&data->cond);
    g_free(data);
    (*env)->SetLongField(env, thiz, custom_data_field, 0);
}

static void set_state(JNIEnv *env, jobject thiz, GstState state)
{
    CustomData *data = get_data(env, thiz);

    if (data != NULL && data->pipeline != NULL)
        gst_element_set_state(data->pipeline, state);
}

JNIEXPORT void JNICALL
Java_com_taldalio_media_GstControl_nativePlay(JNIEnv *env, jobject thiz)
{
    set_state(env, thiz, GST_STATE_PLAYING);
}

JNIEXPORT void JNICALL
Java_com_taldalio_media_GstControl_nativePause(JNIEnv *env, jobject thiz)
{
    set_state(env, thiz, GST_STATE_PAUSED);
}

/* Hands every buffer waiting in the Java FIFO to the appsrc at once. */
JNIEXPORT void JNICALL
Java_com_taldalio_media_GstControl_nativePushData(JNIEnv *env, jobject thiz)
{
    CustomData *data = get_data(env, thiz);

    if (data != NULL && data->appsrc != NULL)
        while (push_buffer(env, data) >= 0)
            ;
}

static void set_descriptor(JNIEnv *env, jobject descriptor, int fd)
{
    jclass klass = (*env)->GetObjectClass(env, descriptor);
    /* FileDescriptor's int field: "descriptor", or "fd" where it has that name */
    jfieldID field = (*env)->GetFieldID(env, klass, "descriptor", "I");

    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, klass, "fd", "I");
    }
    if (field != NULL)
        (*env)->SetIntField(env, descriptor, field, fd);
    (*env)->DeleteLocalRef(env, klass);
}

static void remember_pipe_end(int fd)
{
    struct stat st;

    if (fstat(fd, &st) != 0)
        return;
    g_mutex_lock(&pipe_lock);
    if (pipe_inodes == NULL)
        pipe_inodes = g_hash_table_new(g_direct_hash, g_direct_equal);
    g_hash_table_insert(pipe_inodes, GINT_TO_POINTER(fd), GSIZE_TO_POINTER((gsize) st.st_ino));
    g_mutex_unlock(&pipe_lock);
}

static void close_pipe_end(int fd)
{
    struct stat st;
    gpointer ino;

    g_mutex_lock(&pipe_lock);
    if (pipe_inodes != NULL && g_hash_table_lookup_extended(pipe_inodes, GINT_TO_POINTER(fd), NULL, &ino)) {
        if (fstat(fd, &st) == 0 && S_ISFIFO(st.st_mode) && (gsize) st.st_ino == GPOINTER_TO_SIZE(ino))
            close(fd);
        g_hash_table_remove(pipe_inodes, GINT_TO_POINTER(fd));
    }
    g_mutex_unlock(&pipe_lock);
}

/* Makes a pipe, puts its read and write ends into the two FileDescriptors and returns
 * {read, write}, or null if no pipe can be made. */
JNIEXPORT jintArray JNICALL
Java_com_taldalio_media_GstControl_nativeMakePipe(JNIEnv *env, jobject thiz, jobject read_descriptor,
                                                  jobject write_descriptor)
{
    int fds[2];
    jintArray result;

    if (pipe2(fds, O_CLOEXEC) != 0)
        return NULL;
    remember_pipe_end(fds[0]);
    remember_pipe_end(fds[1]);
    set_descriptor(env, read_descriptor, fds[0]);
    set_descriptor(env, write_descriptor, fds[1]);
    (*env)->CallVoidMethod(env, thiz, set_fds_method, fds[0], fds[1]);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);

    result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}

JNIEXPORT void JNICALL
Java_com_taldalio_media_GstControl_nativeClosePipe(JNIEnv *env, jobject thiz, jint read_fd, jint write_fd)
{
    close_pipe_end(read_fd);
    close_pipe_end(write_fd);
}

JNIEXPORT jint JNICALL
JNI_OnLoad(JavaVM *vm, void *reserved)
{
    java_vm = vm;
    pthread_key_create(&env_key, detach_thread);
    return JNI_VERSION_1_6;
}
