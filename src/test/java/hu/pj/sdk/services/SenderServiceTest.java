/*
 * Tests SenderService, which delivers requests waiting in SendLog. The run helper builds the
 * service with a given start intent, issues one start command and waits until the service stops
 * itself, so each check sees the result of a finished pass. The tests read SendLog's record count
 * and what the test server stored, and switch server refusal through ServerTestBase's shared
 * server.
 */
package hu.pj.sdk.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.report.Apk;
import feedback.FeedbackDialog;
import hu.pj.updater.FeedbackDialogTest;
import hu.pj.updater.MainActivity;
import hu.pj.updater.ServerTestBase;
import sendlog.SendLog;

public class SenderServiceTest extends ServerTestBase {

    private static void run(final Intent start) {
        // startCommand(0, 1) hands the intent to the service once, and the wait on isStoppedBySelf
        // blocks until that pass is over.
        final SenderService service = Robolectric.buildService(SenderService.class, start).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test // refused feedback waits in SendLog; the service keeps it while refused, then delivers it oldest first
    public void keepsRefusedRequestsUntilAccepted() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.setRefusing(true);
        for (final String text : new String[] {"first", "second"}) {
            // The expected count is taken before each dialog opens, so the wait targets exactly
            // one new record per message, whatever earlier tests left in SendLog.
            final int stored = SendLog.countRecords() + 1;
            new FeedbackDialog(main, new Apk.ApkBuilder("com.example.later").build("Later")).show();
            FeedbackDialogTest.type(text);
            waitFor(() -> SendLog.countRecords() == stored);
        }
        // The intent is taken from the services the application has started so far, and the test
        // checks that it names SenderService.
        final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SenderService.class.getName(), start.getComponent().getClassName());
        run(start);
        // While the server still refuses, a pass keeps both records rather than dropping them.
        assertEquals(2, SendLog.countRecords());
        server.setRefusing(false);
        // The same start intent is reused for a second pass, now with the server accepting.
        run(start);
        assertEquals(0, SendLog.countRecords());
        final String delivered = server.stored("php/save_feedback").toString();
        // The test requires "first" to appear in the stored feedback before "second", so records
        // are sent oldest first.
        assertTrue(delivered.indexOf("\"first\"") >= 0 && delivered.indexOf("\"first\"") < delivered.indexOf("\"second\""));
    }

    @Test
    public void mainStartsItWhenRequestsWait() {
        // A waiting record is saved before MainActivity is created, so only its start-up can have
        // started the service.
        SendLog.saveRequest("php/save_stat", "{}");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SenderService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }
}
