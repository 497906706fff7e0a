package testutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the platform stand-in (stubs/platform/platform.py) on a 127.0.0.1 port for a test, asking
 * the management stand-in at mgmtUrl about sessions: the lines it prints (what it received), its
 * stdin commands, and stop.
 */
public final class PlatformStandIn implements AutoCloseable {
    private final Process process;
    private final Writer stdin;
    private final List<String> lines = new ArrayList<>();
    public final int port;

    /** On a free port. */
    public PlatformStandIn(String mgmtUrl) throws IOException {
        this(mgmtUrl, 0);
    }

    /** On port (0: a free one), e.g. the port of a stopped stand-in the app still points at. */
    public PlatformStandIn(String mgmtUrl, int port) throws IOException {
        process = new ProcessBuilder("python3", "-u", "stubs/platform/platform.py", "--port", String.valueOf(port),
                "--mgmt", mgmtUrl).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("LISTENING ")) {
            process.destroy();
            throw new IOException("platform stand-in did not start: " + first);
        }
        this.port = Integer.parseInt(first.substring(10).trim());
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "platform-stand-in-out");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The first printed line that contains text and was not returned before; waits up to 15 s
     * of real time for it, running the test's main looper meanwhile (the app's UI work).
     */
    public String awaitLine(String text) {
        return Screens.await(() -> {
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line != null && line.contains(text)) {
                        lines.set(i, null);
                        return line;
                    }
                }
                return null;
            }
        });
    }

    /** Sends one of its stdin commands (notify, ime, fingerprint, surface, wallpaper...). */
    public void command(String line) throws IOException {
        stdin.write(line + "\n");
        stdin.flush();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
