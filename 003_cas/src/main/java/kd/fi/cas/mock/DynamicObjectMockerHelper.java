/*
 * Converts between platform DynamicObject entities, JSON text, plain maps and Algo DataSets to
 * build mock data, and can also persist that data and delete it again. Going out, updateEntityData
 * builds a trimmed copy of an entity through DynamicObjectMocker, and that copy is then
 * serialized. Coming in, addDynamicObject and map2DynamicObject walk parsed JSON maps: nested maps
 * become objects, lists become entry collections, and date-like strings become Dates. The
 * JSON-file helpers read a classpath resource whose top-level keys are data ids, then pass one
 * value to those converters. createAndSaveDynamicObject uses newDynamicObject to build real
 * entities from metadata and groups them by entity number. It saves base data before bills and
 * returns the grouping that deleteDynamicObject needs to remove them.
 */
package kd.fi.cas.mock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * All members are static, and the only shared state is the two date formats and the two name lists
 * below.
 */
public class DynamicObjectMockerHelper {
    /**
     * Shared by str2Date and str2DateTime, which return the input string unchanged when it does
     * not match these patterns.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** 线程上下文检查开关名称*/
    public static final String BOS_CHECK_THREAD_CONTEXT = "bos.checkThreadContext";

    /**
     * Audit fields: at the root entity updateEntityData keeps the key but writes null; below the
     * root it leaves them out entirely.
     */
    private static final List<String> NULL_FIELD_LIST = Arrays.asList("creator", "createtime", "modifier", "modifytime", "auditor", "auditdate");

    /**
     * Names that updateEntityData never copies, at any depth.
     */
    private static final List<String> BLACK_FIELD_LIST = Arrays.asList("billhead_lk", "masterid");

    /**
     * Single-object form with no property filter and with entries included.
     */
    public static String dynamicObjectToJson(DynamicObject entityData) {
        return dynamicObjectToJson(entityData, Collections.emptyList(), Boolean.TRUE);
    }

    /**
     * Each element is trimmed as a root entity with entries included, and the whole list is
     * serialized as one JSON array.
     */
    public static String dynamicObjectToJson(DynamicObject[] entityDatas) {
        List<DynamicObject> entitys = new ArrayList<>(entityDatas.length);
        for (DynamicObject entityData : entityDatas) {
            entitys.add(updateEntityData(entityData, Boolean.TRUE, true,false));
        }
        return SerializationUtils.toJsonString(entitys, Boolean.FALSE);
    }

    /**
     * Same as the array form, giving one JSON element per collection row.
     */
    public static String dynamicObjectToJson(DynamicObjectCollection entityDatas) {
        List<DynamicObject> entitys = new ArrayList<>(entityDatas.size());
        for (DynamicObject entityData : entityDatas) {
            entitys.add(updateEntityData(entityData, Boolean.TRUE, true, false));
        }
        return SerializationUtils.toJsonString(entitys, Boolean.FALSE);
    }

    /**
     * Filtering happens after serialization and only at the top level. For selectProps [billno,
     * org], every other top-level key is removed, while nested content under kept keys stays
     * whole. A null or empty list returns the full JSON.
     */
    public static String dynamicObjectToJson(DynamicObject entityData, List<String> selectProps, boolean includeEntry) {
        entityData = updateEntityData(entityData, includeEntry, true, false);
        String json = SerializationUtils.toJsonString(entityData, Boolean.FALSE);
        if (selectProps == null || selectProps.isEmpty()) {
            return json;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        // Keys are copied first so entries can be removed from map during the loop.
        List<String> keySet = new ArrayList<>(map.keySet());
        for (String key : keySet) {
            if (!selectProps.contains(key)) {
                map.remove(key);
            }
        }
        return SerializationUtils.toJsonString(map);
    }

    /**
     * Builds a new object with the same entity name that holds a reduced copy of each property.
     * isRootEntity is false for referenced base data and for entry rows. isEntryProp is true
     * inside entry rows and stays true for anything nested below them.
     */
    private static DynamicObject updateEntityData(DynamicObject entityData, boolean includeEntry, boolean isRootEntity, boolean isEntryProp) {
        IDataEntityType entityType = entityData.getDataEntityType();
        DataEntityPropertyCollection properties = entityType.getProperties();
        DynamicObjectMocker mocker = new DynamicObjectMocker(entityType.getName());
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            Object data = entityData.get(name);
            // Skipped names are absent from the copy rather than null: 'org_id' and 'billhead_lk'
            // vanish, and 'creator' vanishes unless this is the root. Locale properties are
            // dropped because multi-language text is flattened further down.
            if (BLACK_FIELD_LIST.contains(name) || property instanceof DynamicLocaleProperty
                    || (!isRootEntity && NULL_FIELD_LIST.contains(name)) || name.endsWith("_id")
                    || name.endsWith("_tag")) {
                continue;
            }
            // A null value, or an audit field at the root, is written as an explicit null; this
            // check runs before the type checks, so the casts below never see null.
            if (data == null || NULL_FIELD_LIST.contains(name)) {
                mocker.add(name, null);
            } else if (property instanceof MuliLangTextProp) {
                // Multi-language text keeps only the value from getLocaleValue, so the other
                // languages are lost.
                mocker.add(name, ((OrmLocaleValue) data).getLocaleValue());
            } else if (property instanceof CurrencyProp) {
                // Currency keeps five fields, so its number, sign and amount and price precision
                // survive the round trip.
                mocker.add(name, getCurrencyData((DynamicObject) data));
            } else if (property instanceof OrgProp) {
                mocker.add(name, getOrgData((DynamicObject) data));
            } else if (property instanceof UserProp) {
                // Users are cut down to their id in the same way as organizations.
                mocker.add(name, getOrgData((DynamicObject) data));
            } else if (property instanceof BasedataProp) {
                // Inside entry rows, base data is cut to its id. Outside them it is copied
                // recursively as a non-root entity, so its own audit fields are dropped.
                if (isEntryProp) {
                    mocker.add(name, getOrgData((DynamicObject)data));
                } else {
                    mocker.add(name, updateEntityData((DynamicObject) data, includeEntry, false, isEntryProp));
                }
            } else if (property instanceof EntryProp) {
                // With includeEntry false the entry key is kept with a null value; if the value is
                // not a DynamicObjectCollection, nothing is added for it.
                if (!includeEntry) {
                    mocker.add(name, null);
                } else if (data instanceof DynamicObjectCollection) {
                    DynamicObjectCollection entryData = new DynamicObjectCollection();
                    DynamicObjectCollection entrys = (DynamicObjectCollection) data;
                    for (DynamicObject entry : entrys) {
                        // Rows are treated as non-root and as inside an entry, which cuts their
                        // base data down to ids.
                        entryData.add(updateEntityData(entry, includeEntry, false, true));
                    }
                    mocker.add(name, entryData);
                }
            } else {
                mocker.add(name, data);
            }
        }
        return mocker.getObject();
    }

    /**
     * Used for organizations, users and base data inside entries; the copy holds only the id and
     * has no entity name.
     */
    private static DynamicObject getOrgData(DynamicObject data) {
        DynamicObjectMocker mocker = new DynamicObjectMocker();
        mocker.add("id", data.get("id"));
        return mocker.getObject();
    }

    private static DynamicObject getCurrencyData(DynamicObject currency) {
        DynamicObjectMocker currencyMocker = new DynamicObjectMocker("bd_currency");
        currencyMocker.add("id", currency.get("id"));
        currencyMocker.add("number", currency.get("number"));
        currencyMocker.add("amtprecision", currency.get("amtprecision"));
        currencyMocker.add("priceprecision", currency.get("priceprecision"));
        currencyMocker.add("sign", currency.get("sign"));
        return currencyMocker.getObject();
    }

    /**
     * entiyName names the root object, while nested objects take their JSON key as their name.
     */
    public static DynamicObject jsonToDynamicObject(String entiyName, String json, boolean includeEntry) {
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        return map2DynamicObject(entiyName, map, includeEntry);
    }

    public static DynamicObject jsonToDynamicObject(String entiyName, String json) {
        return jsonToDynamicObject(entiyName, json, Boolean.TRUE);
    }

    /**
     * Expects a JSON array in which each element becomes one row; lists inside elements are
     * dropped because entries are not included.
     */
    public static DynamicObjectCollection jsonToDynamicObjectCollection(String entiyName, String jsons) {
        DynamicObjectMocker objectMocker = getDynamicObjectMocker(jsons, entiyName);
        return objectMocker.getCollection();
    }

    /**
     * Expects a JSON array of flat objects; mapToDataSet decides the columns.
     */
    public static DataSet jsonToDataSet(String jsons) {
        List<Map<String, Object>> items = SerializationUtils.fromJsonStringToList(jsons, Map.class);
        return mapToDataSet(items);
    }

    public static DynamicObjectMocker getDynamicObjectMocker(String jsons, String entiyName) {
        List<Map<String, Object>> items = SerializationUtils.fromJsonStringToList(jsons, Map.class);
        DynamicObjectMocker objectMocker = new DynamicObjectMocker(entiyName);
        for (Map<String, Object> item : items) {
            // The mocker returned by insert replaces objectMocker each time, each element is
            // written into it, and the last one is returned.
            objectMocker = objectMocker.insert();
            addDynamicObject(objectMocker, item, Boolean.FALSE);
        }
        return objectMocker;
    }

    /**
     * entiyName may be null, as it is for entry rows and for createDynamicObject(Map).
     */
    public static DynamicObject map2DynamicObject(String entiyName, Map<String, Object> map, boolean includeEntry) {
        DynamicObjectMocker objectMocker = new DynamicObjectMocker(entiyName);
        addDynamicObject(objectMocker, map, includeEntry);
        return objectMocker.getObject();
    }

    private static void addDynamicObject(DynamicObjectMocker objectMocker, Map<String, Object> map,
                                         boolean includeEntry) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                // A nested map becomes a child object named after its key, so 'org': {id: 1} gives
                // an object whose entity name is 'org'.
                objectMocker.add(key, map2DynamicObject(key, (Map<String, Object>) value, includeEntry));
            } else if (value instanceof List) {
                // Lists become entry collections only when includeEntry is set; otherwise the key
                // is not added at all.
                if (includeEntry) {
                    DynamicObjectCollection entryColls = new DynamicObjectCollection();
                    List<Map<String, Object>> entrys = (List<Map<String, Object>>) value;
                    for (Map<String, Object> objectMap : entrys) {
                        // Entry rows get no entity name.
                        entryColls.add(map2DynamicObject(null, objectMap, includeEntry));
                    }
                    objectMocker.add(key, entryColls);
                }
            } else {
                // Suffix rule: a string under a key ending in 'date' is parsed with yyyy-MM-dd,
                // and one ending in 'time' with yyyy-MM-dd HH:mm:ss. A 'modifytime' value without
                // a time part fails to parse and is stored as the original string. A blank string
                // becomes null.
                if (key.endsWith("date") && value instanceof String) {
                    objectMocker.add(key, str2Date((String) value));
                } else if (key.endsWith("time") && value instanceof String) {
                    objectMocker.add(key, str2DateTime((String) value));
                } else {
                    objectMocker.add(key, value);
                }
            }
        }
    }

    /**
     * Creates an id-only object with no entity name, the same shape getOrgData produces.
     */
    public static DynamicObject createDynamicObject(Long id) {
        DynamicObjectMocker mocker = new DynamicObjectMocker();
        mocker.add("id", id);
        return mocker.getObject();
    }

    /**
     * Nested lists in the map are dropped because entries are excluded.
     */
    public static DynamicObject createDynamicObject(Map<String, Object> map) {
        return map2DynamicObject(null, map, false);
    }

    /**
     * Each listed property is added with a null value; with no props, the object carries only the
     * entity name.
     */
    public static DynamicObject createEmptyDynamicObject(String entityNumber, String... props) {
        DynamicObjectMocker mocker = new DynamicObjectMocker(entityNumber);
        for (String prop : props) {
            mocker.add(prop, null);
        }
        return mocker.getObject();
    }

    //转化为Algo的DataSet类
    public static DataSet mapToDataSet(List<Map<String, Object>> items) {
        // Columns come from the first item alone. A key missing from that item is never read, and
        // a key whose first value is null or of an unlisted type gets no column. items must hold
        // at least one element, because get(0) is called.
        List<List<Object>> datas = new ArrayList<>(10);
        List<Field> fields = getFields(items.get(0));
        for (Map item : items) {
            List<Object> values = new ArrayList<>(fields.size());
            for (Field field : fields) {
                String fieldName = field.getName();
                Object value = item.get(fieldName);
                // Same suffix rule as addDynamicObject, applied to each cell.
                if (fieldName.endsWith("date") && value instanceof String) {
                    value = str2Date((String) value);
                } else if (fieldName.endsWith("time") && value instanceof String) {
                    value = str2DateTime((String) value);
                }
                values.add(value);
            }
            datas.add(values);
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        // The current time in milliseconds is appended, so calls made in different milliseconds
        // get different names.
        Algo algo = Algo.create("mapToDataSet" + System.currentTimeMillis());
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (List<Object> data : datas) {
            // Each row's values follow the order of fields, which is the same order as the
            // RowMeta.
            dsBuilder.append(data.toArray());
        }
        return dsBuilder.build();
    }

    /**
     * Maps each value's Java class to an Algo DataType, keeping the map's iteration order.
     */
    private static List<Field> getFields(Map<String, Object> item) {
        List<Field> fields = new ArrayList<>(item.size());
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Field field;
            if (value instanceof Long) {
                field = new Field(key, DataType.LongType, true);
            } else if (value instanceof Integer) {
                field = new Field(key, DataType.IntegerType, true);
            } else if (value instanceof String) {
                field = new Field(key, DataType.StringType, true);
            } else if (value instanceof Boolean) {
                field = new Field(key, DataType.BooleanType, true);
            } else if (value instanceof Timestamp) {
                field = new Field(key, DataType.TimestampType, true);
            } else if (value instanceof Date) {
                field = new Field(key, DataType.DateType, true);
            } else if (value instanceof Double) {
                field = new Field(key, DataType.DoubleType, true);
            } else if (value instanceof BigDecimal) {
                field = new Field(key, DataType.BigDecimalType, true);
            } else {
                // Null values and types such as Float, List or Map end up here, so their key gets
                // no column.
                continue;
            }
            fields.add(field);
        }
        return fields;
    }

    public static String datasetToJson(DataSet dataSet) {
        // Iterates a copy, so hasNext and next advance the copy and not the DataSet passed in.
        dataSet = dataSet.copy();
        List<Map<String, Object>> datas = new ArrayList<>(10);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            // Each row becomes a map keyed by every field name in RowMeta, null values included.
            Map<String, Object> map = new HashMap<>(10);
            Row next = dataSet.next();
            for (String fieldName : fieldNames) {
                map.put(fieldName, next.get(fieldName));
            }
            datas.add(map);
        }
        return SerializationUtils.toJsonString(datas);
    }

    /**
     * Returns null for blank input, a Date when the start of the string matches yyyy-MM-dd, or the
     * input string itself when parsing throws.
     */
    private static Object str2Date(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return DATE_FORMAT.parse(value);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Same contract as str2Date, using the date-time pattern.
     */
    private static Object str2DateTime(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return DATETIME_FORMAT.parse(value);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Reads a resource through the thread's context class loader, so filePath is relative to the
     * classpath. The top-level JSON must be an object, and its keys serve as the data ids for the
     * other loaders.
     */
    public static Map<String, Object> loadByJsonFile(String filePath) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream inputStream = loader.getResourceAsStream(filePath)) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Whole lines whose first non-blank characters are // are dropped, so the file
                    // may hold line comments; a // after other text on the same line is kept. Kept
                    // lines are joined without newlines.
                    if (!line.trim().startsWith("//")) {
                        builder.append(line);
                    }
                }
                return SerializationUtils.fromJsonString(builder.toString(), Map.class);
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, keeping its message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads and parses the whole file again on each call, then returns the raw value under dataId,
     * or null when the key is absent.
     */
    public static Object loadByJsonFile(String filePath, String dataId) {
        Map<String, Object> jsonMap = loadByJsonFile(filePath);
        return jsonMap.get(dataId);
    }

    /**
     * Returns null when the file's top-level object is empty. Otherwise it returns one object per
     * dataId, in the collection's iteration order, each built with entries included.
     */
    public static DynamicObject[] createDynamicObjectsByJsonFile(String filePath,
                                                                 String entityName, Collection<String> dataIds) {
        Map<String, Object> jsonMap = loadByJsonFile(filePath);
        if (jsonMap == null || jsonMap.size() == 0) {
            return null;
        }
        List<DynamicObject> results = new ArrayList<>(10);
        for (String dataId : dataIds) {
            Object jsonStr = jsonMap.get(dataId);
            results.add(map2DynamicObject(entityName, (Map<String, Object>) jsonStr, Boolean.TRUE));
        }
        return results.toArray(new DynamicObject[0]);
    }

    public static DynamicObjectCollection createDynamicCollectionByJsonFile(String filePath,
                                                                            String entityName, Collection<String> dataIds) {
        // A null result here becomes an empty collection below.
        DynamicObject[] dynamicObjectsByJsonFile = createDynamicObjectsByJsonFile(filePath, entityName, dataIds);
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (EmptyUtil.isNoEmpty(dynamicObjectsByJsonFile)) {
            result.addAll(Arrays.stream(dynamicObjectsByJsonFile).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Returns null when dataId is absent; otherwise the value must be a JSON object.
     */
    public static DynamicObject createDynamicObjectByJsonFile(String filePath, String entityName, String dataId) {
        Object jsonStr = loadByJsonFile(filePath, dataId);
        if (jsonStr == null) {
            return null;
        }
        return map2DynamicObject(entityName, (Map<String, Object>) jsonStr, Boolean.TRUE);
    }

    /**
     * Same as the file variant, but reads from a map that is already loaded, so the file is not
     * read again.
     */
    public static DynamicObject createDynamicObjectByJsonMap(Map<String, Object> jsonMap, String entityName, String dataId) {
        Object jsonStr = jsonMap.get(dataId);
        if (jsonStr == null) {
            return null;
        }
        return map2DynamicObject(entityName, (Map<String, Object>) jsonStr, Boolean.TRUE);
    }

    /**
     * The value under dataId must be a JSON array. It is serialized back to text so that
     * jsonToDynamicObjectCollection can parse it as a list.
     */
    public static DynamicObjectCollection createDynamicCollectionByJsonFile(String filePath,
                                                                            String entityName, String dataId) {
        Object jsonStr = loadByJsonFile(filePath, dataId);
        if (jsonStr == null) {
            return null;
        }
        return jsonToDynamicObjectCollection(entityName, SerializationUtils.toJsonString(jsonStr));
    }

    public static DynamicObjectCollection createDynamicCollectionByJsonMap(Map<String, Object> jsonMap,
                                                                           String entityName, String dataId) {
        Object jsonStr = jsonMap.get(dataId);
        if (jsonStr == null) {
            return null;
        }
        return jsonToDynamicObjectCollection(entityName, SerializationUtils.toJsonString(jsonStr));
    }

    /**
     * Same round trip for a DataSet: the array value becomes rows, and the columns come from its
     * first element.
     */
    public static DataSet createDataSetByJsonFile(String filePath, String dataId) {
        Object jsonStr = loadByJsonFile(filePath, dataId);
        if (jsonStr == null) {
            return null;
        }
        return jsonToDataSet(SerializationUtils.toJsonString(jsonStr));
    }

    /**
     * Map-based counterpart of createDataSetByJsonFile, with the same null-on-absent rule.
     */
    public static DataSet createDataSetByJsonMap(Map<String, Object> jsonMap, String dataId) {
        Object jsonStr = jsonMap.get(dataId);
        if (jsonStr == null) {
            return null;
        }
        return jsonToDataSet(SerializationUtils.toJsonString(jsonStr));
    }

    /**
     * 创建并持久化单据的数据
     *
     * @param entityName       单据编码
     * @param jsonMap          数据Map集合
     * @param dataIds          数据ID数组
     * @param excludeEntityNames 特殊实体集合（这部分数据保留主键且不持久化）
     * @return KEY：实体编码 VALUE：持久化的实体数据（key为实体编码，value为实体数据集合）
     */
    public static Map<String, List<DynamicObject>> createAndSaveDynamicObject(String entityName,
                                                                              Map<String, Object> jsonMap, Collection<String> dataIds, Set<String> excludeEntityNames) {
        // Ids with no entry in jsonMap are skipped without error, so fewer bills than dataIds may
        // be built.
        List<Map<String, Object>> billDataMaps = new ArrayList<>(dataIds.size());
        for (String dataId : dataIds) {
            Map<String, Object> billDataMap = (Map<String, Object>) jsonMap.get(dataId);
            if (billDataMap != null) {
                billDataMaps.add(billDataMap);
            }
        }
        return createAndSaveDynamicObject(entityName, billDataMaps, excludeEntityNames);
    }

    /**
     * 创建并持久化单据的数据
     *
     * @param entityName       单据编码
     * @param billDataMaps     数据集合
     * @param excludeEntityNames 特殊实体集合（这部分数据保留主键且不持久化）
     * @return KEY：实体编码 VALUE：持久化的实体数据（key为实体编码，value为实体数据集合）
     */
    public static Map<String, List<DynamicObject>> createAndSaveDynamicObject(
            String entityName, List<Map<String, Object>> billDataMaps, Set<String> excludeEntityNames) {
        // A null set defaults to users, organizations and currencies. Records of these entities
        // keep their JSON id and are not saved.
        if (excludeEntityNames == null) {
            excludeEntityNames = new HashSet<>(Arrays.asList("bos_user", "bos_org", "bd_currency"));
        }
        Map<String, List<DynamicObject>> entityDataMap = new LinkedHashMap<>();
        // Shared across all bills, so a base-data id seen once is reused by later references to
        // the same entity type.
        Map<Long, DynamicObject> baseDataIdMap = new HashMap<>(10);
        for (Map<String, Object> billDataMap : billDataMaps) {
            newDynamicObject(entityName, null, billDataMap, entityDataMap, baseDataIdMap, excludeEntityNames);
        }
        // Excluded entity numbers are removed after building, so their objects are neither saved
        // nor returned for deletion.
        excludeEntityNames.forEach(entityDataMap::remove);
        List<String> entityNumbers = new ArrayList<>(entityDataMap.keySet());
        // Keys are in first-seen order, and newDynamicObject registers a bill before it recurses
        // into its base data. Reversing therefore saves base data before the records that point at
        // it: [bill, material, unit] is saved as unit, material, bill.
        Collections.reverse(entityNumbers);
        for (String entityNumber : entityNumbers) {
            List<DynamicObject> baseDatas = entityDataMap.get(entityNumber);
            // Each entity number is saved in its own new transaction. A failure marks that batch
            // for rollback and rethrows; batches saved earlier are not rolled back here.
            TXHandle tx = TX.requiresNew();
            try {
                SaveServiceHelper.save(baseDatas.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            } finally {
                tx.close();
            }
        }
        // The returned map keeps first-seen order, bills before base data, and deleteDynamicObject
        // deletes in that order.
        return entityDataMap;
    }

    /**
     * 删除单据数据
     * @param entityDataMap 单据的实体数据
     */
    public static void deleteDynamicObject(Map<String, List<DynamicObject>> entityDataMap) {
        // A null or empty map deletes nothing.
        if (entityDataMap == null || entityDataMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : entityDataMap.entrySet()) {
            // Ids are read from the saved objects' primary keys, with one 'id in' filter per
            // entity number.
            QFilter filter = new QFilter("id", "in",
                    entry.getValue().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            // Same per-batch transaction pattern as the save: rollback and rethrow on failure, and
            // close in every case.
            TXHandle tx = TX.requiresNew();
            try {
                DeleteServiceHelper.delete(entry.getKey(), filter.toArray());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            } finally {
                tx.close();
            }
        }
    }

    /**
     * Recursive builder that returns the filled object. With entryObj null it creates a new object
     * of entityName and registers it in baseDataMaps. With entryObj set it fills that row instead,
     * and entityName stays the parent's, so row fields are looked up in the parent's getAllFields
     * and getAllEntities.
     */
    private static DynamicObject newDynamicObject(String entityName, DynamicObject entryObj, Map<String, Object> entityDataMap,
                                                  Map<String, List<DynamicObject>> baseDataMaps, Map<Long, DynamicObject> baseDataIdMap,
                                                  Set<String> excludeEntityNames) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        DynamicObject bill;
        if (entryObj == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(entityName, true, null);
            List<DynamicObject> billDatas = baseDataMaps.computeIfAbsent(entityName, d -> new ArrayList<>());
            billDatas.add(bill);
        } else {
            bill = entryObj;
        }
        // Primary-key name of the object actually being filled, which for an entry row is the
        // row's own key.
        String pkProp = bill.getDynamicObjectType().getPrimaryKey().getName();
        // 自动填充单据数据
        for (Map.Entry<String, Object> billData : entityDataMap.entrySet()) {
            String propName = billData.getKey();
            Object value = billData.getValue();
            if (value == null) {
                // Null JSON values leave the property at its default.
                continue;
            }
            // 主键直接赋值
            if (pkProp.equals(propName)) {
                // The JSON id is set first so it can be recorded in baseDataIdMap at the end.
                bill.set(propName, value);
                continue;
            }
            IDataEntityProperty property = propertyMap.get(propName);
            // A name that is not a field is tried as an entry; a name that is neither is ignored,
            // as is an entry whose value is not a list.
            if (property == null) {
                EntityType entryType = entityTypeMap.get(propName);
                if (entryType != null) {
                    if (value instanceof List) {
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(propName);
                        List<Map<String, Object>> entryItems = (List) value;
                        for (Map<String, Object> entryItem : entryItems) {
                            DynamicObject entry = entrys.addNew();
                            // Rows recurse with the row as entryObj, so they are not registered as
                            // separate entities; they travel inside the bill.
                            newDynamicObject(entityName, entry, entryItem, baseDataMaps, baseDataIdMap, excludeEntityNames);
                        }
                        bill.set(propName, entrys);
                    }
                }
                continue;
            }
            if (property instanceof MulBasedataProp) {
                // Each item must hold its referenced record as a map under 'fbasedataid'. These
                // records are always built anew and are not looked up in baseDataIdMap.
                List<Map<String, Object>> items = (List<Map<String, Object>>) value;
                String baseEntity = ((MulBasedataProp) property).getBaseEntityId();
                DynamicObjectCollection mulBaseDatas = bill.getDynamicObjectCollection(propName);
                for (Map<String, Object> item : items) {
                    DynamicObject entry = mulBaseDatas.addNew();
                    Map<String, Object> dataMap = (Map<String, Object>) item.get("fbasedataid");
                    DynamicObject baseData = newDynamicObject(baseEntity, null, dataMap, baseDataMaps,
                            baseDataIdMap, excludeEntityNames);
                    entry.set("fbasedataid", baseData);
                }
                bill.set(propName, mulBaseDatas);
                continue;
            }
            if (property instanceof BasedataProp && value instanceof Map) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                Map<String, Object> dataMap = (Map<String, Object>) value;
                // The map must carry an 'id'. A cached object is reused only when its entity name
                // equals this property's base entity, so one numeric id in two entity types stays
                // separate. Two bills referring to material id 5 share one material object, which
                // is registered and saved once.
                DynamicObject baseData = baseDataIdMap.get(Long.valueOf(dataMap.get("id").toString()));
                if (baseData != null && !baseEntity.equals(baseData.getDataEntityType().getName())) {
                    baseData = null;
                }
                value = baseData == null ? newDynamicObject(baseEntity, null, dataMap,
                        baseDataMaps, baseDataIdMap, excludeEntityNames) : baseData;
            } else if (property instanceof DateProp && value instanceof String) {
                // Strings are parsed by property type with KDDateUtils, not by the name suffix
                // used in the mock converters.
                value = KDDateUtils.parseDate(value.toString());
            } else if (property instanceof DateTimeProp && value instanceof String) {
                value = KDDateUtils.parseDateTime(value.toString());
            }
            bill.set(propName, value);
        }
        // Recorded under the JSON id before the key is cleared, so later references can find it;
        // entry rows are recorded as well.
        baseDataIdMap.put(bill.getLong(pkProp), bill);
        if (!excludeEntityNames.contains(entityName)) {
            // Objects of non-excluded entities lose their JSON id here, while excluded ones such
            // as users keep it, so references to them carry that id.
            bill.set(pkProp, null);
        }
        return bill;
    }
}
