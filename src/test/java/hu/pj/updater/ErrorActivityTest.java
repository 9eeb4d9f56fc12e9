/*
 * Tests ErrorActivity, the activity that the app's own ACTION_APP_ERROR intent resolves to.
 * openAndSend builds an ApplicationErrorReport of the given type, opens the activity with it,
 * types a user message and presses send; stored searches the test server's records for that
 * message and a field value. A crash report goes to php/save_error and an ANR to php/save_anr,
 * while a battery report or a missing report is refused with a toast and the activity stays open.
 */
package hu.pj.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorActivityTest extends ServerTestBase {

    /** Opens what the report action resolves to, with a report of the type (or none), and sends it. */
    private static ErrorActivity openAndSend(final Integer type, final String message) {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_APP_ERROR).setPackage(app.getPackageName());
        // resolveActivity looks up which activity in the app's own package handles the action, and
        // setClassName makes the intent explicit so buildActivity starts that component.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        if (type != null) {
            final ApplicationErrorReport report = new ApplicationErrorReport();
            report.type = type;
            report.packageName = "hu.pj.updater";
            // Crash, ANR and battery info are all filled whatever the type, so only the type
            // decides what gets sent.
            report.crashInfo = new ApplicationErrorReport.CrashInfo(new IllegalStateException("boom"));
            report.anrInfo = new ApplicationErrorReport.AnrInfo();
            report.anrInfo.cause = "stuck";
            report.batteryInfo = new ApplicationErrorReport.BatteryInfo();
            intent.putExtra(Intent.EXTRA_BUG_REPORT, report);
        }
        final ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        final EditText text = activity.findViewById(R.id.userMessage_editText);
        text.setText(message);
        ((ViewGroup) text.getParent()).getChildAt(2).performClick();
        return activity;
    }

    private static boolean stored(final String function, final String message, final String field, final String value) {
        // A record matches when its user_msg is equal and the named field only contains the value,
        // so "IllegalStateException: boom" is found inside the full error text.
        return server.stored(function).stream().anyMatch(o ->
                o.get("user_msg").getAsString().equals(message) && o.get(field).getAsString().contains(value));
    }

    @Test
    public void showsACrashReportAndSendsIt() {
        final ErrorActivity activity = openAndSend(ApplicationErrorReport.TYPE_CRASH, "it broke");
        assertTrue(((TextView) activity.findViewById(R.id.stackTrace_textView)).getText().toString().contains("boom"));
        // The toast and isFinishing are checked at once, but the upload is awaited, since it lands
        // on the server later.
        assertEquals(activity.getString(R.string.error_reporting), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        waitFor(() -> stored("php/save_error", "it broke", "error", "IllegalStateException: boom"));
    }

    @Test
    public void sendsAnAnrAsSuchAndNothingWithoutACrashOrAnr() {
        assertTrue(openAndSend(ApplicationErrorReport.TYPE_ANR, "it hung").isFinishing());
        waitFor(() -> stored("php/save_anr", "it hung", "cause", "stuck"));
        // A battery report and no report at all must both keep the activity open and show
        // empty_error_report.
        for (Integer type : new Integer[] {ApplicationErrorReport.TYPE_BATTERY, null}) {
            assertFalse(openAndSend(type, "nothing").isFinishing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_error_report),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
