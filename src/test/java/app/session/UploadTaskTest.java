package app.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera's upload fallback against a management server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private HttpServer server;
    private String validateReply;
    private String uploadQuery;
    private byte[] uploadBody;

    @Before
    public void startServer() throws Exception {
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
            uploadBody = exchange.getRequestBody().readAllBytes();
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
        String loginUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/mgmt/validate?username=u&deviceid=d";
        UploadTask task = new UploadTask(RuntimeEnvironment.getApplication(), loginUrl, file.getPath(), false, 77, 1234);
        return task.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void pictureIsPostedWithTheLoginToken() throws Exception {
        validateReply = "{\"status\":1,\"loginToken\":\"tok/1\"}";
        File picture = File.createTempFile("tmp", ".jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});

        assertTrue(upload(picture));
        assertEquals("loginToken=tok/1&destPath=Camera/1234_77.jpg", uploadQuery);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), uploadBody);
    }

    @Test
    public void refusedLoginUploadsNothing() throws Exception {
        validateReply = "{\"status\":0}";

        assertFalse(upload(File.createTempFile("tmp", ".jpg")));
        assertNull(uploadQuery);
    }
}
