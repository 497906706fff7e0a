/*
 * Runs ping once with a single packet and a wait in whole seconds, collects its combined output
 * and exit code, and fills a PingResult. On a reply, the round-trip time is parsed from the
 * output; on exit code 1 the ping timed out; any other code makes the last output line the error.
 * Only failures to start the process or to see it end are thrown, so an unreachable host is a
 * normal result.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ICMP echo through the system ping command. Throws when the command cannot be run, so that
 * PingTask falls back to InetAddress.isReachable.
 */
public class NativePing {

    /**
     * Matches "time=12.3 ms" or "time<1 ms"; group 1 is the number alone.
     */
    private static final Pattern TIME = Pattern.compile("time[=<]\\s*([0-9.]+)\\s*ms");

    public static PingResult ping(InetAddress ia, int timeoutMs) throws Exception {
        PingResult pingResult = new PingResult(ia);
        // ping waits in whole seconds, at least one
        int timeoutSec = Math.max(1, (timeoutMs + 999) / 1000);
        // The error stream is merged so that ping's error text ends up in output, where lastLine
        // finds it.
        Process process = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(timeoutSec),
                ia.getHostAddress()).redirectErrorStream(true).start();
        String output;
        try {
            // The output is read to its end before waitFor; the stream ends when ping closes it,
            // and the extra five seconds bound the wait after that.
            output = readAll(process.getInputStream());
            if (!process.waitFor(timeoutSec + 5L, TimeUnit.SECONDS)) {
                throw new IOException("ping did not end");
            }
        } finally {
            // destroy in finally ends a process that did not finish; on a normal run it has
            // already ended.
            process.destroy();
        }
        pingResult.fullString = output;
        Matcher matcher = TIME.matcher(output);
        if (process.exitValue() == 0 && matcher.find()) {
            pingResult.isReachable = true;
            // result keeps the whole matched text, e.g. "time=12.3 ms", while timeTaken gets 12.3.
            pingResult.result = matcher.group(0);
            pingResult.timeTaken = Float.parseFloat(matcher.group(1));
        } else {
            pingResult.isReachable = false;
            // exit code 1: no reply within the timeout; anything else: ping could not send, and its
            // last line says why
            if (process.exitValue() == 1) {
                // The requested timeoutMs is recorded, not the rounded-up seconds ping actually
                // waited.
                pingResult.timeTaken = timeoutMs;
                pingResult.error = "Timed Out";
            } else {
                pingResult.error = lastLine(output);
            }
        }
        return pingResult;
    }

    /**
     * Reads until the stream ends and decodes the bytes as UTF-8 only at the end, so a character
     * split across two reads stays whole.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * "a\nb\n" trims to "a\nb" and gives "b"; text with no newline has lastIndexOf -1, so
     * substring(0) returns all of it.
     */
    private static String lastLine(String output) {
        String text = output.trim();
        if (text.isEmpty()) {
            return "ping failed";
        }
        return text.substring(text.lastIndexOf('\n') + 1);
    }
}
