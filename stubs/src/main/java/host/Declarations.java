// Stand-in for the host platform: the entity metadata that the parts declare, read from metadata/ENTITY.json on the class path into the entity's type.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * The fields of an entity that a job needs typed, as the part that uses the entity declares them in
 * metadata/ENTITY.json beside its main code:
 * <pre>
 * {"table": "t_cas_bankjournal",
 *  "fields": {"org": {"type": "basedata", "entity": "bos_org"},
 *             "direction": {"type": "combo", "items": {"1": "借", "2": "贷"}},
 *             "entry": {"type": "entry", "fields": {"seq": {"type": "integer"}}}}}
 * </pre>
 * "basedata": true types the entity as base data. Types: text ("length", 255 when not given),
 * multilangtext (text per language, read as an OrmLocaleValue, as a base data's "name" is unless
 * declared otherwise), combo ("items": value to name), itemclasstype ("items":
 * the entities it chooses from), itemclass ("typefield": the field naming its entity), basedata and
 * mulbasedata ("entity"), amount ("currency": its currency field, "currency" when not given),
 * decimal, integer, long, boolean,
 * date (a text set on it is read as "yyyy-MM-dd[ HH:mm[:ss]]"), entry ("fields"; "defaultrows": the rows a
 * new form's entry opens with). An unset declared field reads as its type's empty value ("", 0, false), and
 * so does a text, decimal or amount set to null; a value set on it is converted to its type: a base data field set by its pk holds the stored row.
 */
public final class Declarations {

    private static final Set<DynamicProperty> DECLARED = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<DynamicProperty, Boolean>()));

    /** The default rows that a form's declared entry opens with ("defaultrows"). */
    private static final Map<Object, Integer> DEFAULT_ROWS = Collections.synchronizedMap(new IdentityHashMap<Object, Integer>());

    private Declarations() {
    }

    /** Whether the property is a field that a part declares. */
    static boolean declared(Object property) {
        return property != null && DECLARED.contains(property);
    }

    /** How many rows a new form's entry opens with: its declared "defaultrows", else none. */
    static int defaultRows(Object property) {
        Integer rows = DEFAULT_ROWS.get(property);
        return rows == null ? 0 : rows;
    }

    /** Declares on the entity's type the fields of its metadata file, if the class path has one. */
    static void declare(DynamicObjectType type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Declarations.class.getClassLoader())
                .getResourceAsStream("metadata/" + type.getName() + ".json")) {
            if (in == null) {
                return;
            }
            // Only the fields named in this file are typed here, whereas the platform gives an
            // entity every field of its form metadata.
            JSONObject entity = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            type.setAlias(entity.getString("table"));
            if (entity.containsKey("fields")) {
                declareFields(type, entity.getJSONObject("fields"));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + type.getName(), e);
        }
    }

    private static void declareFields(DynamicObjectType type, JSONObject fields) {
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            DynamicProperty property = field(type, name, field);
            type.addProperty(property);
            DECLARED.add(property);
            if (property instanceof BasedataProp) {
                // the pk of the referenced row, a field property as the platform gives each base data field
                type.addProperty(new BigIntProp(name + "_id"));
            }
        }
    }

    private static DynamicProperty field(DynamicObjectType type, String name, JSONObject field) {
        String kind = field.getString("type");
        FieldProp property;
        switch (kind) {
            case "entry":
                EntryType rows = new EntryType(name);
                rows.setParent(type);
                declareFields(rows, field.getJSONObject("fields"));
                EntryProp entry = new EntryProp(name, rows);
                if (field.containsKey("defaultrows")) {
                    DEFAULT_ROWS.put(entry, field.getIntValue("defaultrows"));
                }
                return entry;
            case "mulbasedata":
                DynamicObjectType chosen = new DynamicObjectType(name);
                chosen.registerProperty("id", Long.class, null, false);
                BasedataProp row = new BasedataProp("fbasedataid", field.getString("entity"));
                row.setPropertyType(DynamicObject.class);
                chosen.addProperty(row);
                chosen.registerProperty("fbasedataid_id", Object.class, null, false);
                return new MulBasedataProp(name, chosen, field.getString("entity"));
            case "multilangtext":
            case "text":
                TextProp text = "text".equals(kind) ? new TextProp(name) : new MuliLangTextProp(name);
                text.setMaxLenth(field.containsKey("length") ? field.getIntValue("length") : 255);
                property = text;
                break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONObject items = field.getJSONObject("items");
                for (String value : items.keySet()) {
                    combo.getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
                }
                property = combo;
                break;
            case "itemclasstype":
                ItemClassTypeProp types = new ItemClassTypeProp(name);
                for (Object entity : field.getJSONArray("items")) {
                    types.getItemTypes().put(entity.toString(), entity.toString());
                }
                property = types;
                break;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp(name, null);
                itemClass.setTypePropName(field.getString("typefield"));
                property = itemClass;
                break;
            case "basedata":
                property = new BasedataProp(name, field.getString("entity"));
                break;
            case "amount":
                AmountProp amount = new AmountProp(name);
                if (field.containsKey("currency")) {
                    amount.setControlPropName(field.getString("currency"));
                }
                property = amount;
                break;
            case "decimal":
                property = new DecimalProp(name);
                break;
            case "integer":
            case "long":
                property = new BigIntProp(name);
                break;
            case "boolean":
                property = new BooleanProp(name);
                break;
            case "date":
                property = new DateProp(name);
                break;
            default:
                throw new IllegalArgumentException("field type not known to the stand-in: " + kind);
        }
        property.setPropertyType(javaType(kind));
        return property;
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "amount":
            case "decimal":
                return BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "multilangtext":
                return OrmLocaleValue.class;
            case "basedata":
            case "itemclass":
                return DynamicObject.class;
            default:
                return String.class;
        }
    }

    /** Whether the entity's metadata file types it as base data ("basedata": true), as the "bd_" and "bos_" entities are. */
    static boolean basedata(String entity) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Declarations.class.getClassLoader())
                .getResourceAsStream("metadata/" + entity + ".json")) {
            return in != null && JSON.<JSONObject>parseObject(in, StandardCharsets.UTF_8, JSONObject.class).getBooleanValue("basedata");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + entity, e);
        }
    }

    /** Whether the entity's metadata file names the operation among those that need the user's signature ("sign": [KEY, ...]). */
    public static boolean signed(String entity, String operationKey) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Declarations.class.getClassLoader())
                .getResourceAsStream("metadata/" + entity + ".json")) {
            com.alibaba.fastjson.JSONArray sign = in == null ? null : JSON.<JSONObject>parseObject(in, StandardCharsets.UTF_8, JSONObject.class).getJSONArray("sign");
            return sign != null && sign.contains(operationKey);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + entity, e);
        }
    }

    /**
     * The plug-in of a kind ("listdata", "tree") that the report form's metadata file names under
     * "report" ({"report": {"listdata": CLASS, "tree": CLASS}}), or null.
     */
    public static String reportPlugin(String formId, String kind) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Declarations.class.getClassLoader())
                .getResourceAsStream("metadata/" + formId + ".json")) {
            JSONObject report = in == null ? null : JSON.<JSONObject>parseObject(in, StandardCharsets.UTF_8, JSONObject.class).getJSONObject("report");
            return report == null ? null : report.getString(kind);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + formId, e);
        }
    }

    /** The tab pages of each tab that the form's metadata file names under "tabs" ({"tabs": {"tabap": [PAGE, ...]}}). */
    public static Map<String, java.util.List<String>> tabPages(String formId) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Declarations.class.getClassLoader())
                .getResourceAsStream("metadata/" + formId + ".json")) {
            JSONObject tabs = in == null ? null : JSON.<JSONObject>parseObject(in, StandardCharsets.UTF_8, JSONObject.class).getJSONObject("tabs");
            Map<String, java.util.List<String>> pages = new java.util.LinkedHashMap<>();
            for (String tab : tabs == null ? Collections.<String>emptySet() : tabs.keySet()) {
                pages.put(tab, tabs.getJSONArray(tab).toJavaList(String.class));
            }
            return pages;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + formId, e);
        }
    }

    /** A base data's "name" is multilingual text, unless its part declares it otherwise. */
    static void declareName(DynamicObjectType type) {
        if (type.getProperty("name") == null) {
            declareFields(type, JSON.parseObject("{\"name\": {\"type\": \"multilangtext\"}}"));
        }
    }

    /** What an unset property reads as: its default value, or a declared field's empty value. */
    public static Object unset(DynamicObject owner, DynamicProperty property) {
        if (property == null || property.getDefaultValue() != null || !DECLARED.contains(property)) {
            return property == null ? null : property.getDefaultValue();
        }
        if (property instanceof BasedataProp) {
            // a row that holds only the pk of its reference ("org_id")
            Object pk = owner.getValues().get(property.getName() + "_id");
            return pk == null ? null : convert(owner, property, pk);
        }
        Class<?> type = property.getPropertyType();
        return type == OrmLocaleValue.class ? new OrmLocaleValue() : type == String.class ? "" : type == BigDecimal.class ? BigDecimal.ZERO : type == Integer.class ? Integer.valueOf(0)
                : type == Long.class ? Long.valueOf(0L) : type == Boolean.class ? Boolean.FALSE : null;
    }

    /** A value set on a property, converted to the type of a declared field; others as they are. */
    public static Object convert(DynamicObject owner, DynamicProperty property, Object value) {
        if (value == null && property instanceof MulBasedataProp && DECLARED.contains(property)) {
            // a multi-select base data field set to nothing holds no rows
            return new DynamicObjectCollection(((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), owner);
        }
        if (value instanceof ILocaleString && property != null && !DECLARED.contains(property) && property.getPropertyType() == String.class) {
            // a text field of one language holds the text of a multilingual value set on it
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value == null && property != null && property.getPropertyType() == String.class && DECLARED.contains(property)) {
            // a declared text set to nothing holds the empty text, as it reads unset
            return "";
        }
        if (value == null && property != null && property.getPropertyType() == BigDecimal.class && DECLARED.contains(property)) {
            // a declared decimal or amount set to nothing holds 0, as it reads unset
            return BigDecimal.ZERO;
        }
        if (value == null || property == null || !DECLARED.contains(property)) {
            return value;
        }
        if (property instanceof EntryProp) {
            return entryRows(owner, (EntryProp) property, (Collection<?>) value);
        }
        if (property instanceof MulBasedataProp) {
            return value instanceof DynamicObjectCollection ? value : chosenRows(owner, (MulBasedataProp) property, value);
        }
        if (property instanceof BasedataProp) {
            String entity = property instanceof ItemClassProp
                    ? owner.getString(((ItemClassProp) property).getTypePropName()) : ((BasedataProp) property).getBaseEntityId();
            return value instanceof DynamicObject || entity == null || entity.isEmpty() ? value : reference(entity, value);
        }
        Class<?> type = property.getPropertyType();
        String raw = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
        String text = raw.trim();
        if (type == OrmLocaleValue.class) {
            return value instanceof ILocaleString ? value : new OrmLocaleValue(text);
        }
        if (type == String.class) {
            // a text keeps its blanks
            return value instanceof LocaleString ? value : raw;
        }
        if (type == Boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (type == Date.class && value instanceof String) {
            return date(text, value);
        }
        if (type == BigDecimal.class || type == Integer.class || type == Long.class) {
            BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text.isEmpty() ? "0" : text);
            return type == Integer.class ? (Object) number.intValue() : type == Long.class ? (Object) number.longValue() : number;
        }
        return value;
    }

    /** A date text ("yyyy-MM-dd", with a time "HH:mm:ss" or "HH:mm" after it) as a Date; an empty text none; another text as it is. */
    private static Object date(String text, Object value) {
        if (text.isEmpty()) {
            return null;
        }
        int colons = text.length() - text.replace(":", "").length();
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                colons == 0 ? "yyyy-MM-dd" : colons == 1 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        java.text.ParsePosition read = new java.text.ParsePosition(0);
        Date date = format.parse(text, read);
        return date != null && read.getIndex() == text.length() ? date : value;
    }

    /** The entry's row types by the name of the rows given to it: the entry's declared fields under the rows' own name. */
    private static final Map<DynamicObjectType, Map<String, EntryType>> NAMED = Collections.synchronizedMap(new IdentityHashMap<DynamicObjectType, Map<String, EntryType>>());

    /**
     * Entry rows of another type become rows of the entry's type, their values converted to it; rows
     * given under another name (a file's "cas_paybillentry") keep their name.
     */
    private static Object entryRows(DynamicObject owner, EntryProp property, Collection<?> rows) {
        DynamicObjectType type = property.getDynamicCollectionItemPropertyType();
        Object first = rows.isEmpty() ? null : rows.iterator().next();
        String given = first instanceof DynamicObject ? ((DynamicObject) first).getDynamicObjectType().getName() : null;
        if (given != null && !given.equals(type.getName())) {
            type = NAMED.computeIfAbsent(type, declared -> new java.util.concurrent.ConcurrentHashMap<>()).computeIfAbsent(given, name -> {
                EntryType named = new EntryType(name);
                named.setParent(property.getDynamicCollectionItemPropertyType().getParent());
                // the declared fields themselves, still the fields of the declared entry
                named.getProperties().addAll(property.getDynamicCollectionItemPropertyType().getProperties());
                return named;
            });
        }
        boolean typed = rows instanceof DynamicObjectCollection && ((DynamicObjectCollection) rows).getDynamicObjectType() == type;
        for (Object row : rows) {
            typed &= ((DynamicObject) row).getDynamicObjectType() == type;
        }
        if (typed) {
            return rows;
        }
        DynamicObjectCollection converted = new DynamicObjectCollection(type, owner);
        for (Object row : rows) {
            DynamicObject typedRow = new DynamicObject(type);
            for (Map.Entry<String, Object> value : ((DynamicObject) row).getValues().entrySet()) {
                typedRow.set(value.getKey(), value.getValue());
            }
            converted.add(typedRow);
        }
        return converted;
    }

    /** The stored row of the entity with this pk; a row holding only the pk when none is stored; none for an empty pk. */
    private static DynamicObject reference(String entity, Object pk) {
        if ("".equals(pk.toString().trim()) || "0".equals(pk.toString())) {
            return null;
        }
        DynamicObject stored = DataStore.byId(entity, pk);
        return stored != null ? stored : new DynamicObject(DataStore.type(entity), pk);
    }

    /** The rows of a multi-select base data field chosen by pks (an array or collection): each holds its row in fbasedataid. */
    private static DynamicObjectCollection chosenRows(DynamicObject owner, MulBasedataProp property, Object value) {
        Collection<?> pks = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), owner);
        for (Object pk : pks) {
            DynamicObject row = new DynamicObject(property.getDynamicCollectionItemPropertyType());
            row.set("fbasedataid", pk instanceof DynamicObject ? pk : reference(property.getBaseEntityId(), pk));
            rows.add(row);
        }
        return rows;
    }
}
