/*
 * Shared base for the app's Robolectric tests: one StubServer that serves files from stubs/data is
 * started once for the whole JVM, and its address is published as a system property. Each test
 * class and each test then resets the shared state that earlier tests may have left behind.
 */
package hu.pj.updater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.install.ApkManager;

import stubserver.StubServer;

/**
 * Runs the tests against the stand-in server on a free loopback port; the app finds it through
 * the hu.pj.updater.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The server field is static, so it survives from one test class to the next and is
        // started only once; start(0) picks a free port and returns the address stored in the
        // property.
        if (server == null) {
            server = new StubServer(new File("stubs/data"));
            System.setProperty("hu.pj.updater.server", server.start(0));
        }
        // Reset for every class so that a catalogue or refusing mode set by an earlier class does
        // not leak.
        server.setCatalogue(null);
        server.setRefusing(false);
    }

    /**
     * Activities of earlier tests, never destroyed, stay ApkManager listeners otherwise.
     */
    @Before
    public void forgetEarlierListeners() {
        ReflectionHelpers.<List<?>>getStaticField(ApkManager.class, "listeners").clear();
    }

    /**
     * Runs the main looper until the condition holds; the app's network calls finish on their own
     * threads and post back to it.
     */
    protected static void waitFor(final BooleanSupplier condition) {
        // Polls for at most ten seconds of wall-clock time.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main looper, and the short sleep gives the
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        // A final idle and recheck let a condition that came true just at the deadline still pass;
        // otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
