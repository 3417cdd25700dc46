// Stand-in for the host platform: DB (raw SQL, run by host.Sql on the stored rows: tables mapped to entities by host/tables.tsv).
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.List;

import host.DataStore;
import host.Sql;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Runs SQL on the in-memory store through host.Sql, not on a database: the route, the algo key and
 * the table passed for an id are never read, and every id comes from DataStore.newId.
 */
public class DB {

    // ---- queries: rows of the store

    /** Hands the handler the statement's rows. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return handler.handle(resultSet(Sql.select(sql, values(params))));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The statement's rows as a DataSet, a column typed by its first value. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Sql.Result result = Sql.select(sql, values(params));
        Field[] fields = new Field[result.columns.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> type = null;
            for (Object[] row : result.rows) {
                // The column takes the class of its first non-null value, unlike a database, which
                // types it by its schema; a column of nulls only passes null to DataType.of.
                type = type == null && row[i] != null ? row[i].getClass() : type;
            }
            fields[i] = new Field(result.columns.get(i), DataType.of(type));
        }
        return new DataSet(new RowMeta(fields), result.rows);
    }

    // ---- updates, inserts and deletes on the store

    /** Runs the statement; true when it touched a row. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Sql.execute(sql, values(params)) > 0;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.toString(), sql.getParams());
    }

    /** Runs the statement; gives the count of rows it touched. */
    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.execute(sql, values(params));
    }

    /** Runs the statement once for each set of parameters; gives each run's count. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params == null ? 0 : params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, values(params.get(i)));
        }
        return counts;
    }

    // ---- ids

    public static long genLongId(String table) {
        return DataStore.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static String genStringId(String table) {
        return String.valueOf(DataStore.newId());
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(DataStore.newId());
        }
        return ids;
    }

    /** The parameters' values (a SqlParameter gives its value). */
    private static Object[] values(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }

    /** A forward-only ResultSet over the rows: next, the getters by label or 1-based index, wasNull, close. */
    private static ResultSet resultSet(Sql.Result result) {
        int[] at = {-1};
        Object[] last = {null};
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if (name.equals("next")) {
                return ++at[0] < result.rows.size();
            }
            if (name.equals("wasNull")) {
                return last[0] == null;
            }
            // Any other method, such as close or getMetaData, does nothing here and gives null, or
            // false for a boolean result.
            if (!name.startsWith("get") || args == null || args.length == 0 || at[0] < 0 || at[0] >= result.rows.size()) {
                return name.equals("toString") ? "result of " + result.rows.size() + " rows" : type == boolean.class ? false : null;
            }
            int column = args[0] instanceof Integer ? (Integer) args[0] - 1 : -1;
            for (int i = 0; i < result.columns.size() && column < 0; i++) {
                column = result.columns.get(i).equalsIgnoreCase(String.valueOf(args[0])) ? i : -1;
            }
            if (column < 0) {
                throw new java.sql.SQLException("no column " + args[0]);
            }
            Object value = result.rows.get(at[0])[column];
            last[0] = value;
            if (type == String.class) {
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value == null ? null : value.toString();
            }
            if (type == java.sql.Timestamp.class || type == java.sql.Date.class) {
                return value instanceof java.util.Date ? DataType.convertValue(DataType.TimestampType, value) : null;
            }
            if (type.isPrimitive()) {
                DataType dataType = DataType.of(type == boolean.class ? Boolean.class : type == long.class ? Long.class
                        : type == int.class ? Integer.class : Double.class);
                Object converted = DataType.convertValue(dataType, value);
                // A null read by a primitive getter gives the conversion of 0, and wasNull then
                // reports true, as JDBC readers expect.
                return converted == null ? DataType.convertValue(dataType, 0) : converted;
            }
            return type == Object.class ? value : DataType.convertValue(DataType.of(type), value);
        });
    }
}
