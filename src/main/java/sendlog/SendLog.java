/*
 * Keeps a queue of send requests in the "send" table of the SQLite database "sender_db". Each row
 * holds a method name and a text parameter. saveRequest appends a row, getFirstRecord returns the
 * row with the lowest _id, deleteRecord removes a row by id, and countRecords counts the rows.
 * Every static method goes through the single instance, so init or initIfNeeded must run before
 * any of them.
 */
package sendlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.SqlTableBuilder;

public final class SendLog {
    private static SendLog instance;
    private final SendDbHelper helper;

    private SendLog(Context context) {
        this.helper = new SendDbHelper(context);
    }

    /**
     * Both getters let the helper open the database, and on first open onCreate creates the table.
     */
    private static SQLiteDatabase database(boolean writable) {
        return writable ? instance.helper.getWritableDatabase() : instance.helper.getReadableDatabase();
    }

    /**
     * Replaces any existing instance. initIfNeeded only creates one when none exists yet.
     */
    public static void init(Context context) {
        instance = new SendLog(context);
    }

    public static void initIfNeeded(Context context) {
        if (instance == null) {
            init(context);
        }
    }

    /**
     * _id is not supplied: the autoincrement column assigns it, so later requests get larger ids.
     */
    public static void saveRequest(String methodName, String parameter) {
        ContentValues values = new ContentValues(2);
        values.put("method", methodName);
        values.put("json", parameter);
        database(true).insert("send", null, values);
    }

    private static Cursor queryRecords(String order, String limit, String... projection) {
        return database(false).query("send", projection, null, null, null, null, order, limit);
    }

    /**
     * Orders by _id with limit 1, which gives the oldest queued request, or null when the table is
     * empty. Passing no projection selects all columns. try-with-resources closes the cursor.
     */
    public static SendRecord getFirstRecord() {
        try (Cursor cursor = queryRecords("_id", "1")) {
            return cursor.moveToFirst() ? new SendRecord(cursor) : null;
        }
    }

    public static void deleteRecord(int id) {
        database(true).delete("send", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * COUNT(*) returns one row. The 0 fallback covers a cursor with no row.
     */
    public static int countRecords() {
        try (Cursor cursor = queryRecords(null, null, "COUNT(*)")) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        }
    }

    /**
     * Builds the CREATE TABLE statement for "send". The column types are listed in the same order
     * as the column names _id, method and json.
     */
    private static class CreateSendTable extends SqlTableBuilder {
        static String tableSql() {
            return buildCreateSql();
        }

        private static String buildCreateSql() {
            return new CreateSendTable().createTableSql(new String[]{"integer primary key autoincrement", "text", "text"}, "_id", "method", "json");
        }

        @Override // app.log.SqlTableBuilder
        public String getTableName() {
            return "send";
        }
    }

    private static class SendDbHelper extends SQLiteOpenHelper {
        private SendDbHelper(Context context) {
            // Schema version 2. An older database on disk triggers onUpgrade.
            super(context, "sender_db", null, 2);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase database) {
            if (database != null) {
                database.execSQL(CreateSendTable.tableSql());
            }
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (database != null) {
                database.delete("send", null, null);
            }
        }
    }

    /**
     * An immutable copy of the cursor's current row. Columns are looked up by name, not by
     * position.
     */
    public static class SendRecord {
        private final int recordId;
        private final String methodName;
        private final String parameter;

        private static int readId(Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex("_id"));
        }

        private static String readMethodName(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("method"));
        }

        private static String readParameter(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("json"));
        }

        private SendRecord(Cursor cursor) {
            this.recordId = readId(cursor);
            this.methodName = readMethodName(cursor);
            this.parameter = readParameter(cursor);
        }

        public int getId() {
            return this.recordId;
        }

        public String getMethodName() {
            return this.methodName;
        }

        public String getParameter() {
            return this.parameter;
        }

        /**
         * Replaces each newline with <br> and each tab with four &nbsp;, so "a\tb" becomes
         * "a&nbsp;&nbsp;&nbsp;&nbsp;b".
         */
        public String toHtml() {
            return "<p>ID = " + this.recordId + "<br>Method name = " + this.methodName + "</p><p>" + this.parameter.replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;") + "</p>";
        }

        @Override
        public String toString() {
            return "Line {id=" + this.recordId + ", methodName='" + this.methodName + "', parameter='" + this.parameter + "'}";
        }
    }
}
