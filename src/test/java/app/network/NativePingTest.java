package app.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/** Needs the system ping (iputils-ping). */
public class NativePingTest {

    @Test
    public void loopbackAnswersWithItsTime() throws Exception {
        PingResult result = NativePing.ping(InetAddress.getByName("127.0.0.1"), 1000);
        assertTrue(result.isReachable);
        assertNull(result.error);
        assertTrue(result.timeTaken > 0 && result.timeTaken < 1000);
    }

    @Test
    public void refusedPingGivesItsMessageAsError() throws Exception {
        // ping sends nothing to the broadcast address without -b and says so
        PingResult result = NativePing.ping(InetAddress.getByName("255.255.255.255"), 1000);
        assertFalse(result.isReachable);
        assertTrue(result.error, result.error.contains("broadcast"));
    }
}
