package testutil;

import java.io.IOException;

/**
 * Runs the platform stand-in (stubs/platform/platform.py) on a 127.0.0.1 port for a test, asking
 * the management stand-in at mgmtUrl about sessions: the lines it prints (what it received), its
 * stdin commands (notify, ime, fingerprint, surface, wallpaper, audio...), and stop.
 */
public final class PlatformStandIn extends StandIn {
    /** On a free port. */
    public PlatformStandIn(String mgmtUrl) throws IOException {
        this(mgmtUrl, 0);
    }

    /** On port (0: a free one), e.g. the port of a stopped stand-in the app still points at. */
    public PlatformStandIn(String mgmtUrl, int port) throws IOException {
        super("stubs/platform/platform.py", "--port", String.valueOf(port), "--mgmt", mgmtUrl);
    }
}
