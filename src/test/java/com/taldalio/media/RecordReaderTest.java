package com.taldalio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.AudioRecordStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordReaderTest {

    @Test
    public void microphonePcmReachesThePipelineAppsrc() throws Exception {
        AudioRecordStandIn.install();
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
