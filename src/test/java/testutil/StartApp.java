package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What scripts/start.sh runs (through Maven's test runner, -Dtest=StartApp): starts the app from
 * its launcher intent under Robolectric, with the management URL setting at -Dmgmt.url, and prints
 * each screen it reaches with the texts it shows, until no new screen comes for 5 s. It taps
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Screens.reset(System.getProperty("mgmt.url"));
        Activity screen = Screens.launch();
        while (screen != null) {
            System.out.println("SCREEN " + screen.getClass().getName());
            for (String text : Screens.texts(screen)) {
                System.out.println("    " + text.replace('\n', ' '));
            }
            screen = null;
            for (long end = System.currentTimeMillis() + 5000; screen == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screen = Screens.open(next);
                } else if (next != null) {
                    System.out.println("INTENT " + next);
                }
                Thread.sleep(10);
            }
        }
    }
}
