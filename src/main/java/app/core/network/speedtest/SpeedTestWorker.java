/*
 * Performs bandwidth transfers over a raw socket, writing the HTTP request by hand and parsing the
 * reply with HttpFrame. A download runs wholly on the receive thread: request, headers, then a
 * counted read of Content-Length bytes, reporting whenever the whole percentage changes. An upload
 * writes its body on the send thread while a reader on the receive thread waits for the server's
 * answer. An AtomicBoolean lets only the first of them report the outcome, and a latch lets the
 * reader wait for the writer's last chunk. Every listener call goes through the single progress
 * thread.
 */
package app.core.network.speedtest;

import com.taldalio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.client.network.transfer.TransferResult;
import app.login.ParamValidator;
import app.net.listener.TransferListener;
import app.net.status.ErrorType;
import app.net.status.StorageType;
import app.net.status.TransferDirection;
import fr.bmartel.protocol.http.HttpFrame;
import fr.bmartel.protocol.http.states.HttpStates;

/**
 * Runs the transfers of one TransferClient over a plain socket, or TLS when the port asked for is
 * 443. sendExecutor connects and writes, receiveExecutor reads, and progressExecutor calls the
 * listeners in order. Setting forceClose and calling closeConnection stops a transfer; its
 * listeners then get onInterruption (or nothing for a timeout) instead of an error.
 */
public class SpeedTestWorker {

    private static final String TAG = "SpeedTestWorker";
    /**
     * Limits in milliseconds; READ_TIMEOUT also bounds how long an upload reply waits on the body
     * latch.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;
    /**
     * Largest piece read or written at once, 65,536 bytes; a 200,000-byte upload goes out as three
     * full chunks and one of 3,392.
     */
    private static final int CHUNK = 64 * 1024;

    /**
     * Both are written by callers and by the worker threads and read across them, hence volatile.
     */
    public volatile TransferDirection transferDirection = TransferDirection.NONE;
    public volatile boolean forceClose = false;

    /**
     * Three separate single threads: an upload's writer and reply reader must run side by side,
     * and the progress thread keeps listener calls off both I/O threads and in queue order.
     */
    public ExecutorService progressExecutor = newSingleThread("transfer-progress");
    public ExecutorService sendExecutor = newSingleThread("transfer-send");
    public ExecutorService receiveExecutor = newSingleThread("transfer-receive");

    private final List<TransferListener> listeners;
    /**
     * Socket of the current transfer, so that closeConnection on another thread can break a
     * blocked connect, read or write.
     */
    private volatile Socket socket;

    public SpeedTestWorker(List<TransferListener> listeners) {
        this.listeners = listeners;
    }

    // one thread, kept only while there is work, so a finished client leaves no thread behind
    private static ExecutorService newSingleThread(final String name) {
        // Core and maximum size 1 with an unbounded queue, so extra tasks wait in order instead of
        // being rejected; daemon threads never keep the JVM alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name);
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public void startDownload(final String host, final int port, final String uri) {
        // Cleared before queuing so that a stop requested for an earlier transfer does not cancel
        // this one.
        forceClose = false;
        transferDirection = TransferDirection.DOWNLOAD;
        run(receiveExecutor, new Runnable() {
            @Override
            public void run() {
                download(host, port, uri);
            }
        });
    }

    public void startUpload(final String host, final int port, final String uri, final int size) {
        forceClose = false;
        transferDirection = TransferDirection.UPLOAD;
        // The writer runs on sendExecutor; upload then queues its reply reader on receiveExecutor,
        // so a download running there delays that reader until it ends.
        run(sendExecutor, new Runnable() {
            @Override
            public void run() {
                upload(host, port, uri, size);
            }
        });
    }

    public void closeConnection() {
        // Reading the field and nulling it first means a second call, for example from both sides
        // of a failed upload, finds null and does nothing.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "closeConnection: " + e.getMessage());
            }
        }
    }

    public void shutdownExecutors() {
        // shutdownNow interrupts running tasks and discards queued ones, including listener calls
        // not yet delivered; afterwards run logs and drops any new transfer.
        progressExecutor.shutdownNow();
        sendExecutor.shutdownNow();
        receiveExecutor.shutdownNow();
    }

    private void download(String host, int port, String uri) {
        try {
            Socket s = connect(host, port);
            // Connection: close asks the server to end the connection after the reply; the body
            // length is still taken from Content-Length, not from end of stream.
            s.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            final HttpFrame frame = readResponse(in);
            // null means readResponse has already told the listeners.
            if (frame == null) {
                return;
            }
            // Sampled now on this thread because the flag may change before the callback runs on
            // the progress thread; when it is set, an error becomes onInterruption.
            final boolean closed = forceClose;
            if (frame.getStatusCode() != 200) {
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        for (TransferListener l : listeners) {
                            if (closed)
                                l.onInterruption();
                            else
                                l.onDownloadError(ErrorType.INVALID_HTTP_RESPONSE, "Error status code " + frame.getStatusCode());
                        }
                    }
                });
                return;
            }
            dispatch(new Runnable() {
                @Override
                public void run() {
                    // Queued on every 200 reply with the frame and the sampled flag; what the
                    // listeners hear about the length is decided in ParamValidator.
                    ParamValidator.notifyContentLengthError(closed, listeners, frame);
                }
            });
            final long total = frame.getContentLength();
            // With no positive length there is nothing to count, so the method ends with no
            // finished report; finally still closes the socket.
            if (total <= 0) {
                return;
            }
            byte[] buffer = new byte[CHUNK];
            long received = 0;
            int percent = -1;
            long start = System.nanoTime();
            while (received < total) {
                // Never asks for more than remains, so no byte past Content-Length is read; the
                // int cast holds because the minimum is at most CHUNK. End of stream throws and
                // becomes a connection error.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, total - received));
                if (n < 0) {
                    throw new IOException("connection closed after " + received + " of " + total + " bytes");
                }
                received += n;
                // The first read always reports because percent starts at -1. For example, of
                // 1,000,000 bytes, 65,536 gives 6 and 131,072 gives 13, so there are at most 101
                // reports. The long division avoids overflow.
                if ((int) (received * 100 / total) != percent) {
                    percent = (int) (received * 100 / total);
                    final float p = percent;
                    final TransferResult report = new TransferResult(received, System.nanoTime() - start);
                    dispatch(new Runnable() {
                        @Override
                        public void run() {
                            for (TransferListener l : listeners) {
                                l.onDownloadProgress(p, report);
                            }
                        }
                    });
                }
            }
            // The clock started after the headers, so connection and header time do not lower the
            // rate.
            final TransferResult result = new TransferResult(received, System.nanoTime() - start);
            dispatch(new Runnable() {
                @Override
                public void run() {
                    for (TransferListener l : listeners) {
                        l.onDownloadFinished(result);
                    }
                }
            });
        } catch (SocketTimeoutException e) {
            // Caught before IOException because SocketTimeoutException is a subclass of it; true
            // marks the download side here, as false does in upload.
            final boolean closed = forceClose;
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ParamValidator.notifySocketTimeout(closed, listeners, true, "download: " + e.getMessage());
                }
            });
        } catch (IOException e) {
            final boolean closed = forceClose;
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ParamValidator.notifyConnectionError(closed, listeners, true, "download: " + e.getMessage());
                }
            });
        } finally {
            // Runs on every path, including the early returns, so the socket is closed and the
            // direction reset.
            closeConnection();
            transferDirection = TransferDirection.NONE;
        }
    }

    private void upload(final String host, int port, String uri, final int size) {
        // The reply is read while the body is still being written, so an early error answer
        // is seen; whichever side ends the upload first reports it, and only once.
        final AtomicBoolean reported = new AtomicBoolean(false);
        // Bytes written so far; the reader uses it to tell a slow upload from a stalled one and to
        // check that the body was complete.
        final AtomicLong sent = new AtomicLong();
        // Released in finally whether the body finished or failed, so the reader's await never
        // outlasts the writer.
        final CountDownLatch bodySent = new CountDownLatch(1);
        try {
            final Socket s = connect(host, port);
            OutputStream out = s.getOutputStream();
            out.write(("POST " + uri + " HTTP/1.1\r\nHost: " + host
                    + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + size
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The clock starts once the headers are out, and the reader gets the same start, so
            // both rates count from one point.
            final long start = System.nanoTime();
            run(receiveExecutor, new Runnable() {
                @Override
                public void run() {
                    readUploadReply(s, size, sent, bodySent, start, reported);
                }
            });
            // The whole body is held in memory; with size 0 the loop never runs, so the percentage
            // division below is never reached.
            byte[] body = new byte[size];
            new Random().nextBytes(body);
            int percent = -1;
            for (int offset = 0; offset < size; offset += CHUNK) {
                int length = Math.min(CHUNK, size - offset);
                out.write(ParamValidator.readBytes(StorageType.RAM_STORAGE, body, null, offset, length));
                // Counted only after write returns; for example, size 100,000 moves sent to 65,536
                // and then to 100,000, reporting 65 and then 100 percent.
                sent.set(offset + length);
                if ((int) (sent.get() * 100 / size) != percent) {
                    percent = (int) (sent.get() * 100 / size);
                    final float p = percent;
                    final TransferResult report = new TransferResult(sent.get(), System.nanoTime() - start);
                    dispatch(new Runnable() {
                        @Override
                        public void run() {
                            for (TransferListener l : listeners) {
                                l.onUploadProgress(p, report);
                            }
                        }
                    });
                }
            }
            // On success the writer neither closes nor reports; the reader owns the socket from
            // here and sends the final result.
            out.flush();
        } catch (IOException e) {
            // Only the first side to fail reports. If the reader has already reported an error
            // status that made the server close, this write error stays silent.
            if (reported.compareAndSet(false, true)) {
                uploadError(e);
                // Closing here also unblocks the reader, whose read then fails and, finding
                // reported already set, stays silent.
                closeConnection();
                transferDirection = TransferDirection.NONE;
            }
        } finally {
            bodySent.countDown();
        }
    }

    private void readUploadReply(Socket s, int size, AtomicLong sent, CountDownLatch bodySent, long start,
                                 AtomicBoolean reported) {
        try {
            // Pushback lets the first byte be read alone, so a timeout can be retried, and then
            // put back for HttpFrame to parse the whole status line.
            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            int first;
            while (true) {
                // For example, before is 131,072 and sent is 196,608 after a 10 s timeout, so the
                // wait repeats; if sent is unchanged or the body is already complete, the timeout
                // is thrown.
                long before = sent.get();
                try {
                    first = in.read();
                    break;
                } catch (SocketTimeoutException e) {
                    // a slow upload is still going out: wait on; a stalled one times out
                    if (before >= size || sent.get() == before)
                        throw e;
                }
            }
            if (first < 0) {
                // End of stream before any reply byte; uploadError reports it as a connection
                // error.
                throw new IOException("connection closed after " + sent.get() + " of " + size + " bytes");
            }
            in.unread(first);
            final HttpFrame frame = readResponse(in);
            if (frame == null) {
                // readResponse has reported it
                reported.set(true);
                return;
            }
            // a server answers 200 once it has the body; the writer may not have counted its last
            // chunk yet
            if (frame.getStatusCode() == 200) {
                // Waits at most READ_TIMEOUT for the writer's finally; if that runs out it goes
                // on, and the byte check below decides.
                bodySent.await(READ_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            // Claimed before any dispatch, so the writer's catch, which may fire once
            // closeConnection below breaks its write, stays silent.
            if (!reported.compareAndSet(false, true)) {
                return;
            }
            final boolean closed = forceClose;
            final long done = sent.get();
            // Any status other than 200, or a 200 before all size bytes were counted, goes out as
            // a connection error carrying the status and the byte count.
            if (frame.getStatusCode() != 200 || done < size) {
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        ParamValidator.notifyConnectionError(closed, listeners, false,
                                "upload: status code " + frame.getStatusCode() + " after " + done + " of " + size + " bytes");
                    }
                });
                return;
            }
            final TransferResult result = new TransferResult(done, System.nanoTime() - start);
            dispatch(new Runnable() {
                @Override
                public void run() {
                    for (TransferListener l : listeners) {
                        l.onUploadFinished(result);
                    }
                }
            });
        } catch (IOException e) {
            if (reported.compareAndSet(false, true)) {
                uploadError(e);
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting on the latch: only a log line, and reported stays unset,
            // so the writer may still report its own failure.
            Log.e(TAG, "upload reply: interrupted");
        } finally {
            // Runs after the outcome is queued; it also ends the writer if it is still sending.
            closeConnection();
            transferDirection = TransferDirection.NONE;
        }
    }

    private void uploadError(final IOException e) {
        // Sampled once for both branches; a timeout goes to notifySocketTimeout and any other
        // error to notifyConnectionError, with false marking the upload side.
        final boolean closed = forceClose;
        if (e instanceof SocketTimeoutException)
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ParamValidator.notifySocketTimeout(closed, listeners, false, "upload: " + e.getMessage());
                }
            });
        else
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ParamValidator.notifyConnectionError(closed, listeners, false, "upload: " + e.getMessage());
                }
            });
    }

    /**
     * Reads the status line and the headers; a parse error goes to the listeners (onDownloadError,
     * or onInterruption when closed) and gives null.
     */
    private HttpFrame readResponse(InputStream in) throws IOException {
        final HttpFrame frame = new HttpFrame();
        try {
            // Status line first, then headers; each failure is reported on its own and stops
            // parsing.
            final HttpStates status = frame.decodeFrame(in);
            final boolean closed = forceClose;
            if (status != HttpStates.HTTP_FRAME_OK) {
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        ParamValidator.notifyHttpFrameError(closed, listeners, status);
                    }
                });
                return null;
            }
            final HttpStates headers = frame.parseHeader(in);
            if (headers != HttpStates.HTTP_FRAME_OK) {
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        ParamValidator.notifyHttpHeaderError(closed, listeners, headers);
                    }
                });
                return null;
            }
        } catch (InterruptedException e) {
            // Rewrapped so callers handle only IOException, which their catch blocks report as a
            // connection error.
            throw new IOException("interrupted", e);
        }
        return frame;
    }

    private Socket connect(String host, int port) throws IOException {
        // TLS is chosen from the port argument before host is examined. So "name:8443" with port
        // 443 uses TLS on 8443, and "name:443" with port 80 uses plain text on 443.
        boolean tls = port == 443;
        String name = host;
        int colon = host.lastIndexOf(':');
        // Only a single colon counts as a port separator, so a host with several colons is used
        // whole with the given port; a colon at index 0 is ignored.
        if (colon > 0 && host.indexOf(':') == colon) {
            name = host.substring(0, colon);
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IOException("bad port in " + host);
            }
        }
        Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        // Stored before connecting so that closeConnection can abort a connect that hangs.
        socket = s;
        s.connect(new InetSocketAddress(name, port), CONNECT_TIMEOUT);
        // Every later read on this socket times out after READ_TIMEOUT; a download reports it,
        // while the upload reader retries as long as bytes still go out.
        s.setSoTimeout(READ_TIMEOUT);
        // An SSL socket checks no host name, so the certificate must name the host.
        if (tls && !HttpsURLConnection.getDefaultHostnameVerifier().verify(name, ((SSLSocket) s).getSession())) {
            throw new IOException("certificate does not match " + name);
        }
        // Checked after connecting, so a stop requested during connect ends the transfer as an
        // error that the catch reports with closed set.
        if (forceClose) {
            throw new IOException("closed");
        }
        return s;
    }

    private void run(ExecutorService executor, Runnable task) {
        try {
            // A shut-down executor rejects the task; it is then dropped, along with any listener
            // call it carries, leaving only a log line.
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "transfer not started, worker is shut down");
        }
    }

    private void dispatch(Runnable callback) {
        // Every listener call passes through here onto one progress thread, so listeners never get
        // two callbacks at once and get them in the order queued.
        run(progressExecutor, callback);
    }
}
