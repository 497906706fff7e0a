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
 * Runs a stand-in under stubs/ (a Python script whose first line is "LISTENING <port>") for a
 * test: the lines it prints, its stdin commands, and stop. As it is, the audio peer
 * (stubs/audio/audio_peer.py).
 */
public class StandIn implements AutoCloseable {
    private final Process process;
    private final Writer stdin;
    protected final List<String> lines = new ArrayList<>();
    public final int port;

    /** Starts python3 script with args. */
    public StandIn(String script, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("python3", "-u", script));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("LISTENING ")) {
            process.destroy();
            throw new IOException(script + " did not start: " + first);
        }
        port = Integer.parseInt(first.substring(10).trim());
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
        }, script + "-out");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The first printed line that contains text and was not returned before; waits up to 15 s
     * of real time for it, running the test's main looper meanwhile (the app's UI work).
     */
    public String awaitLine(String text) throws InterruptedException {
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

    /** Sends a line to its stdin (the platform stand-in's commands). */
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
