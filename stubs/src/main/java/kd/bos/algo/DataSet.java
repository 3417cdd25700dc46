// Stand-in for the host platform: DataSet (rows in memory with their RowMeta; read once by iteration, transformed into new DataSets).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import host.DataStore;
import host.Expr;
import host.Query;
import kd.bos.algo.dataset.AbstractRow;

/**
 * Rows are held in memory and the cursor moves only through next(), so every transform copies the
 * unread rows and leaves this DataSet still readable, whereas the platform's DataSet is used up by
 * a read or a transform and needs copy() to be used again.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows not read yet (for the stand-in's own use). */
    public List<Object[]> remainingRows() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    // ---- reading

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Nothing is released in this stub, while the platform's close frees the resources held by the
     * DataSet.
     */
    @Override
    public void close() {
    }

    private Row row(Object[] values) {
        return new AbstractRow(rowMeta, values) {
        };
    }

    private Function<String, Object> names(Object[] values) {
        return name -> {
            int index = rowMeta.getFieldIndex(name, false);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(rowMeta.getFieldNames()));
            }
            return values[index];
        };
    }

    // ---- transforming (each gives a new DataSet of the rows not read yet)

    public DataSet copy() {
        return new DataSet(rowMeta, remainingRows());
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    /** Rows for which the expression holds; names in it that are not fields are looked up in {@code params}. */
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr expr = Expr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : remainingRows()) {
            Function<String, Object> names = names(values);
            if (expr.test(name -> params != null && params.containsKey(name) && rowMeta.getFieldIndex(name, false) < 0
                    ? params.get(name) : names.apply(name))) {
                kept.add(values);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    /** Columns given as "field", "expression as alias" or "expression alias". */
    public DataSet select(String... items) {
        List<String> all = new ArrayList<>();
        for (String item : items) {
            all.addAll(Query.splitTopLevel(item));
        }
        String[] expressions = new String[all.size()];
        String[] aliases = new String[all.size()];
        for (int i = 0; i < expressions.length; i++) {
            String[] split = splitAlias(all.get(i).trim());
            expressions[i] = split[0];
            aliases[i] = split[1];
        }
        return compute(expressions, aliases, false);
    }

    public DataSet addField(String expression, String alias) {
        return compute(new String[] {expression}, new String[] {alias}, true);
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        return compute(expressions, aliases, true);
    }

    /** Adds a column {@code alias} holding the running total of {@code field} down the rows. */
    public DataSet addBalanceField(String field, String alias) {
        int index = rowMeta.getFieldIndex(field);
        Field[] fields = java.util.Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, DataType.BigDecimalType);
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : remainingRows()) {
            Object[] out = Arrays.copyOf(values, fields.length);
            if (values[index] != null) {
                total = total.add(new java.math.BigDecimal(values[index].toString()));
            }
            out[fields.length - 1] = total;
            result.add(out);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    public DataSet updateField(String field, String expression) {
        int index = rowMeta.getFieldIndex(field);
        Expr expr = Expr.parse(expression);
        List<Object[]> changed = new ArrayList<>();
        DataType type = rowMeta.getField(index).getDataType();
        for (Object[] values : remainingRows()) {
            Object[] copy = values.clone();
            copy[index] = DataType.convertValue(type, Expr.plain(expr.eval(names(values))));
            changed.add(copy);
        }
        return new DataSet(rowMeta, changed);
    }

    public DataSet removeFields(String... fields) {
        List<String> kept = new ArrayList<>();
        Set<String> removed = new LinkedHashSet<>();
        for (String field : fields) {
            removed.add(field.toLowerCase());
        }
        for (String name : rowMeta.getFieldNames()) {
            if (!removed.contains(name.toLowerCase())) {
                kept.add(name);
            }
        }
        return select(kept.toArray(new String[0]));
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = remainingRows();
        DataStore.sort(sorted, String.join(",", fields), (values, field) -> names(values).apply(field));
        return new DataSet(rowMeta, sorted);
    }

    public DataSet distinct() {
        List<Object[]> kept = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] values : remainingRows()) {
            if (seen.add(Arrays.asList(values))) {
                kept.add(values);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    public DataSet top(int count) {
        return limit(0, count);
    }

    public DataSet limit(int start, int count) {
        List<Object[]> all = remainingRows();
        int from = Math.min(start, all.size());
        return new DataSet(rowMeta, new ArrayList<>(all.subList(from, Math.min(all.size(), from + count))));
    }

    /** This DataSet's rows, then the other's (matched by column position). */
    public DataSet union(DataSet other) {
        List<Object[]> all = remainingRows();
        all.addAll(other.remainingRows());
        return new DataSet(rowMeta, all);
    }

    public DataSet union(DataSet[] others) {
        DataSet result = this;
        for (DataSet other : others) {
            result = result.union(other);
        }
        return result;
    }

    /** One DataSet for each filter expression, and with {@code includeOther} one more for the rows no filter took. */
    public DataSet[] splitByFilter(String[] expressions, boolean includeOther) {
        List<Object[]> all = remainingRows();
        List<DataSet> parts = new ArrayList<>();
        List<Object[]> other = new ArrayList<>(all);
        for (String expression : expressions) {
            Expr expr = Expr.parse(expression);
            List<Object[]> part = new ArrayList<>();
            for (Object[] values : all) {
                if (expr.test(names(values))) {
                    part.add(values);
                    other.remove(values);
                }
            }
            parts.add(new DataSet(rowMeta, part));
        }
        if (includeOther) {
            parts.add(new DataSet(rowMeta, other));
        }
        return parts.toArray(new DataSet[0]);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.FULL);
    }

    public int count(String field, boolean distinct) {
        Set<Object> values = new LinkedHashSet<>();
        int count = 0;
        for (Object[] row : remainingRows()) {
            values.add(names(row).apply(field));
            count++;
        }
        return distinct ? values.size() : count;
    }

    private DataSet compute(String[] expressions, String[] aliases, boolean keepFields) {
        List<Object[]> source = remainingRows();
        int base = keepFields ? rowMeta.getFieldCount() : 0;
        Field[] fields = new Field[base + expressions.length];
        for (int i = 0; i < base; i++) {
            fields[i] = rowMeta.getField(i);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : source) {
            Object[] out = Arrays.copyOf(keepFields ? values : new Object[0], fields.length);
            for (int i = 0; i < expressions.length; i++) {
                out[base + i] = Expr.plain(value(expressions[i], values));
            }
            result.add(out);
        }
        for (int i = 0; i < expressions.length; i++) {
            int index = rowMeta.getFieldIndex(expressions[i], false);
            DataType type = index >= 0 ? rowMeta.getField(index).getDataType() : DataType.AnyType;
            for (Object[] out : result) {
                if (type != DataType.AnyType) {
                    break;
                }
                if (out[base + i] != null) {
                    type = DataType.of(out[base + i].getClass());
                }
            }
            fields[base + i] = new Field(aliases[i], type);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    private Object value(String expression, Object[] values) {
        int index = rowMeta.getFieldIndex(expression, false);
        return index >= 0 ? values[index] : Expr.parse(expression).eval(names(values));
    }

    /** "expression as alias" / "expression alias" / "field" into {expression, alias}. */
    static String[] splitAlias(String item) {
        java.util.regex.Matcher as = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.$]+)$").matcher(item);
        if (as.matches()) {
            return new String[] {as.group(1).trim(), as.group(2)};
        }
        java.util.regex.Matcher bare = java.util.regex.Pattern.compile("(?s)^(.*[\\w)'\"])\\s+([A-Za-z_][\\w$]*)$").matcher(item);
        if (bare.matches() && !bare.group(2).equalsIgnoreCase("end") && !bare.group(1).trim().matches("(?is).*\\b(case|when|then|else|and|or|not|is|in|like)$")) {
            return new String[] {bare.group(1).trim(), bare.group(2)};
        }
        return new String[] {item, item};
    }

    @Override
    public String toString() {
        return Arrays.toString(rowMeta.getFieldNames()) + " " + (rows.size() - cursor) + " rows";
    }
}
