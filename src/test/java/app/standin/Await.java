/*
 * Polls a condition while idling the Robolectric main looper, so callbacks that the code's
 * background threads post there actually run. until fails the test once its deadline passes;
 * idleFor just waits out the time.
 */
package app.standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, for work done on the code's own threads.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before each check, so anything posted since the last round is delivered before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met at the last moment
            // still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // The 20 ms sleep between rounds gives the other threads time to progress.
            Thread.sleep(20);
        }
    }

    /**
     * Lets the code's threads run for a while, idling the main looper.
     */
    public static void idleFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
