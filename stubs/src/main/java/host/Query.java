// Stand-in for the host platform: runs a query's select list on the store and gives flat rows keyed by the field text or its alias.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * A query on one entity: the rows that meet the filters, one flat row each (one per entry row when the
 * select list reaches into an entry: "entry.amount"), with a column per select item ("org.id",
 * "org.name as orgname", "case when ... end flag").
 */
public final class Query {

    private static final Pattern AS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.$]+)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*[\\w)'\"])\\s+([A-Za-z_][\\w$]*)$");
    private static final Set<String> WORDS = new java.util.HashSet<>(Arrays.asList(
            "end", "null", "and", "or", "not", "then", "else", "when", "case", "desc", "asc", "is", "in", "like"));

    private final String entity;
    private final List<String> columns = new ArrayList<>();
    private final List<String> expressions = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    private Query(String entity) {
        this.entity = entity;
    }

    public static Query run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(entity);
        List<DynamicObject> stored = DataStore.rows(entity);
        query.parseSelect(selectFields, stored);
        String entry = query.entryOf(stored);
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject row : stored) {
            if (entry == null) {
                if (Filters.matches(row, filters)) {
                    views.add(row);
                }
                continue;
            }
            DynamicObjectCollection entryRows = row.getDynamicObjectCollection(entry);
            List<DynamicObject> each = new ArrayList<>(entryRows);
            if (each.isEmpty()) {
                each.add(null);
            }
            for (DynamicObject entryRow : each) {
                DynamicObject view = new DynamicObject(row.getDynamicObjectType());
                view.getValues().putAll(row.getValues());
                DynamicObjectCollection only = new DynamicObjectCollection(entryRows.getDynamicObjectType(), null);
                if (entryRow != null) {
                    only.add(entryRow);
                }
                view.getValues().put(entry, only);
                if (Filters.matches(view, filters)) {
                    views.add(view);
                }
            }
        }
        List<Object[]> flat = new ArrayList<>();
        for (DynamicObject view : views) {
            Object[] values = new Object[query.columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Expr.plain(query.value(view, query.expressions.get(i)));
            }
            flat.add(values);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < flat.size(); i++) {
                order.add(i);
            }
            DataStore.sort(order, orderBy, (index, field) -> {
                int column = query.column(field);
                return column >= 0 ? flat.get(index)[column] : Filters.first(views.get(index), field);
            });
            for (Integer index : order) {
                query.rows.add(flat.get(index));
            }
        } else {
            query.rows.addAll(flat);
        }
        if (top > 0 && query.rows.size() > top) {
            query.rows.subList(top, query.rows.size()).clear();
        }
        return query;
    }

    public List<String> columns() {
        return columns;
    }

    public List<Object[]> rows() {
        return rows;
    }

    /** The rows as plain DynamicObjects keyed by column. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < columns.size(); i++) {
            type.registerProperty(columns.get(i), javaType(i), null, false);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] values : rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.getValues().put(columns.get(i), values[i]);
            }
            result.add(row);
        }
        return result;
    }

    /** The rows as a DataSet; an unset number reads as 0, as a database column's default. */
    public DataSet toDataSet() {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i), DataType.of(javaType(i)));
        }
        List<Object[]> data = new ArrayList<>();
        for (Object[] values : rows) {
            Object[] copy = values.clone();
            for (int i = 0; i < copy.length; i++) {
                if (copy[i] == null) {
                    copy[i] = fields[i].getDataType().defaultValue();
                }
            }
            data.add(copy);
        }
        return new DataSet(new RowMeta(fields), data);
    }

    private Class<?> javaType(int column) {
        for (Object[] values : rows) {
            if (values[column] != null) {
                return values[column].getClass();
            }
        }
        String expression = expressions.get(column);
        if ("id".equals(expression) || expression.endsWith(".id") || expression.endsWith("_id")) {
            return Long.class;
        }
        DynamicProperty property = DataStore.type(entity).getProperty(expression);
        return property == null ? Object.class : property.getPropertyType();
    }

    private int column(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private Object value(DynamicObject view, String expression) {
        if (isName(expression)) {
            return Filters.first(view, expression);
        }
        return Expr.parse(expression).eval(name -> Filters.first(view, name));
    }

    private static boolean isName(String text) {
        return text.matches("[\\w.$]+") && !Character.isDigit(text.charAt(0));
    }

    private void parseSelect(String selectFields, List<DynamicObject> stored) {
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            Set<String> names = new LinkedHashSet<>();
            for (DynamicObject row : stored) {
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (!(value.getValue() instanceof Collection)) {
                        names.add(value.getKey());
                    }
                }
            }
            for (String name : names) {
                columns.add(name);
                expressions.add(name);
            }
            return;
        }
        for (String item : splitTopLevel(selectFields)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher as = AS.matcher(item);
            Matcher bare = BARE_ALIAS.matcher(item);
            if (as.matches()) {
                expressions.add(as.group(1).trim());
                columns.add(as.group(2));
            } else if (bare.matches() && !WORDS.contains(bare.group(2).toLowerCase())
                    && !bare.group(1).trim().matches("(?is).*\\b(case|when|then|else|and|or|not|is|in|like)$")) {
                expressions.add(bare.group(1).trim());
                columns.add(bare.group(2));
            } else {
                expressions.add(item);
                columns.add(item);
            }
            String expression = expressions.get(expressions.size() - 1);
            if (isName(expression) && expression.regionMatches(true, 0, entity + ".", 0, entity.length() + 1)) {
                // a field path that begins with the queried entity's own name reads its fields
                expressions.set(expressions.size() - 1, expression.substring(entity.length() + 1));
            }
        }
    }

    /** The entry that the select list reaches into, if any. */
    private String entryOf(List<DynamicObject> stored) {
        for (String expression : expressions) {
            List<String> names = isName(expression) ? Arrays.asList(expression) : Expr.parse(expression).names();
            for (String name : names) {
                for (DynamicObject row : stored) {
                    String head = Filters.key(row.getValues(), name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name);
                    Object value = row.getValues().get(head);
                    if (value instanceof DynamicObjectCollection && name.indexOf('.') > 0) {
                        return head;
                    }
                    if (value == null && !row.getValues().containsKey(Filters.key(row.getValues(), name))) {
                        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                            if (entry.getValue() instanceof DynamicObjectCollection) {
                                for (DynamicObject item : (DynamicObjectCollection) entry.getValue()) {
                                    if (item.getValues().containsKey(Filters.key(item.getValues(), head))) {
                                        return entry.getKey();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Splits on commas outside parentheses and quotes. */
    public static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
