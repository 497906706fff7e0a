/*
 * Routes GL command bytes from the platform to a local socket per process and GL thread, starting
 * a GLServerThread and a ClientListenerThread for each pair on first use. connections maps process
 * id, then thread id, to a ThreadConnection holding the output stream, the socket and both
 * threads. forwardToThread creates the connection when it is missing, lets the listener deliver
 * the response to the previous request, then writes the new bytes. The listener hands responses
 * back through sendResponseToPlatform. notifyAllThreads wakes every listener, and surfaceOf finds
 * the surface attached to a GL thread.
 */
package app.gl.ipc;

import android.annotation.TargetApi;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.SparseArray;
import android.view.Surface;

import com.taldalio.opengl.GLServerThread;
import com.taldalio.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import app.client.handlers.CommandDispatcher;
import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.SurfaceManager;
import app.stream.OutStreamManager;

@TargetApi(17)
public class GLSocketBridge {
    /**
     * Filled in by forwardToThread on the first request for its process and thread.
     */
    public static class ThreadConnection {
        public DataOutputStream output;
        public LocalSocket socket;
        public GLServerThread serverThread;
        public ClientListenerThread listener;
    }

    public static SparseArray<SparseArray<ThreadConnection>> connections = new SparseArray<SparseArray<ThreadConnection>>();

    /**
     * Only the first size bytes of buf are written; a negative prevId leaves the listener's
     * requestId unchanged.
     */
    public static void forwardToThread(int processId, int threadId, byte[] buf, int size, int prevId) {
        SparseArray<ThreadConnection> threads = connections.get(processId);
        if (threads == null) {
            threads = new SparseArray<ThreadConnection>();
            connections.put(processId, threads);
        }
        ThreadConnection connection = threads.get(threadId);

        if (connection == null) {
            Log.v("NuboOpenGLUtils", "Starting GLThreads for process " + processId + " thread " + threadId);
            connection = new ThreadConnection();
            threads.put(threadId, connection);

            // The server thread gets the surface currently attached to this GL thread, or null
            // when none is attached.
            connection.serverThread = new GLServerThread(threadId, surfaceOf(processId, threadId));
            connection.serverThread.start();

            LocalSocket socket = new LocalSocket();
            LocalSocketAddress addr = null;
            InputStream input = null;
            OutputStream output = null;
            // Retries every 50 ms with no limit, so the call blocks until a connection to the
            // abstract-namespace name Th_ plus the thread id succeeds.
            while (output == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    addr = new LocalSocketAddress("Th_" + threadId, LocalSocketAddress.Namespace.ABSTRACT);
                    Log.v("NuboOpenGLUtils", "logEB: Connecting from client to " + addr.getName());
                    socket.connect(addr);
                    Log.v("NuboOpenGLUtils", "logEB: Connected from client to " + addr.getName());
                    output = socket.getOutputStream();
                    input = socket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Output without input means getInputStream failed after connecting; the socket is
            // closed, the server thread is interrupted, and nothing is written.
            if (input == null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.v("NuboOpenGLUtils", "Error: Could not open socket");
                connection.serverThread.interrupt();
                connection = null;
            } else {
                connection.listener = new ClientListenerThread(processId, threadId, new DataInputStream(input));
                connection.listener.start();

                connection.output = new DataOutputStream(output);
                connection.socket = socket;

                try {
                    // Each new connection sends the int 4 first, as four big-endian bytes, before
                    // any forwarded buffer.
                    connection.output.writeInt(4);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        if (connection == null) {
            return;
        }

        // Setting requestId under the listener's monitor and notifying releases it to read and
        // deliver the response for prevId; this happens before buf is written.
        if (prevId >= 0) {
            synchronized (connection.listener) {
                connection.listener.requestId = prevId;
                connection.listener.notifyAll();
            }
        }

        try {
            connection.output.write(buf, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes each listener without changing its requestId, so each one resends its last response.
     */
    public static void notifyAllThreads() {
        for (int k = 0; k < connections.size(); k++) {
            int processId = connections.keyAt(k);
            SparseArray<ThreadConnection> threads = connections.get(processId);
            for (int t = 0; t < threads.size(); t++) {
                int threadId = threads.keyAt(t);
                ThreadConnection connection = threads.get(threadId);
                synchronized (connection.listener) {
                    connection.listener.notifyAll();
                }
            }
        }
    }

    /**
     * The surface of the process's view attached to the GL thread
     * (NuboClientActivity.attachSurfaceToThread), or null.
     */
    public static Surface surfaceOf(int processId, int threadId) {
        HashMap<Long, RemoteSurfaceView> views = SurfaceManager.getInstance().surfacesByProcess.get(processId);
        if (views != null) {
            // The first attached view with this thread id wins; the keys of the views map are not
            // used.
            for (RemoteSurfaceView view : views.values()) {
                if (view.attached && view.threadId == threadId) {
                    return view.holder.getSurface();
                }
            }
        }
        return null;
    }

    /**
     * A GL thread's response, to be sent to the platform.
     */
    public void sendResponseToPlatform(int processId, int threadId, int requestId, byte[] resp) {
        OutStreamManager.getInstance().sendCmd(CommandDispatcher.GL_RESPONSE, processId, threadId, requestId, resp);
    }

}
