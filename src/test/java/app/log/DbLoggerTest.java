/*
 * Robolectric tests for DbLogger. They cover reports filtered by tag and ordered newest first, and
 * sending logs to the server through SenderHelper. They also cover pruning of the oldest rows,
 * which runs at most once an hour, and shortening of long entries. The tests reach the database
 * and the pruning method through reflection.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.net.SenderHelper;
import app.prefs.PrefsManager;
import hu.pj.updater.ServerTestBase;

public class DbLoggerTest extends ServerTestBase {

    private SQLiteDatabase db;

    @Before
    public void openStore() throws Exception {
        // the App's own size check runs on a thread of its own
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joining waits out the startup size check, so its pruning cannot race the rows these
            // tests write.
            if (t.getName().equals("check db size task")) {
                t.join();
            }
        }
        // dbHelper is a static field, hence get(null).
        Field helper = DbLogger.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        db = ((SQLiteOpenHelper) helper.get(null)).getWritableDatabase();
    }

    private static void log(String tag, String text) throws InterruptedException {
        AppLog.debug(tag, text);
        // The 3 ms pause gives consecutive entries distinct time values, which makes the
        // newest-first order checked below well defined.
        Thread.sleep(3);
    }

    @Test
    public void reportHoldsTheTagsEntriesNewestFirst() throws Exception {
        log("tagA", "older A");
        log("tagB", "other B");
        log("tagA", "newer A");
        String report = DbLogger.buildLogReport("tagA", 10, false);
        assertTrue(report, report.contains("(D) newer A\n") && report.contains("(D) older A\n"));
        assertTrue(report, report.indexOf("(D) newer A\n") < report.indexOf("(D) older A\n"));
        assertFalse(report, report.contains("other B"));
        // getLogs(1) must end with the newest entry, "newer A".
        assertTrue(DbLogger.getLogs(1).endsWith("(D) newer A\n"));
    }

    @Test
    public void sendsTheLogsToTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        log("capture", "captured entry");
        log(null, "attached entry");
        int before = server.stored("java/send_mail").size();
        SenderHelper.sendLogCapture("capture msg", context, "capture", 10);
        SenderHelper.sendAttachedLog("attached msg", context);
        // The sends finish off this thread, so the test polls until exactly two new mails have
        // arrived since the count was taken.
        waitFor(() -> server.stored("java/send_mail").size() == before + 2);
        Map<String, String> logs = new HashMap<>();
        for (JsonObject mail : server.stored("java/send_mail").subList(before, before + 2)) {
            logs.put(mail.get("message").getAsString(), mail.get("logs").getAsString());
        }
        // Only one row has the tag "capture", so the capture report states a sent row count of 1
        // and ends with that entry.
        assertTrue(logs.get("capture msg"), logs.get("capture msg").contains("; sent row count is 1\n"));
        assertTrue(logs.get("capture msg"), logs.get("capture msg").endsWith("(D) captured entry\n"));
        String attached = logs.get("attached msg");
        // The attached log is not limited to one tag. The later "attached entry" must come before
        // "captured entry".
        assertTrue(attached, attached.indexOf("(D) attached entry\n") < attached.indexOf("(D) captured entry\n"));
    }

    @Test
    public void prunesTheOldestRowsPastTheLimitOncePerHour() throws Exception {
        db.delete("logs", null, null);
        // Fills the table with 300021 rows whose times run from 1 to 300021.
        db.execSQL("WITH RECURSIVE n(t) AS (SELECT 1 UNION ALL SELECT t + 1 FROM n WHERE t < 300021)"
                + " INSERT INTO logs (time, priority, log, tag) SELECT t, 3, 'old', '' FROM n");
        // Zeroing the last check time lets the hourly guard allow this run.
        PrefsManager.getInstance().putLong("last_db_check_time", 0);
        Method check = DbLogger.class.getDeclaredMethod("checkDbSize");
        check.setAccessible(true);
        try {
            check.invoke(null);
            // the 20 oldest are gone, the run's own marker row is added
            assertEquals(300002, DatabaseUtils.queryNumEntries(db, "logs"));
            assertEquals(21, DatabaseUtils.longForQuery(db, "SELECT MIN(time) FROM logs", null));
            assertTrue(PrefsManager.getInstance().getLong("last_db_check_time") > 0);
            check.invoke(null);
            // Within the hour the second call prunes nothing, and the count grows by one row only.
            assertEquals(300003, DatabaseUtils.queryNumEntries(db, "logs"));
        } finally {
            // Empties the table even when an assertion fails, so later tests do not read 300000
            // filler rows.
            db.delete("logs", null, null);
        }
    }

    @Test
    public void shortensLongEntriesByTheRequestedCount() throws Exception {
        // The text is 5 + 300 + 100 = 405 characters and contains a tab and a newline.
        String text = "a\tb\nc" + "-".repeat(300) + "0123456789".repeat(10);
        log("long", text);
        // In shortened reports a newline shows as ¤ and a tab as ÷.
        String flat = text.replace("\n", "\u00A4").replace("\t", "\u00F7");
        // A count of 25 keeps the first 30 and the last 20 characters around "...". A count of 500
        // keeps 150 and 70, and that report ends with a blank line.
        assertTrue(DbLogger.buildLogReport("long", 25, true).endsWith(
                ") " + flat.substring(0, 30) + "..." + flat.substring(flat.length() - 20) + "\n"));
        assertTrue(DbLogger.buildLogReport("long", 500, true).endsWith(
                ") " + flat.substring(0, 150) + "..." + flat.substring(flat.length() - 70) + "\n\n"));
        // Without shortening, the entry appears whole with its raw tab and newline.
        assertTrue(DbLogger.buildLogReport("long", 25, false).endsWith(") " + text + "\n"));
        log("cap", "z".repeat(5000));
        // Even unshortened, a 5000-character entry comes back as its first 4000 characters.
        assertTrue(DbLogger.buildLogReport("cap", 25, false).endsWith(") " + "z".repeat(4000) + "\n"));
    }
}
