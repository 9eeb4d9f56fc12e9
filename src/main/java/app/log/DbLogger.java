/*
 * Stores log entries in a SQLite table "logs" (time in epoch millis, priority, text, tag) and
 * reads them back as a plain-text report. init must run first: it creates the static dbHelper that
 * every other method uses, and until then insertLog does nothing. init also starts a background
 * thread that prunes the table when it grows large, at most once an hour. buildLogReport produces
 * the reports: it queries rows newest-first through queryLogs and formats each one as time,
 * priority letter and text.
 */
package app.log;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.prefs.PrefsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DbLogger {

    private static final DateFormat dateFormat = new SimpleDateFormat("yy.MM.dd. HH:mm:ss", Locale.US);

    private static DbLogHelper dbHelper;

    private static int countRows() {
        try (Cursor c = countRowsSince(null)) {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return 0;
        }
    }

    /**
     * A null time counts every row; otherwise it counts only rows whose time is after the given
     * epoch-millis string. The caller must close the returned cursor.
     */
    private static Cursor countRowsSince(String time) {
        Cursor c;
        if (time == null) {
            c = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM logs", null);
        } else {
            c = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM logs WHERE time > ?", new String[]{time});
        }
        return c;
    }

    private static void checkDbSize() {
        try {
            long lastCheckTime = PrefsManager.getInstance().getLong("last_db_check_time");
            int rowCount = countRows();
            // The check records its own result as an ASSERT entry tagged "self" before deciding
            // whether to prune.
            insertLog(Log.ASSERT, "self", "LoggerFacade#checkDbSize; row count = " + rowCount + "; lastCheckTime = " + formatDate(lastCheckTime) + "; nextCheckTime = " + formatDate(lastCheckTime + 3600000L));
            // Pruning runs only when more than an hour (3600000 ms) has passed since the stored
            // check time; the stored time is refreshed after each such run, whether or not rows
            // were deleted.
            if (lastCheckTime + 3600000L < System.currentTimeMillis()) {
                if (countRows() > 300000) {
                    // Deletes rows older than the time returned by getLatestLogTime, so one pass
                    // removes the oldest rows that come before the 21st-oldest entry.
                    dbHelper.getWritableDatabase().delete("logs", "time < ?", getLatestLogTime());
                }
                PrefsManager.getInstance().putLong("last_db_check_time", System.currentTimeMillis());
            }
        } catch (Exception e) {
            AppLog.logThrowable(Log.ASSERT, "LoggerFacade#instantiate failed with", e);
        }
    }

    private static String[] getLatestLogTime() {
        // Limit "20, 1" is SQLite's offset-then-count form: it skips 20 rows in ascending time and
        // takes one, giving the 21st-oldest time. With 20 rows or fewer, the current time is
        // returned instead.
        try (Cursor c = queryLogs("time", null, true, "20, 1")) {
            String time = String.valueOf(System.currentTimeMillis());
            if (c.moveToNext()) {
                time = c.getString(0);
            }
            return new String[]{time};
        }
    }

    @SuppressLint("Range")
    private static String formatTime(Cursor c) {
        return formatDate(c.getLong(c.getColumnIndex("time")));
    }

    private static String formatLogPreview(Cursor c, int logCount) {
        int removeCountBefore;
        int removeCountAfter;
        int limit;
        // Reports under 500 rows keep entries of up to 59 chars and cut longer ones to 30 leading
        // and 20 trailing chars; larger reports allow 219 chars and keep 150 and 70.
        if (logCount < 500) {
            limit = 59;
            removeCountBefore = 30;
            removeCountAfter = 20;
        } else {
            limit = 219;
            removeCountBefore = 150;
            removeCountAfter = 70;
        }
        return truncateLog(c, limit, removeCountBefore, removeCountAfter);
    }

    // Shortens long entries and replaces newlines and tabs so each entry stays on one line.
    private static String truncateLog(Cursor c, int limit, int removeCountBefore, int removeCountAfter) {
        String log = c.getString(c.getColumnIndex("log"));
        // Example: a 100-char entry with limit 59 becomes its first 30 chars, then "...", then its
        // last 20, 53 chars in all.
        if (log.length() > limit) {
            log = log.substring(0, removeCountBefore) + "..." + log.substring(log.length() - removeCountAfter);
        }
        return log.replace("\n", "\u00A4").replace("\t", "\u00F7");
    }

    @SuppressLint("Range")
    private static String getLogText(Cursor c, boolean truncate, int logCount) {
        String msg;
        if (truncate) {
            msg = formatLogPreview(c, logCount);
        } else {
            msg = c.getString(c.getColumnIndex("log"));
        }
        return msg;
    }

    @SuppressLint("Range")
    private static char getPriority(Cursor c) {
        return AppLog.priorityToChar(c.getInt(c.getColumnIndex("priority")));
    }

    private static int countRecentRows() {
        // Counts rows from the last 70 days; if the count query yields no row, 300000 is returned
        // instead.
        try (Cursor countRowCursor = countRowsSince(String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(70L)))) {
            if (countRowCursor.moveToNext()) {
                return countRowCursor.getInt(0);
            }
        }
        return 300000;
    }

    /**
     * Filters by tag with LIKE, so packageName may hold % or _ wildcards, and null becomes "%",
     * which matches any non-null tag. A null column selects all columns, and limit is passed as
     * SQL LIMIT text.
     */
    private static Cursor queryLogs(String column, String packageName, boolean isColumnSortingASC, String limit) {
        String order;
        String[] columns;
        if (column == null) {
            columns = null;
        } else {
            columns = new String[]{column};
        }
        if (isColumnSortingASC) {
            order = " ASC";
        } else {
            order = " DESC";
        }
        order = "time" + order;
        String selection = "tag" + " LIKE ?";
        if (packageName == null) {
            packageName = "%";
        }
        String[] sortBy = new String[]{packageName};
        return dbHelper.getReadableDatabase().query("logs", columns, selection, sortBy, null, null, order, limit);
    }

    public static void init(Context context) {
        // Only the first call with a non-null context creates the helper and starts the size
        // check; later calls do nothing.
        if (context != null && dbHelper == null) {
            dbHelper = new DbLogHelper(context);
            synchronized (DbLogger.class) {
                new Thread(DbLogger::checkDbSize, "check db size task").start();
            }
        }
    }

    static void insertLog(int priority, String tag, String logMsg) {
        if (dbHelper != null && dbHelper.getWritableDatabase() != null) {
            ContentValues insert = new ContentValues(3);
            insert.put("time", System.currentTimeMillis());
            insert.put("priority", priority);
            // Text is trimmed and capped at 4000 chars, and a null tag is stored as an empty
            // string so the "%" tag filter still matches it.
            logMsg = logMsg.trim();
            if (logMsg.length() > 4000) {
                logMsg = logMsg.substring(0, 4000);
            }
            insert.put("log", logMsg);
            if (tag == null) {
                tag = "";
            }
            insert.put("tag", tag);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("logs", null, insert);
        }
    }

    public static String getRecentLogs() {
        int recentRows = countRecentRows();
        // The number of recent entries is clamped to the range 500 to 2000: 120 recent rows give
        // 500, and 5000 give 2000.
        int rowCount = Math.min(Math.max(recentRows, 500), 2000);
        return getLogs(rowCount);
    }

    public static String getLogs(int count) {
        return getLogs(count, true);
    }

    public static String getLogs(int count, boolean truncateText) {
        return buildLogReport(null, count, truncateText);
    }

    public static String buildLogReport(String filter, int count, boolean truncateText) {
        StringBuilder builder = new StringBuilder(count * 200);
        builder.append("DB ").append("row count is ").append(countRows());
        try {
            // Rows come newest first, limited to min(total rows, count); count also picks the
            // truncation sizes in formatLogPreview.
            try (Cursor c = queryLogs(null, filter, false, String.valueOf(Math.min(countRows(), count)))) {
                builder.append("; sent " + "row count is ").append(c.getCount()).append("\n");
                while (c.moveToNext()) {
                    builder.append(formatTime(c))
                            .append(" (")
                            .append(getPriority(c))
                            .append(") ")
                            .append(getLogText(c, truncateText, count))
                            .append("\n");
                }
            }
        } catch (Exception e) {
            // Query or formatting errors are appended to the report as a stack trace instead of
            // being thrown.
            builder.append("LoggerFacade#readLogs --> count = ").append(count).append(", ").append("Exception =\n").append(Log.getStackTraceString(e));
        }
        if (count >= 500) {
            builder.append("\n");
        }
        return builder.toString();
    }

    // The one formatter is shared by the threads that log and report.
    public static synchronized String formatDate(long log) {
        return dateFormat.format(new Date(log));
    }

    private static class LogsTable extends SqlTableBuilder {

        static String getCreateStatement() {
            // Produces CREATE TABLE IF NOT EXISTS logs (time integer, priority integer, log text,
            // tag text);
            return new LogsTable().createTableSql(new String[]{"integer", "integer", "text", "text"},
                    "time", "priority", "log", "tag");
        }

        @Override
        protected String getTableName() {
            return "logs";
        }

    }

    private static class DbLogHelper extends SQLiteOpenHelper {

        private DbLogHelper(Context context) {
            // Database file log.db at schema version 2; onCreate already includes the tag column,
            // while onUpgrade adds it when an older database is upgraded to version 2.
            super(context, "log.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(LogsTable.getCreateStatement());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion == 2) {
                db.execSQL("ALTER TABLE `logs` ADD `tag` TEXT;");
            }

        }
    }

}
