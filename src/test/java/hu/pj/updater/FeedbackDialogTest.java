/*
 * Tests FeedbackDialog end to end against the test server. type is also used by SenderServiceTest:
 * it fills the message of the latest dialog shown and presses its positive button. Tests cover a
 * message sent from DetailsActivity showing up in its preview and in FeedbackListActivity, an
 * empty message sending nothing, an offline message kept in SendLog, and AboutActivity's dialog
 * going to java/send_mail.
 */
package hu.pj.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.report.Apk;
import app.ui2.AboutActivity;
import feedback.FeedbackDialog;
import sendlog.SendLog;

public class FeedbackDialogTest extends ServerTestBase {

    public static AlertDialog type(final String text) {
        // Only the most recent dialog is used, so type has to be called right after the dialog is
        // shown.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedback_message)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test // sent from the details prompt, the message shows in the preview and the list
    public void sentFeedbackShowsInDetailsAndList() {
        final Intent intent = new Intent().putExtra("apk", new Apk.ApkBuilder("com.example.sent").build("Sent"));
        DetailsActivityTest.open(intent).findViewById(R.id.send_feedback_button).performClick();
        type("Hello there");
        // The toast comes once the send finishes, so the test waits for any toast and then checks
        // its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
        // A second DetailsActivity is opened on the same intent, so its preview is loaded anew and
        // must include the message just sent.
        final ViewGroup preview = DetailsActivityTest.open(intent).findViewById(R.id.feedback_preview);
        assertEquals("Hello there", DetailsActivityTest.text(preview.getChildAt(0).findViewById(android.R.id.message)));
        final FeedbackListActivity list = Robolectric.buildActivity(FeedbackListActivity.class, intent).setup().get();
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
    }

    @Test
    public void emptyMessageSendsNothing() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final int before = server.stored("php/save_feedback").size();
        // A null Apk is passed, as the dialog also takes for feedback that names no app.
        new FeedbackDialog(main, null).show();
        final AlertDialog dialog = type("");
        // Sleeping and then idling the main looper gives any background send time to finish and
        // post its results, so the checks below are not made too early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog closes on an empty message, but no record is stored and no toast is shown.
        assertFalse(dialog.isShowing());
        assertEquals(before, server.stored("php/save_feedback").size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test // sent offline, the message waits in SendLog for SenderService
    public void offlineFeedbackWaitsForLater() {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count is taken while still online, so the wait expects exactly one record added by
        // the offline send.
        final int stored = SendLog.countRecords() + 1;
        DetailsActivityTest.offline();
        new FeedbackDialog(main, null).show();
        type("Later");
        waitFor(() -> SendLog.countRecords() == stored);
    }

    @Test // About's dialog mails the makers
    public void aboutMailsTheMakers() {
        // showDialog is given the About activity itself, and that route sends the text by mail.
        FeedbackDialog.showDialog(Robolectric.buildActivity(AboutActivity.class).setup().get());
        type("Hello makers");
        waitFor(() -> server.stored("java/send_mail").toString().contains("Hello makers"));
    }
}
