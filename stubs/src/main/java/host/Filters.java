// Stand-in for the host platform: evaluates QFilter conditions on stored rows (dotted paths through referenced objects and entry rows).
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    /** Whether the row meets every filter (null filters are skipped). */
    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(row, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The head condition, then each nested one joined by AND / OR from left to right. */
    public static boolean matches(DynamicObject row, QFilter filter) {
        boolean result = head(row, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (QFilter.OR.equalsIgnoreCase(nest.getOp())) {
                result = result || matches(row, nest.getFilter());
            } else {
                result = result && matches(row, nest.getFilter());
            }
        }
        return result;
    }

    private static boolean head(DynamicObject row, QFilter filter) {
        if (filter.getExpression() != null) {
            return Expr.parse(filter.getExpression()).test(name -> first(row, name), filter.getParameters());
        }
        String property = filter.getProperty() == null ? "" : filter.getProperty().trim();
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object right = filter.getValue();
        if (filter.isValueExpression() && right != null) {
            right = Expr.parse(right.toString()).eval(name -> first(row, name));
        }
        List<Object> lefts;
        if (!property.isEmpty() && (Character.isDigit(property.charAt(0)) || property.startsWith("'") || property.contains(" ")
                || property.contains("("))) {
            lefts = new ArrayList<>();
            lefts.add(Expr.parse(property).eval(name -> first(row, name)));
        } else {
            lefts = values(row, property);
        }
        for (Object left : lefts) {
            if (test(left, cp, right)) {
                return true;
            }
        }
        return false;
    }

    /** One condition on one value; an unset value counts as the column's default (0 for numbers, blank text). */
    static boolean test(Object left, String cp, Object right) {
        left = Expr.plain(left);
        if (left == null && right instanceof Number && !cp.contains("null")) {
            left = BigDecimal.ZERO;
        }
        switch (cp) {
            case "=":
            case "==":
                return right == null ? left == null : same(left, right);
            case "!=":
            case "<>":
                return right == null ? left != null : !same(left, right);
            case ">":
                return left != null && right != null && Expr.compare(left, right) > 0;
            case ">=":
                return left != null && right != null && Expr.compare(left, right) >= 0;
            case "<":
                return left != null && right != null && Expr.compare(left, right) < 0;
            case "<=":
                return left != null && right != null && Expr.compare(left, right) <= 0;
            case "in":
                return Expr.in(left, right);
            case "not in":
                return !Expr.in(left, right);
            case "like":
                return Expr.like(left, right, false);
            case "not like":
                return !Expr.like(left, right, false);
            case "ftlike":
                return Expr.like(left, right, true);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("comparison not known to the stand-in: " + cp);
        }
    }

    private static boolean same(Object left, Object right) {
        Object r = Expr.plain(right);
        if (left == null || "".equals(left.toString().trim())) {
            return r == null || "".equals(r.toString().trim());
        }
        return Expr.same(left, r);
    }

    /** The first value of a path on the row (null if none). */
    public static Object first(DynamicObject row, String path) {
        List<Object> values = values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values of a path on the row: "org.id" through a referenced object, "entry.amount" (or just
     * "amount" when only an entry has it) gives the value of every entry row. A name stored as such
     * (a flat query row's "org.id") is read directly.
     */
    public static List<Object> values(Object target, String path) {
        List<Object> out = new ArrayList<>();
        collect(target, path, out);
        return out;
    }

    private static void collect(Object target, String path, List<Object> out) {
        if (target instanceof Collection) {
            Collection<?> rows = (Collection<?>) target;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (Object row : rows) {
                collect(row, path, out);
            }
            return;
        }
        if (!(target instanceof DynamicObject)) {
            // a reference held by its id only
            out.add(target != null && "id".equals(path) ? target : null);
            return;
        }
        DynamicObject row = (DynamicObject) target;
        Map<String, Object> values = row.getValues();
        path = key(values, path);
        String own = row.getDynamicObjectType().getName();
        if (own != null && path.regionMatches(true, 0, own + ".", 0, own.length() + 1) && !values.containsKey(key(values, own))) {
            // a path that begins with the row's own entity name reads the row's fields
            collect(row, path.substring(own.length() + 1), out);
            return;
        }
        if (values.containsKey(path)) {
            out.add(values.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String first = key(values, dot > 0 ? path.substring(0, dot) : path);
        if (!values.containsKey(first)) {
            // a reference that holds less than its stored row: read the stored row
            DynamicObject stored = DataStore.stored(row);
            if (stored != null && stored != row && stored.getValues().containsKey(key(stored.getValues(), first))) {
                collect(stored, path, out);
                return;
            }
        }
        if (dot > 0) {
            String head = first;
            if (values.containsKey(head) || row.containsProperty(head)) {
                Object value = row.get(head);
                if (value == null) {
                    out.add(null);
                } else {
                    collect(value, path.substring(dot + 1), out);
                }
                return;
            }
        } else if (row.containsProperty(path) || path.endsWith("_id")) {
            out.add(row.get(path));
            return;
        }
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection && hasPath((DynamicObjectCollection) value, path)) {
                collect(value, path, out);
                return;
            }
        }
        out.add(null);
    }

    /** The stored name equal to name ignoring case (the platform's property names ignore case), else name. */
    static String key(Map<String, Object> values, String name) {
        if (!values.containsKey(name)) {
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return key;
                }
            }
        }
        return name;
    }

    private static boolean hasPath(DynamicObjectCollection rows, String path) {
        String head = path.indexOf('.') > 0 ? path.substring(0, path.indexOf('.')) : path;
        for (DynamicObject row : rows) {
            if (row.containsProperty(head)) {
                return true;
            }
        }
        return rows.getDynamicObjectType().getProperty(head) != null;
    }

    // ---- serialized form

    public static Map<String, Object> toMap(QFilter filter) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", filter.getProperty());
        map.put("cp", filter.getCP());
        map.put("value", filter.getValue());
        map.put("expression", filter.getExpression());
        map.put("parameters", filter.getParameters());
        map.put("valueIsExpression", filter.isValueExpression());
        List<Object> nests = new ArrayList<>();
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("op", nest.getOp());
            item.put("filter", toMap(nest.getFilter()));
            nests.add(item);
        }
        map.put("nests", nests);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static QFilter fromMap(Map<String, Object> map) {
        QFilter filter;
        if (map.get("expression") != null) {
            Collection<Object> params = (Collection<Object>) map.get("parameters");
            filter = QFilter.of((String) map.get("expression"), params == null ? new Object[0] : params.toArray());
        } else if (Boolean.TRUE.equals(map.get("valueIsExpression"))) {
            filter = QFilter.sqlExpress((String) map.get("property"), (String) map.get("cp"), (String) map.get("value"));
        } else {
            filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        }
        Collection<Object> nests = (Collection<Object>) map.get("nests");
        if (nests != null) {
            for (Object item : nests) {
                Map<String, Object> nest = (Map<String, Object>) item;
                QFilter inner = fromMap((Map<String, Object>) nest.get("filter"));
                if (QFilter.OR.equalsIgnoreCase((String) nest.get("op"))) {
                    filter.or(inner);
                } else {
                    filter.and(inner);
                }
            }
        }
        return filter;
    }
}
