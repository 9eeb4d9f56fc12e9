/*
 * Base class for building CREATE TABLE IF NOT EXISTS statements; subclasses supply the table name.
 */
package app.log;

public abstract class SqlTableBuilder {

    protected String createTableSql(String[] columnTypes, String... columnNames) {
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(getTableName()).append(" (");
        // Types pair with names by index, so columnTypes needs at least as many entries as
        // columnNames; extra types are ignored.
        for (int i = 0; i < columnNames.length; i++) {
            builder.append(columnNames[i])
                    .append(" ")
                    .append(columnTypes[i]);
            if (i < columnNames.length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        return builder.toString();
    }

    protected abstract String getTableName();

}
