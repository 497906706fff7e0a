package com.taldalio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordReaderTest {

    @Test
    public void microphonePcmReachesThePipelineAppsrc() throws Exception {
        // Robolectric's audio service has no recording configurations: give AudioRecord an empty list
        Class<?> service = Class.forName("android.media.IAudioService");
        ReflectionHelpers.setStaticField(Class.forName("android.media.AudioRecordingMonitorImpl"), "sService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> new ArrayList<>()));
        AudioManager.AudioParams params = new AudioManager.AudioParams();
        params.recordStarted = true;
        LinkedBlockingQueue<MediaBuffer> appsrc = new LinkedBlockingQueue<>();
        RecordReader reader = new RecordReader(params, 8000);

        reader.start(null, appsrc::add);
        MediaBuffer first = appsrc.poll(5, TimeUnit.SECONDS);
        reader.stop();

        assertNotNull(first);
        assertEquals(80, first.bb.capacity());
    }
}
