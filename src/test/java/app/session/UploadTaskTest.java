/*
 * Runs UploadTask against an HttpServer on 127.0.0.1. The server's validate path answers with a
 * fixed JSON reply, and its upload path records the query it was called with. The test reads the
 * task's result from its future. A recorded query that is still null shows the upload path was
 * never reached.
 */
package app.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.ActivatedApp;

/**
 * The camera's upload fallback against a management server on 127.0.0.1: a refused login uploads
 * nothing (the session camera test takes the upload's own path).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private HttpServer server;
    private String validateReply;
    private String uploadQuery;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mgmt/validate", exchange -> {
            byte[] reply = validateReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/mgmt/upload", exchange -> {
            uploadQuery = exchange.getRequestURI().getQuery();
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private boolean upload(File file) throws Exception {
        String mgmtUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/mgmt";
        ActivatedApp.start(mgmtUrl);
        UploadTask task = new UploadTask(RuntimeEnvironment.getApplication(), mgmtUrl + "/validate?username=u&deviceid=d",
                file.getPath(), false, 77, 1234);
        // The ten-second bound makes a hung task fail the test instead of blocking it.
        return task.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void refusedLoginUploadsNothing() throws Exception {
        // A status of 0 in the validate reply is the refused login.
        validateReply = "{\"status\":0}";

        assertFalse(upload(File.createTempFile("tmp", ".jpg")));
        assertNull(uploadQuery);
    }
}
