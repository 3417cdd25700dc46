// Stand-in for the host platform: runs the raw SQL that DB is handed on the stored rows (tables mapped to entities by host/tables.tsv).
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * The statement shapes of the project's raw SQL, run on the store: select (distinct, joins, where,
 * group by with count/sum/min/max, order by, union, "in (select ...)"), update ... set ... where,
 * insert ... values and delete ... where, with "?" parameters. Expressions are evaluated by {@link Expr}.
 */
public final class Sql {

    /** What a select gives: the column labels and the rows. */
    public static final class Result {
        public final List<String> columns = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static final Map<String, String[]> TABLES = load();
    /** The parameters of the select being run (an entity key it asks the entity info table for among them). */
    private static Object[] asked = new Object[0];
    private static final Pattern AS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w$]+)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*[\\w)'\"])\\s+([A-Za-z_]\\w*)$");
    private static final Pattern AGGREGATE = Pattern.compile("(?is)^(count|sum|min|max)\\s*\\((\\s*distinct\\s+)?(.*)\\)$");
    private static final Pattern JOIN = Pattern.compile("\\b(?:(left|right|inner|full)\\s+(?:outer\\s+)?)?join\\b");
    private static final Pattern SUBQUERY = Pattern.compile("(?i)\\bin\\s*\\(\\s*select\\b");
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("end", "null", "and", "or", "not", "then", "else",
            "asc", "desc", "is", "in", "like", "on", "where", "set"));

    private Sql() {
    }

    /** The table the map names for an entity, or null. */
    public static String tableOf(String entity) {
        for (Map.Entry<String, String[]> table : TABLES.entrySet()) {
            if (table.getValue()[0].equals(entity) && table.getValue()[1] == null) {
                return table.getKey();
            }
        }
        return null;
    }

    /** Runs a select. */
    public static synchronized Result select(String sql, Object[] params) {
        Map<String, Object> binds = new HashMap<>();
        asked = params == null ? new Object[0] : params;
        return select(bind(sql, params, binds), binds);
    }

    /** Runs an update, insert or delete; gives the count of rows it touched (a select gives its row count). */
    public static synchronized int execute(String sql, Object[] params) {
        Map<String, Object> binds = new HashMap<>();
        String text = bind(sql, params, binds);
        String verb = text.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "update":
                return update(text, binds);
            case "insert":
                return insert(text, binds);
            case "delete":
                return delete(text, binds);
            case "select":
                return select(text, binds).rows.size();
            default:
                throw new IllegalArgumentException("statement not known to the stand-in: " + sql);
        }
    }

    // ---- statements

    private static Result select(String text, Map<String, Object> binds) {
        text = subqueries(text, binds);
        List<String> parts = split(text, Pattern.compile("\\bunion(\\s+all)?\\b"));
        Result result = selectOne(parts.get(0), binds);
        Matcher union = Pattern.compile("\\bunion(\\s+all)?\\b").matcher(mask(text));
        for (int i = 1; i < parts.size() && union.find(); i++) {
            Result next = selectOne(parts.get(i), binds);
            // The parts of a union are each run with their own clauses, so an order by written
            // after the last part sorts only that part's rows before they are appended, whereas in
            // SQL it sorts the whole union.
            result.rows.addAll(next.rows);
            if (union.group(1) == null) {
                distinct(result.rows);
            }
        }
        return result;
    }

    private static Result selectOne(String text, Map<String, Object> binds) {
        Map<String, String> clause = clauses(text, "select", "from", "where", "group by", "order by");
        String list = clause.get("select").trim();
        boolean distinct = list.toLowerCase(Locale.ROOT).startsWith("distinct ") || list.toLowerCase(Locale.ROOT).startsWith("distinct(");
        if (distinct) {
            list = list.substring("distinct".length());
        }
        List<Source> sources = new ArrayList<>();
        List<Object[]> joins = new ArrayList<>();
        List<Rec[]> combos = from(clause.get("from"), sources, joins);
        List<Rec[]> rows = new ArrayList<>();
        for (Rec[] combo : combos) {
            if (clause.get("where") == null || Expr.parse(clause.get("where")).test(names(sources, combo, binds))) {
                rows.add(combo);
            }
        }
        Result result = new Result();
        List<String[]> items = new ArrayList<>();
        boolean grouped = clause.get("group by") != null;
        for (String item : Query.splitTopLevel(list)) {
            String[] parsed = item(item.trim());
            items.add(parsed);
            result.columns.add(parsed[1]);
            grouped |= AGGREGATE.matcher(parsed[0]).matches();
        }
        Map<List<Object>, List<Rec[]>> groups = new LinkedHashMap<>();
        if (grouped) {
            List<String> keys = clause.get("group by") == null ? new ArrayList<>() : Query.splitTopLevel(clause.get("group by"));
            for (Rec[] row : rows) {
                List<Object> key = new ArrayList<>();
                for (String expression : keys) {
                    key.add(Expr.plain(Expr.parse(expression.trim()).eval(names(sources, row, binds))));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            if (groups.isEmpty() && keys.isEmpty()) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
        } else {
            for (Rec[] row : rows) {
                groups.put(Arrays.asList(new Object(), row), Arrays.<Rec[]>asList(row));
            }
        }
        List<Rec[]> firsts = new ArrayList<>();
        for (List<Rec[]> group : groups.values()) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(items.get(i)[0], group, sources, binds);
            }
            result.rows.add(values);
            firsts.add(group.isEmpty() ? new Rec[sources.size()] : group.get(0));
        }
        if (clause.get("order by") != null) {
            order(result, firsts, clause.get("order by"), sources, binds);
        }
        if (distinct) {
            distinct(result.rows);
        }
        return result;
    }

    private static int update(String text, Map<String, Object> binds) {
        text = subqueries(text, binds);
        Map<String, String> clause = clauses(text, "update", "set", "where");
        String[] table = tableAndAlias(clause.get("update"));
        Source source = new Source(table[0], table[1], true);
        List<Source> sources = Arrays.asList(source);
        int count = 0;
        for (Rec rec : source.rows) {
            Function<String, Object> names = names(sources, new Rec[] {rec}, binds);
            if (clause.get("where") != null && !Expr.parse(clause.get("where")).test(names)) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String assignment : Query.splitTopLevel(clause.get("set"))) {
                int eq = assignment.indexOf('=');
                values.put(column(assignment.substring(0, eq)), Expr.parse(assignment.substring(eq + 1).trim()).eval(names));
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                source.set(rec, value.getKey(), value.getValue());
            }
            count++;
        }
        return count;
    }

    private static int insert(String text, Map<String, Object> binds) {
        String masked = mask(text);
        Matcher values = Pattern.compile("\\bvalues\\b").matcher(masked);
        if (!values.find()) {
            throw new IllegalArgumentException("insert without values: " + text);
        }
        String head = text.substring(0, values.start()).trim().replaceFirst("(?is)^insert\\s+into\\s+", "");
        int open = head.indexOf('(');
        Source source = new Source(open < 0 ? head.trim() : head.substring(0, open).trim(), null);
        // A statement on a platform-computed table, such as the use register or the entity info
        // table, stores nothing here and reports 0 rows, where a database would insert the row.
        if (source.mapping[0].startsWith("*")) {
            return 0;
        }
        List<String> columns = Query.splitTopLevel(head.substring(open + 1, head.lastIndexOf(')')));
        String given = text.substring(values.end()).trim();
        List<String> expressions = Query.splitTopLevel(given.substring(given.indexOf('(') + 1, given.lastIndexOf(')')));
        Map<String, Object> row = new LinkedHashMap<>();
        Function<String, Object> names = names(new ArrayList<>(), new Rec[0], binds);
        for (int i = 0; i < columns.size(); i++) {
            row.put(column(columns.get(i)), Expr.parse(expressions.get(i).trim()).eval(names));
        }
        String entity = source.mapping[0];
        String entry = source.mapping[1];
        DynamicObject parent = stored(entity, row.get("fid"));
        Rec rec;
        if (entry == null) {
            if (parent == null) {
                parent = new DynamicObject(DataStore.type(entity));
                parent.set("id", row.get("fid") == null ? DataStore.newId() : row.get("fid"));
                DataStore.put(entity, parent);
                parent = stored(entity, parent.getPkValue());
            }
            rec = new Rec(parent, null);
            if (source.own != null && DataStore.byId(source.own, parent.getPkValue()) == null) {
                // the row's own row of the extension table
                DynamicObject own = new DynamicObject(DataStore.type(source.own));
                own.set("id", parent.getPkValue());
                DataStore.put(source.own, own);
            }
        } else {
            if (parent == null) {
                return 0;
            }
            DynamicObjectCollection entries = parent.getDynamicObjectCollection(entry);
            DynamicObject added = entries.addNew();
            added.set("id", row.get("fentryid") == null ? DataStore.newId() : row.get("fentryid"));
            added.set("seq", entries.size());
            rec = new Rec(parent, added);
        }
        for (Map.Entry<String, Object> value : row.entrySet()) {
            source.set(rec, value.getKey(), value.getValue());
        }
        return 1;
    }

    private static int delete(String text, Map<String, Object> binds) {
        text = subqueries(text, binds);
        Map<String, String> clause = clauses(text, "delete", "from", "where");
        String[] table = tableAndAlias(clause.get("from"));
        Source source = new Source(table[0], table[1]);
        // As with insert, deleting from a platform-computed table removes nothing and reports 0,
        // where a database would delete the matching rows.
        if (source.mapping[0].startsWith("*")) {
            return 0;
        }
        int count = 0;
        for (Rec rec : source.rows) {
            if (clause.get("where") != null
                    && !Expr.parse(clause.get("where")).test(names(Arrays.asList(source), new Rec[] {rec}, binds))) {
                continue;
            }
            if (rec.entry != null) {
                rec.head.getDynamicObjectCollection(source.mapping[1]).remove(rec.entry);
            } else if (source.own != null) {
                DataStore.deleteById(source.own, rec.head.getPkValue());
            } else {
                DataStore.deleteById(source.mapping[0], rec.head.getPkValue());
            }
            count++;
        }
        return count;
    }

    // ---- tables and rows

    /** A table of a statement: its mapping, alias, rows and the fields its rows know (lower case). */
    private static final class Source {
        final String[] mapping;
        /** An extension table's name: it answers only for the rows of its entity that have a row stored under that name (null in an update). */
        final String own;
        final String alias;
        final List<Rec> rows = new ArrayList<>();
        final Set<String> known = new HashSet<>();

        Source(String table, String alias) {
            this(table, alias, false);
        }

        /** An update reaches all the entity's rows, an extension table's too. */
        Source(String table, String alias, boolean update) {
            table = table.replaceAll("[\\[\\]`\"]", "").toLowerCase(Locale.ROOT);
            this.alias = alias == null ? table : alias;
            String[] mapped = TABLES.get(table);
            if (table.equals("t_bd_accountbanks_u") || table.equals("t_bd_accountbanksusereg")) {
                mapped = new String[] {"*use", null, null};
            } else if (table.equals("t_meta_entityinfo")) {
                mapped = new String[] {"*entityinfo", null, null};
            }
            this.mapping = mapped == null ? new String[] {table, null, null} : mapped;
            this.own = mapping.length > 3 && !update ? table : null;
            if (mapping[0].equals("*use")) {
                useRegister();
            } else if (mapping[0].equals("*entityinfo")) {
                entityInfo();
            } else {
                read();
            }
        }

        private void read() {
            for (IDataEntityProperty property : DataStore.type(mapping[0]).getProperties()) {
                known.add(property.getName().toLowerCase(Locale.ROOT));
            }
            Set<String> owned = new HashSet<>();
            for (DynamicObject row : own == null ? new ArrayList<DynamicObject>() : DataStore.rows(own)) {
                owned.add(String.valueOf(row.getPkValue()));
            }
            for (DynamicObject head : DataStore.rows(mapping[0])) {
                if (own != null && !owned.contains(String.valueOf(head.getPkValue()))) {
                    continue;
                }
                if (mapping[1] == null) {
                    rows.add(new Rec(head, null));
                    know(head);
                    continue;
                }
                Object entries = head.getValues().get(Filters.key(head.getValues(), mapping[1]));
                if (entries instanceof DynamicObjectCollection) {
                    for (DynamicObject entry : (DynamicObjectCollection) entries) {
                        rows.add(new Rec(head, entry));
                        know(entry);
                    }
                }
            }
        }

        private void know(DynamicObject row) {
            for (String key : row.getValues().keySet()) {
                known.add(key.toLowerCase(Locale.ROOT));
            }
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                known.add(property.getName().toLowerCase(Locale.ROOT));
            }
        }

        /** The account use register: each stored account with the orgs its row names. */
        private void useRegister() {
            Set<List<Object>> seen = new HashSet<>();
            for (String entity : new String[] {"bd_accountbanks", "am_accountbank"}) {
                for (DynamicObject account : DataStore.rows(entity)) {
                    for (String field : new String[] {"useorg", "createorg", "company", "openorg"}) {
                        Object value = account.getValues().get(Filters.key(account.getValues(), field));
                        for (Object org : Expr.list(value)) {
                            if (org instanceof DynamicObject && ((DynamicObject) org).getValues().containsKey("fbasedataid")) {
                                org = ((DynamicObject) org).get("fbasedataid");
                            }
                            org = Expr.plain(org);
                            if (org != null && seen.add(Arrays.asList(account.getPkValue().toString(), org.toString()))) {
                                rows.add(new Rec(plain("fdataid", account.getPkValue(), "fuseorgid", org)));
                            }
                        }
                    }
                }
            }
        }

        /** The entity info table: the table ids of the stored entities, of an entity key the select asks for (every entity has its metadata, rows or not) and of the tables defined before. */
        private void entityInfo() {
            for (String entity : DataStore.entities()) {
                EntityMetadataCache.loadTableDefine(entity, entity);
            }
            for (Object key : asked) {
                if (key instanceof String && ((String) key).matches("[a-z][a-z0-9_]*")) {
                    EntityMetadataCache.loadTableDefine((String) key, (String) key);
                }
            }
            for (TableDefine table : EntityMetadataCache.tableDefines()) {
                rows.add(new Rec(plain("fid", table.getEntityNumber(), "fentitykey", table.getEntityKey(), "ftableid", table.getTableId())));
            }
        }

        private Map<String, Object> plain(Object... pairs) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < pairs.length; i += 2) {
                row.put((String) pairs[i], pairs[i + 1]);
                known.add((String) pairs[i]);
            }
            return row;
        }

        /** The field a column names: the map's own name, else f<name> as <name> (f<name>id as the reference field <name>). */
        String field(String column) {
            String given = mapping[2] == null ? null : columns(mapping[2]).get(column);
            if (given != null) {
                return given;
            }
            String name = column.startsWith("f") && column.length() > 1 ? column.substring(1) : column;
            String reference = name.endsWith("id") ? name.substring(0, name.length() - 2) : "";
            return !known.contains(name) && known.contains(reference) ? reference : name;
        }

        boolean has(String column) {
            if (mapping[0].startsWith("*")) {
                return known.contains(column);
            }
            return column.equals("fid") || mapping[1] != null && column.equals("fentryid") || known.contains(field(column));
        }

        Object get(Rec rec, String column) {
            if (rec.plain != null) {
                return rec.plain.get(column);
            }
            if (column.equals("fid")) {
                return rec.head.getPkValue();
            }
            if (rec.entry != null && column.equals("fentryid")) {
                return rec.entry.getPkValue();
            }
            return Expr.plain(Filters.first(rec.entry != null ? rec.entry : rec.head, field(column)));
        }

        /** Sets a column of a stored row, the value converted to what the field holds. */
        void set(Rec rec, String column, Object value) {
            // Rows of a platform-computed table, and the id columns, are left unchanged, yet
            // update still counts them, so it can report rows as updated that a database would
            // have changed.
            if (rec.plain != null || column.equals("fid") || rec.entry != null && column.equals("fentryid")) {
                return;
            }
            DynamicObject target = rec.entry != null ? rec.entry : rec.head;
            String field = Filters.key(target.getValues(), field(column));
            Object old = target.getValues().get(field);
            DynamicProperty property = target.getDynamicObjectType().getProperty(field);
            target.set(field, convert(value, old, property == null ? null : property.getPropertyType()));
        }
    }

    /** A row of a table: a stored row (with its entry row), or a row computed for a platform table. */
    private static final class Rec {
        final DynamicObject head;
        final DynamicObject entry;
        final Map<String, Object> plain;

        Rec(DynamicObject head, DynamicObject entry) {
            this.head = head;
            this.entry = entry;
            this.plain = null;
        }

        Rec(Map<String, Object> plain) {
            this.head = null;
            this.entry = null;
            this.plain = plain;
        }
    }

    private static Object convert(Object value, Object old, Class<?> declared) {
        if (value instanceof Date) {
            value = new Date(((Date) value).getTime());
        }
        if (value == null) {
            return null;
        }
        if (old instanceof DynamicObject && !(value instanceof DynamicObject)) {
            DynamicObjectType type = ((DynamicObject) old).getDynamicObjectType();
            DynamicObject row = DataStore.byId(type.getName(), value);
            return row != null ? row : new DynamicObject(type, value);
        }
        Class<?> type = old != null ? old.getClass() : declared;
        DataType dataType = DataType.of(type);
        return dataType == DataType.AnyType || old instanceof Date ? value : DataType.convertValue(dataType, Expr.plain(value));
    }

    private static DynamicObject stored(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        for (DynamicObject row : DataStore.rows(entity)) {
            if (Expr.same(row.getPkValue(), pk)) {
                return row;
            }
        }
        return null;
    }

    /** The rows of the from clause: every table's rows, joined on their conditions. */
    private static List<Rec[]> from(String text, List<Source> sources, List<Object[]> joins) {
        List<Rec[]> combos = new ArrayList<>();
        String masked = mask(text);
        Matcher join = JOIN.matcher(masked);
        List<String> kinds = new ArrayList<>();
        while (join.find()) {
            kinds.add(join.group(1) == null ? "inner" : join.group(1));
        }
        List<String> parts = split(text, JOIN);
        for (String table : Query.splitTopLevel(parts.get(0))) {
            String[] name = tableAndAlias(table);
            sources.add(new Source(name[0], name[1]));
            joins.add(new Object[] {"inner", null});
        }
        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i);
            Matcher on = Pattern.compile("\\bon\\b").matcher(mask(part));
            boolean condition = on.find();
            String[] name = tableAndAlias(condition ? part.substring(0, on.start()) : part);
            sources.add(new Source(name[0], name[1]));
            joins.add(new Object[] {kinds.get(i - 1), condition ? part.substring(on.end()).trim() : null});
        }
        combos.add(new Rec[0]);
        for (int s = 0; s < sources.size(); s++) {
            List<Rec[]> next = new ArrayList<>();
            for (Rec[] combo : combos) {
                boolean matched = false;
                for (Rec rec : sources.get(s).rows) {
                    Rec[] longer = Arrays.copyOf(combo, s + 1);
                    longer[s] = rec;
                    String on = (String) joins.get(s)[1];
                    if (on == null || Expr.parse(on).test(names(sources, longer, new HashMap<>()))) {
                        next.add(longer);
                        matched = true;
                    }
                }
                // Only a left join keeps an unmatched row. A right or full join is parsed but acts
                // as an inner join here, while in SQL it would also keep the unmatched rows of the
                // joined table, or of both tables for full, with nulls on the other side.
                if (!matched && "left".equals(joins.get(s)[0])) {
                    next.add(Arrays.copyOf(combo, s + 1));
                }
            }
            combos = next;
        }
        return combos;
    }

    /** Resolves the names of an expression: "?" parameters, "alias.column" and "column" on the combination of rows. */
    private static Function<String, Object> names(List<Source> sources, Rec[] combo, Map<String, Object> binds) {
        return name -> {
            if (name.startsWith("$")) {
                return binds.get(name);
            }
            int dot = name.lastIndexOf('.');
            String column = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            int index = -1;
            for (int i = 0; i < combo.length && index < 0; i++) {
                Source source = sources.get(i);
                if (dot > 0 ? source.alias.equalsIgnoreCase(name.substring(0, dot)) : source.has(column)) {
                    index = i;
                }
            }
            // A name whose alias matches no table, or a bare column that no table has, falls back
            // to the first table. A column that table lacks then reads as null. SQL would reject
            // the statement as naming an unknown alias or column.
            index = Math.max(index, 0);
            return combo.length == 0 || combo[index] == null ? null : sources.get(index).get(combo[index], column);
        };
    }

    private static Object value(String expression, List<Rec[]> group, List<Source> sources, Map<String, Object> binds) {
        Matcher aggregate = AGGREGATE.matcher(expression);
        if (!aggregate.matches()) {
            return group.isEmpty() ? null : Expr.plain(Expr.parse(expression).eval(names(sources, group.get(0), binds)));
        }
        String function = aggregate.group(1).toLowerCase(Locale.ROOT);
        String argument = aggregate.group(3).trim();
        List<Object> values = new ArrayList<>();
        for (Rec[] row : group) {
            Object value = argument.equals("*") ? 1 : Expr.plain(Expr.parse(argument).eval(names(sources, row, binds)));
            if (value != null) {
                values.add(value);
            }
        }
        if (aggregate.group(2) != null) {
            values = new ArrayList<>(new LinkedHashSet<>(values));
        }
        if (function.equals("count")) {
            return (long) values.size();
        }
        Object result = null;
        for (Object value : values) {
            if (function.equals("sum")) {
                result = result == null ? Expr.number(value) : ((BigDecimal) result).add(Expr.number(value));
            } else if (result == null || Expr.compare(value, result) * (function.equals("min") ? -1 : 1) > 0) {
                result = value;
            }
        }
        return result;
    }

    private static void order(Result result, List<Rec[]> firsts, String orderBy, List<Source> sources, Map<String, Object> binds) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < result.rows.size(); i++) {
            order.add(i);
        }
        DataStore.sort(order, orderBy, (index, expression) -> {
            int column = result.columns.indexOf(expression);
            for (int i = 0; i < result.columns.size() && column < 0; i++) {
                column = result.columns.get(i).equalsIgnoreCase(expression) ? i : -1;
            }
            return column >= 0 ? result.rows.get(index)[column]
                    : Expr.parse(expression).eval(names(sources, firsts.get(index), binds));
        });
        List<Object[]> sorted = new ArrayList<>();
        for (Integer index : order) {
            sorted.add(result.rows.get(index));
        }
        result.rows.clear();
        result.rows.addAll(sorted);
    }

    private static void distinct(List<Object[]> rows) {
        Set<List<Object>> seen = new HashSet<>();
        rows.removeIf(row -> !seen.add(Arrays.asList(row)));
    }

    // ---- text

    /** Puts a name "$pN" in place of each "?" and binds it to the parameter; drops a closing ";". */
    private static String bind(String sql, Object[] params, Map<String, Object> binds) {
        StringBuilder text = new StringBuilder();
        boolean quoted = false;
        int n = 0;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                binds.put("$p" + n, params != null && n < params.length ? params[n] : null);
                text.append(" $p").append(n++).append(' ');
            } else {
                text.append(c == '\u3000' ? ' ' : c);
            }
        }
        return text.toString().trim().replaceAll(";\\s*$", "").trim();
    }

    /** Runs each "in (select ...)" first and puts a name "$sN" bound to its first column in its place. */
    private static String subqueries(String text, Map<String, Object> binds) {
        Matcher in = SUBQUERY.matcher(text);
        while (in.find()) {
            int open = text.indexOf('(', in.start());
            int depth = 0;
            int close = open;
            for (; close < text.length(); close++) {
                depth += text.charAt(close) == '(' ? 1 : text.charAt(close) == ')' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            List<Object> values = new ArrayList<>();
            // Each "in (select ...)" is run once, before the outer statement, with only its own
            // tables in scope. A reference to an outer table's column is not re-evaluated for each
            // outer row as a correlated subquery is in SQL. An outer alias the inner tables lack
            // falls back to the inner first table.
            for (Object[] row : select(text.substring(open + 1, close), binds).rows) {
                values.add(row[0]);
            }
            String name = "$s" + binds.size();
            binds.put(name, values);
            text = text.substring(0, open + 1) + name + text.substring(close);
            in = SUBQUERY.matcher(text);
        }
        return text;
    }

    /** The text in lower case with what stands inside quotes and parentheses blotted out, so keywords are found at the top level only. */
    private static String mask(String text) {
        char[] masked = text.toLowerCase(Locale.ROOT).toCharArray();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < masked.length; i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (quoted) {
                masked[i] = 'x';
            } else if (c == '(') {
                masked[i] = depth++ > 0 ? 'x' : c;
            } else if (c == ')') {
                masked[i] = --depth > 0 ? 'x' : c;
            } else if (depth > 0) {
                masked[i] = 'x';
            }
        }
        return new String(masked);
    }

    private static List<String> split(String text, Pattern separator) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = separator.matcher(mask(text));
        int start = 0;
        while (matcher.find()) {
            parts.add(text.substring(start, matcher.start()));
            start = matcher.end();
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The clauses of a statement by their leading keyword (absent ones are missing). */
    private static Map<String, String> clauses(String text, String... keywords) {
        String masked = mask(text);
        Map<Integer, String[]> found = new java.util.TreeMap<>();
        int from = 0;
        for (String keyword : keywords) {
            Matcher matcher = Pattern.compile("\\b" + keyword.replace(" ", "\\s+") + "\\b").matcher(masked);
            if (matcher.find(from)) {
                found.put(matcher.start(), new String[] {keyword, String.valueOf(matcher.end())});
                from = matcher.end();
            }
        }
        Map<String, String> clauses = new HashMap<>();
        List<Integer> starts = new ArrayList<>(found.keySet());
        for (int i = 0; i < starts.size(); i++) {
            String[] keyword = found.get(starts.get(i));
            int end = i + 1 < starts.size() ? starts.get(i + 1) : text.length();
            clauses.put(keyword[0], text.substring(Integer.parseInt(keyword[1]), end).trim());
        }
        return clauses;
    }

    private static String[] tableAndAlias(String text) {
        String[] words = text.trim().split("\\s+");
        String alias = words.length > 1 && !WORDS.contains(words[words.length - 1].toLowerCase(Locale.ROOT)) ? words[words.length - 1] : null;
        return new String[] {words[0], alias};
    }

    /** A select item: its expression and its column label (the alias, else the column name without its table). */
    private static String[] item(String text) {
        Matcher as = AS.matcher(text);
        if (as.matches()) {
            return new String[] {as.group(1).trim(), as.group(2)};
        }
        Matcher bare = BARE_ALIAS.matcher(text);
        if (bare.matches() && !WORDS.contains(bare.group(2).toLowerCase(Locale.ROOT))
                && !bare.group(1).trim().matches("(?is).*\\b(case|when|then|else|and|or|not|is|in|like)$")) {
            return new String[] {bare.group(1).trim(), bare.group(2)};
        }
        return new String[] {text, text.matches("[\\w.$]+") ? text.substring(text.lastIndexOf('.') + 1) : text};
    }

    private static String column(String text) {
        String name = text.trim();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> columns(String text) {
        Map<String, String> columns = new HashMap<>();
        for (String pair : text.split(",")) {
            String[] parts = pair.split("=");
            columns.put(parts[0].trim().toLowerCase(Locale.ROOT), parts[1].trim());
        }
        return columns;
    }

    private static Map<String, String[]> load() {
        Map<String, String[]> tables = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Sql.class.getResourceAsStream("/host/tables.tsv"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t");
                String[] target = cells[1].trim().split("\\.", 2);
                if (cells.length > 2 && cells[2].trim().equals("extension")) {
                    tables.put(cells[0].trim().toLowerCase(Locale.ROOT), new String[] {target[0], null, null, "extension"});
                    continue;
                }
                tables.put(cells[0].trim().toLowerCase(Locale.ROOT),
                        new String[] {target[0], target.length > 1 ? target[1] : null, cells.length > 2 ? cells[2].trim() : null});
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read host/tables.tsv", e);
        }
        return tables;
    }
}
