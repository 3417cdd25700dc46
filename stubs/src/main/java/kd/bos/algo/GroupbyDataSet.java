// Stand-in for the host platform: GroupbyDataSet (a DataSet grouped by fields, with the aggregates asked for; finish() gives the result).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Expr;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias);
    }

    public GroupbyDataSet avg(String field) {
        return avg(field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add("avg", field, alias);
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias);
    }

    private GroupbyDataSet add(String function, String field, String alias) {
        aggregates.add(new String[] {function, field, alias});
        return this;
    }

    /** One row per distinct key: the keys, then each aggregate (sums of nothing but nulls give null). */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIndexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] values : source.remainingRows()) {
            List<Object> key = new ArrayList<>();
            for (int index : keyIndexes) {
                key.add(values[index]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
        }
        if (groups.isEmpty() && keys.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        Field[] fields = new Field[keys.length + aggregates.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new Field(meta.getField(keyIndexes[i]).getName(), meta.getField(keyIndexes[i]).getDataType());
        }
        for (int i = 0; i < aggregates.size(); i++) {
            String[] aggregate = aggregates.get(i);
            DataType type = aggregate[0].equals("count") ? DataType.LongType
                    : aggregate[0].equals("avg") ? DataType.BigDecimalType : meta.getField(aggregate[1]).getDataType();
            fields[keys.length + i] = new Field(aggregate[2], type);
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
            Object[] out = Arrays.copyOf(group.getKey().toArray(), fields.length);
            for (int i = 0; i < aggregates.size(); i++) {
                out[keys.length + i] = DataType.convertValue(fields[keys.length + i].getDataType(),
                        aggregate(aggregates.get(i), meta, group.getValue()));
            }
            result.add(out);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    private static Object aggregate(String[] aggregate, RowMeta meta, List<Object[]> rows) {
        if (aggregate[0].equals("count")) {
            return (long) rows.size();
        }
        int index = meta.getFieldIndex(aggregate[1]);
        Object best = null;
        BigDecimal total = null;
        int counted = 0;
        for (Object[] values : rows) {
            Object value = values[index];
            if (value == null) {
                continue;
            }
            counted++;
            if (aggregate[0].equals("max") || aggregate[0].equals("min")) {
                int order = best == null ? 0 : Expr.compare(value, best);
                if (best == null || (aggregate[0].equals("max") ? order > 0 : order < 0)) {
                    best = value;
                }
            } else {
                BigDecimal number = new BigDecimal(value.toString());
                total = total == null ? number : total.add(number);
            }
        }
        if (aggregate[0].equals("avg")) {
            return total == null ? null : total.divide(BigDecimal.valueOf(counted), 10, java.math.RoundingMode.HALF_UP);
        }
        return aggregate[0].equals("sum") ? total : best;
    }
}
