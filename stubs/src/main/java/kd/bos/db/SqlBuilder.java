// Stand-in for the host platform: SqlBuilder (a raw SQL statement put together piece by piece; DB runs none here).
package kd.bos.db;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    public SqlBuilder append(String text, Object... params) {
        sql.append(text);
        return this;
    }

    /** Appends "field in (?, ?, ...)", one "?" per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        return this;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
