// Stand-in for the host platform: SqlBuilder (a raw SQL statement put together piece by piece, with its parameters).
package kd.bos.db;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final java.util.List<Object> params = new java.util.ArrayList<>();

    public SqlBuilder append(String text, Object... params) {
        sql.append(text);
        this.params.addAll(java.util.Arrays.asList(params));
        return this;
    }

    /** Appends "field in (?, ?, ...)", one "?" per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    /** The values of the statement's "?" places, in order. */
    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
