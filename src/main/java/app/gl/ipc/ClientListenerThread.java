/*
 * Runs one thread per GL connection that reads length-prefixed responses from that GL thread's
 * socket and passes each to NuboClientActivity.socketBridge with its process, thread and request
 * id. GLSocketBridge.forwardToThread raises requestId under this object's monitor and then
 * notifies. run reads a new response only while its handled id lags behind requestId, and
 * otherwise waits. The loop ends when the stream fails or a negative length arrives.
 */
package app.gl.ipc;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ClientListenerThread extends Thread {
    public final int processId;
    public final int threadId;
    public int requestId;
    public boolean stopped = false;
    public final DataInputStream input;

    public ClientListenerThread(int processId, int threadId, DataInputStream input) {
        this.processId = processId;
        this.threadId = threadId;
        this.input = input;
        requestId = 0;
    }

    @Override
    public void run() {
        Log.v(TAG, "GLClientListenerThread starting for thread: " + threadId);
        byte buf[] = new byte[4];
        byte resp[] = null;
        // Starts below the initial requestId of 0, so the first pass reads one response at once.
        int handledRequestId = -1;
        try {
            while (!stopped) {
                // Without a newer request id, as after a notifyAllThreads wake-up, the last
                // response is sent again under the same id.
                if (handledRequestId < requestId) {
                    input.readFully(buf);
                    // little-endian length prefix
                    int length = (buf[0] & 0xff) << 0 |
                            (buf[1] & 0xff) << 8 |
                            (buf[2] & 0xff) << 16 |
                            (buf[3] & 0xff) << 24;
                    // For bytes 10 00 00 00 the length is 16; a set top bit in the fourth byte
                    // gives a negative length, which readPayload rejects.
                    resp = readPayload(input, length);
                    handledRequestId = requestId;
                }

                NuboClientActivity.socketBridge.sendResponseToPlatform(processId, threadId, handledRequestId, resp);
                // wait until the next request is forwarded
                synchronized (this) {
                    try {
                        // Woken by forwardToThread after it sets requestId, or by
                        // notifyAllThreads. A requestId set while the previous response was read
                        // or delivered is not waited for: its notify came before this wait.
                        if (handledRequestId >= requestId) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        Log.v(TAG, "lock after sendGLReturnValues interrupted");
                        e.printStackTrace();
                    }
                }
            }
            Log.v(TAG, "GLClientListenerThread closed for thread: " + threadId);
        } catch (IOException e) {
            Log.v(TAG, "GLClientListenerThread closed for thread: " + threadId, e);
        }
    }
    /**
     * Reads exactly length bytes in pieces of at most 8192, so a large declared length does not
     * allocate its full size up front; a stream that ends early throws EOFException from
     * readFully, which ends run.
     */
    private static byte[] readPayload(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid response length: " + length);
        }
        // grow the buffer only as data actually arrives
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        // E.g. length 20000 reads 8192, 8192, then 3616; length 0 skips the loop and returns an
        // empty array.
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    static public final String TAG = ClientListenerThread.class.getName();
}
