// Stand-in for the host platform: DB (raw SQL; it reaches no database here: queries give no rows, updates count 0).
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.DataStore;
import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DB {

    private static final Pattern SELECT = Pattern.compile("(?is)^\\s*select\\s+(?:distinct\\s+|top\\s+\\d+\\s+)?(.*?)\\s+from\\s.*");

    // ---- queries: no rows

    /** Hands the handler an empty result. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return handler.handle(emptyResultSet());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An empty DataSet with the columns the statement's select list names. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Field> fields = new ArrayList<>();
        Matcher select = SELECT.matcher(sql);
        if (select.matches()) {
            for (String item : Query.splitTopLevel(select.group(1))) {
                String[] words = item.trim().split("\\s+");
                String name = words[words.length - 1];
                name = name.substring(name.lastIndexOf('.') + 1);
                if (!name.isEmpty() && !name.equals("*")) {
                    fields.add(new Field(name, DataType.AnyType));
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<Object[]>());
    }

    // ---- updates: nothing done

    public static boolean execute(DBRoute route, String sql) {
        return false;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return false;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return false;
    }

    public static int update(DBRoute route, String sql) {
        return 0;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return 0;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return new int[params == null ? 0 : params.size()];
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

    private static ResultSet emptyResultSet() {
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class || type == long.class || type == short.class || type == byte.class) {
                return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : type == short.class ? (Object) (short) 0 : (Object) (byte) 0;
            }
            if (type == double.class || type == float.class) {
                return type == double.class ? (Object) 0d : (Object) 0f;
            }
            return method.getName().equals("toString") ? "empty result" : null;
        });
    }
}
