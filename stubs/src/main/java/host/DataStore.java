// Stand-in for the host platform: the in-memory store (rows of DynamicObject by entity name) behind the load, query, save and delete helpers.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The one data store of the stand-in. Tests and the example put rows in with {@link #put} and empty it
 * with {@link #clear}; BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper,
 * DeleteServiceHelper and ORM read and write it. Rows are kept as copies: what a caller loads is its
 * own until it saves it again.
 */
public final class DataStore {

    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final List<Set<String>> WATCHES = new ArrayList<>();

    private DataStore() {
    }

    /** The type of an entity, named after it: base data ("bd_", "bos_", or declared so by its part) or a bill, with the fields its part declares. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            // This stub decides base data from the "bd_" or "bos_" prefix or the part's metadata
            // file, whereas the platform reads an entity's kind from its own entity metadata.
            type = entity.startsWith("bd_") || entity.startsWith("bos_") || Declarations.basedata(entity)
                    ? new BasedataEntityType(entity) : new BillEntityType(entity);
            TYPES.put(entity, type);
            Declarations.declare(type);
            if (type instanceof BasedataEntityType) {
                Declarations.declareName(type);
            }
        }
        return type;
    }

    public static long newId() {
        // Ids here come from a counter, so the first row given an id gets 100001 and the next
        // 100002; the platform's save takes ids from its own id generator instead.
        return IDS.incrementAndGet();
    }

    /** Stores rows of an entity as they are (an id is given to those without one); returns them. */
    public static synchronized DynamicObject[] put(String entity, DynamicObject... rows) {
        for (DynamicObject row : rows) {
            giveIds(row);
            List<DynamicObject> stored = table(entity);
            remove(stored, row.getPkValue());
            stored.add(copy(row));
            touched(entity, row.getPkValue());
            row.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    /** Stores rows under the entity their type names. */
    public static DynamicObject[] put(DynamicObject... rows) {
        for (DynamicObject row : rows) {
            put(row.getDataEntityType().getName(), row);
        }
        return rows;
    }

    /**
     * Stores of a stored bill only what it holds changed since given (a copy of it from before): the
     * stored row's other fields stay; entry rows are matched by pk, an entry with rows added or removed is taken whole.
     */
    public static synchronized void putChanges(String entity, DynamicObject bill, DynamicObject given) {
        DynamicObject row = copy(stored(bill));
        changes(row, given, bill);
        put(entity, row);
    }

    private static void changes(DynamicObject row, DynamicObject given, DynamicObject bill) {
        for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
            Object now = value.getValue();
            Object before = given.getValues().get(value.getKey());
            Object kept = row.getValues().get(value.getKey());
            if (now instanceof DynamicObjectCollection && before instanceof DynamicObjectCollection
                    && kept instanceof DynamicObjectCollection && ((List<?>) now).size() == ((List<?>) before).size()) {
                List<DynamicObject> pairs = new ArrayList<>();
                for (int i = 0; i < ((List<?>) now).size(); i++) {
                    Object pk = ((DynamicObjectCollection) now).get(i).getPkValue();
                    DynamicObject keptRow = ((DynamicObjectCollection) kept).stream()
                            .filter(r -> pk != null && Expr.same(r.getPkValue(), pk)).findFirst().orElse(null);
                    if (keptRow == null || !Expr.same(pk, ((DynamicObjectCollection) before).get(i).getPkValue())) {
                        pairs = null;
                        break;
                    }
                    pairs.add(keptRow);
                }
                for (int i = 0; pairs != null && i < pairs.size(); i++) {
                    changes(pairs.get(i), ((DynamicObjectCollection) before).get(i), ((DynamicObjectCollection) now).get(i));
                }
                if (pairs != null) {
                    continue;
                }
            }
            // an entry only read (so made empty) is no change
            if (!java.util.Objects.equals(now, before) && !(before == null && now instanceof DynamicObjectCollection && ((List<?>) now).isEmpty())) {
                row.getValues().put(value.getKey(), now);
            }
        }
    }

    /** Empties the store. */
    public static synchronized void clear() {
        ROWS.clear();
    }

    /** The names of the entities that have rows stored (a view of another entity's rows among them, see {@link BeiApp}). */
    public static synchronized List<String> entities() {
        List<String> names = new ArrayList<>();
        ROWS.forEach((entity, rows) -> {
            if (!rows.isEmpty()) {
                names.add(entity);
            }
        });
        BeiApp.VIEWS.forEach((view, entity) -> {
            if (names.contains(entity)) {
                names.add(view);
            }
        });
        return names;
    }

    /** The stored rows of an entity (the store's own objects). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity));
    }

    /** Copies of the stored rows of an entity that meet the filters. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : table(entity)) {
            if (Filters.matches(row, filters)) {
                found.add(row);
            }
        }
        sort(found, orderBy);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : found) {
            if (top > 0 && copies.size() >= top) {
                break;
            }
            copies.add(copy(entity, row));
        }
        return oneObjectPerRow(copies);
    }

    public static List<DynamicObject> find(String entity, QFilter... filters) {
        return find(entity, filters, null, -1);
    }

    /** A copy of the stored row with this pk, or null. */
    public static synchronized DynamicObject byId(String entity, Object pk) {
        for (DynamicObject row : table(entity)) {
            if (Expr.same(row.getPkValue(), pk)) {
                return oneObjectPerRow(Collections.singletonList(copy(entity, row))).get(0);
            }
        }
        return null;
    }

    /** The store's own row of the entity and pk that a (reference) object names, or null. */
    public static synchronized DynamicObject stored(DynamicObject reference) {
        String entity = BeiApp.storedAs(reference.getDataEntityType().getName());
        Object pk = reference.getValues().get("id");
        if (entity == null || pk == null || !ROWS.containsKey(entity)) {
            return null;
        }
        for (DynamicObject row : ROWS.get(entity)) {
            if (Expr.same(row.getPkValue(), pk)) {
                return row;
            }
        }
        return null;
    }

    /** Removes the stored rows that meet the filters; gives how many. */
    public static synchronized int delete(String entity, QFilter... filters) {
        int before = table(entity).size();
        table(entity).removeIf(row -> Filters.matches(row, filters) && touched(entity, row.getPkValue()));
        return before - table(entity).size();
    }

    public static synchronized int deleteById(String entity, Object... pks) {
        int count = 0;
        for (Object pk : pks) {
            count += remove(table(entity), pk) ? 1 : 0;
            touched(entity, pk);
        }
        return count;
    }

    /** Starts noting the rows saved or removed (as {@link #key}) until {@link #unwatch}; gives the set they go in. */
    public static synchronized Set<String> watch() {
        Set<String> keys = new HashSet<>();
        WATCHES.add(keys);
        return keys;
    }

    public static synchronized void unwatch(Set<String> keys) {
        WATCHES.removeIf(watch -> watch == keys);
    }

    /** How a watch names a row: its entity and pk. */
    public static String key(String entity, Object pk) {
        return BeiApp.storedAs(entity) + "#" + pk;
    }

    private static boolean touched(String entity, Object pk) {
        for (Set<String> keys : WATCHES) {
            keys.add(key(entity, pk));
        }
        return true;
    }

    /** A copy of every stored row, for {@link #restore}. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copies = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> table : ROWS.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : table.getValue()) {
                rows.add(copy(row));
            }
            copies.put(table.getKey(), rows);
        }
        return copies;
    }

    /** Puts into a snapshot the rows named in keys (as {@link #key}) as they are stored now, present or removed. */
    public static synchronized void carry(Map<String, List<DynamicObject>> snapshot, Set<String> keys) {
        snapshot.forEach((entity, rows) -> rows.removeIf(row -> keys.contains(key(entity, row.getPkValue()))));
        ROWS.forEach((entity, rows) -> {
            for (DynamicObject row : rows) {
                if (keys.contains(key(entity, row.getPkValue()))) {
                    snapshot.computeIfAbsent(entity, key -> new ArrayList<>()).add(copy(row));
                }
            }
        });
    }

    /** Puts the store back to a snapshot. */
    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        ROWS.clear();
        ROWS.putAll(snapshot);
    }

    /**
     * Makes the references of rows loaded together (in their fields and entry rows) that name one
     * stored row one object, as the platform's load does: the one holding the most values. Gives the rows.
     */
    public static <T extends List<DynamicObject>> T oneObjectPerRow(T rows) {
        Map<String, DynamicObject> chosen = new HashMap<>();
        for (DynamicObject row : rows) {
            references(row, chosen, false);
        }
        for (DynamicObject row : rows) {
            references(row, chosen, true);
        }
        return rows;
    }

    private static void references(DynamicObject row, Map<String, DynamicObject> chosen, boolean replace) {
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) value.getValue()) {
                    references(item, chosen, replace);
                }
            } else if (value.getValue() instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value.getValue();
                Object pk = reference.getValues().get("id");
                if (pk == null || Expr.same(pk, 0L)) {
                    continue;
                }
                String key = key(reference.getDataEntityType().getName(), pk);
                DynamicObject one = chosen.get(key);
                if (replace) {
                    value.setValue(one);
                } else if (one == null || one.getValues().size() < reference.getValues().size()) {
                    chosen.put(key, reference);
                }
            }
        }
    }

    /** A copy of a row: its entry rows are copied too; referenced objects are shared. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject item : rows) {
                    copies.add(copy(item));
                }
                v = copies;
            }
            copy.getValues().put(value.getKey(), v);
        }
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** A copy of a row as the entity it is loaded under gives it: a row put under another name of the same rows (see {@link BeiApp}) takes that entity's type. */
    private static DynamicObject copy(String entity, DynamicObject row) {
        DynamicObject copy = copy(row);
        if (row.getDynamicObjectType().getName() == null || row.getDynamicObjectType().getName().equals(entity)
                || !BeiApp.storedAs(entity).equals(BeiApp.storedAs(row.getDynamicObjectType().getName()))) {
            return copy;
        }
        DynamicObject typed = new DynamicObject(type(entity));
        typed.getValues().putAll(copy.getValues());
        typed.getValues().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).setParent(typed);
            }
        });
        typed.getDataEntityState().setFromDatabase(true);
        return typed;
    }

    /** Orders rows by "a, b desc". */
    public static <T> void sort(List<T> rows, String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            Comparator<T> one = (a, b) -> Expr.compare(value.apply(a, field), value.apply(b, field));
            if (desc) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        Collections.sort(rows, order);
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, Filters::first);
    }

    private static void giveIds(DynamicObject row) {
        Object pk = row.getValues().get("id");
        if (pk == null || Expr.same(pk, 0L) || "".equals(pk)) {
            row.set("id", newId());
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    giveIds(item);
                    seq++;
                    if (item.getValues().get("seq") == null) {
                        item.set("seq", seq);
                    }
                }
            }
        }
    }

    private static boolean remove(List<DynamicObject> rows, Object pk) {
        return rows.removeIf(row -> Expr.same(row.getPkValue(), pk));
    }

    private static List<DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(BeiApp.storedAs(entity), key -> new ArrayList<>());
    }
}
