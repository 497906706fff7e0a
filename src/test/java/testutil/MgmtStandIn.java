/*
 * Starts the management script through StandIn and builds its base URL from the port StandIn
 * reports. Tests then combine three helpers. awaitLine blocks until the script prints a matching
 * line. admin changes user settings through /admin/set. get fetches any path, or a printed URL,
 * and returns the body even on HTTP errors.
 */
package testutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Runs the management stand-in (stubs/mgmt/server.py) on a free 127.0.0.1 port for a test: its base
 * URL, the lines it prints (activation links, SMS codes, reset links), its admin calls, and stop.
 */
public final class MgmtStandIn extends StandIn {
    /** http://127.0.0.1:port, the value for PREF_MGMT_IP. */
    public final String url;

    public MgmtStandIn() throws IOException {
        // Port 0 is passed to the script; url is built from the port that StandIn holds once super
        // has returned.
        super("stubs/mgmt/server.py", "--port", "0");
        url = "http://127.0.0.1:" + port;
    }

    /**
     * The newest printed line that contains text and was not returned before (older such lines
     * count as returned too), waiting up to 10 s for one.
     */
    @Override
    public String awaitLine(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (lines) {
            while (true) {
                String found = null;
                // Every matching line is set to null and the last one wins. Example: with "EMAIL x
                // 1", "other", "EMAIL x 2" printed, awaitLine("EMAIL x") returns "EMAIL x 2", and
                // a second call waits for a new match.
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line != null && line.contains(text)) {
                        lines.set(i, null);
                        found = line;
                    }
                }
                if (found != null) {
                    return found;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // The message lists what remains; null entries are lines already returned.
                    throw new AssertionError("stand-in printed no line with \"" + text + "\"; printed: " + lines);
                }
                // wait releases the lock on lines while sleeping, for at most the time left, then
                // the list is scanned again.
                lines.wait(left);
            }
        }
    }

    /**
     * Sets settings (key, value, key, value...) of the user, who is created when new, or with a
     * null email the server's own.
     */
    public String admin(String email, String... keysAndValues) throws IOException {
        StringBuilder query = new StringBuilder("/admin/set?");
        if (email != null) {
            query.append("email=").append(enc(email));
        }
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            query.append('&').append(enc(keysAndValues[i])).append('=').append(enc(keysAndValues[i + 1]));
        }
        return get(query.toString());
    }

    /** GETs a path of the stand-in, or a full URL it printed, and returns the body. */
    public String get(String pathOrUrl) throws IOException {
        // A value starting with "http" is used as a full URL; anything else is appended to url.
        HttpURLConnection con = (HttpURLConnection) new URL(pathOrUrl.startsWith("http") ? pathOrUrl : url + pathOrUrl).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        // For codes 400 and above the error stream is read, so the body comes back instead of an
        // exception; a null stream gives "".
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
