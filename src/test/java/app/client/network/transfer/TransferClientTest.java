package app.client.network.transfer;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x509.GeneralName;

import app.net.listener.TransferListener;
import app.net.status.ErrorType;
import testutil.TrustedCertificate;

/**
 * TransferClient's error and close paths against a one-connection HTTP server on 127.0.0.1 (the
 * network test's bandwidth test takes the transfers themselves).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferClientTest {

    interface Handler {
        void handle(InputStream in, OutputStream out) throws IOException;
    }

    private ServerSocket server;
    private ServerSocketFactory sockets = ServerSocketFactory.getDefault();
    private final TransferClient client = new TransferClient();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String serve(final Handler handler) throws IOException {
        server = sockets.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                handler.handle(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // the client went away
            }
        });
        t.setDaemon(true);
        t.start();
        client.listeners.add(new TransferListener() {
            public void onUploadProgress(float p, TransferResult r) { }
            public void onDownloadProgress(float p, TransferResult r) { }
            public void onUploadFinished(TransferResult r) { events.add("uploaded"); }
            public void onDownloadFinished(TransferResult r) { events.add("downloaded"); }
            public void onUploadError(ErrorType e, String m) { events.add("upload error " + e); }
            public void onDownloadError(ErrorType e, String m) { events.add("download error " + e + " " + m); }
            public void onInterruption() { events.add("stopped"); }
        });
        // the port in the host wins over port 80
        return "127.0.0.1:" + server.getLocalPort();
    }

    @After
    public void close() throws IOException {
        server.close();
    }

    private static String headers(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            sb.append((char) in.read());
        }
        return sb.toString();
    }

    private static void reply(OutputStream out, String status, int length) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[length]);
        out.flush();
    }

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadErrorStatusIsAFailure() throws Exception {
        client.download(serve((in, out) -> {
            headers(in);
            reply(out, "401 Unauthorized", 10);
        }), 80, "/file");
        assertEquals("download error INVALID_HTTP_RESPONSE Error status code 401", next());
    }

    @Test
    public void uploadRefusedBeforeTheBodyIsAnUploadError() throws Exception {
        client.upload(serve((in, out) -> {
            headers(in);
            reply(out, "403 Forbidden", 0);
        }), 80, "/up", 5_000_000);
        assertEquals("upload error CONNECTION_ERROR", next());
    }

    @Test
    public void forcedCloseEndsWithoutError() throws Exception {
        client.download(serve((in, out) -> {
            headers(in);
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            client.worker.forceClose = true;
            client.worker.closeConnection();
        }), 80, "/file");
        assertEquals("stopped", next());
    }

    @Test
    public void tlsDownloadRefusesACertificateForAnotherHost() throws Exception {
        assertEquals("download error CONNECTION_ERROR download: certificate does not match 127.0.0.1",
                tlsDownload(new GeneralName(GeneralName.dNSName, "server.example")));
    }

    /** A download on port 443 (TLS) from a server whose certificate, for name, the device trusts. */
    private String tlsDownload(GeneralName name) throws Exception {
        TrustedCertificate cert = new TrustedCertificate(name);
        sockets = cert.serverContext().getServerSocketFactory();
        SSLContext before = SSLContext.getDefault();
        cert.trust();
        try {
            client.download(serve((in, out) -> {
                headers(in);
                reply(out, "200 OK", 10);
            }), 443, "/file");
            return next();
        } finally {
            SSLContext.setDefault(before);
        }
    }
}
