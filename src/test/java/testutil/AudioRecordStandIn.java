package testutil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.robolectric.util.ReflectionHelpers;

/** Robolectric's audio service has no recording configurations: AudioRecord gets an empty list. */
public final class AudioRecordStandIn {
    private AudioRecordStandIn() {
    }

    public static void install() throws ClassNotFoundException {
        Class<?> service = Class.forName("android.media.IAudioService");
        // Every call on the proxy, whatever its method, returns a new empty ArrayList. Both
        // classes are looked up by name, and ClassNotFoundException propagates if either is
        // absent.
        ReflectionHelpers.setStaticField(Class.forName("android.media.AudioRecordingMonitorImpl"), "sService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> new ArrayList<>()));
    }
}
