/*
 * Builds DynamicObject data from plain key/value maps, typically for tests. Values are kept in a
 * list of maps: add() writes to the last map, insert() starts a new one, and clone() repeats
 * existing maps until the list reaches a given size. On output, each map becomes a
 * DynamicObjectMock whose type is built from that map's keys and value classes through reflection.
 * The getters return one object, a collection, an array or a DataSet.
 */
package kd.fi.cas.mock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.lang.Lang;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;

/**
 * DynamicObjectMock 的辅助类
 */
public class DynamicObjectMocker {

    /** 默认实体键 */
    private final static String DEFAULT_ENTITY = "Simple";

    /** 集合初始容量 */
    private final static int INITIAL_CAPACITY = 10;

    /** 缓存所有数据项用的 */
    private final List<Map<String, Object>> items;

    /** 实体键 */
    private String entityNumber;

    /**
     * 构造参数
     *
     * @param entityNumber 定义使用的实体键
     */
    public DynamicObjectMocker(String entityNumber){
        // A null or empty entity number falls back to DEFAULT_ENTITY, which then names and labels
        // every type this instance builds.
        items = new ArrayList<>(INITIAL_CAPACITY);
        this.entityNumber = StringUtils.isNotEmpty(entityNumber) ? entityNumber : DEFAULT_ENTITY;
    }

    /** 构造参数，使用 简单实体键 */
    public DynamicObjectMocker(){
        items = new ArrayList<>(INITIAL_CAPACITY);
        this.entityNumber = DEFAULT_ENTITY;
    }

    /** 获取当前 item 缓存 */
    private Map<String, Object> getCurrent(){
        // Creates the first item lazily, so add() and getObject() work before any insert(). On an
        // empty mocker, getObject() therefore returns an object with no properties.
        if(items.size() < 1) items.add(new HashMap<String, Object>(INITIAL_CAPACITY));
        return items.get(items.size() - 1);
    }

    /** 获取第一个 item 缓存 */
    private Map<String, Object> getFirst(){
        if(items.size() < 1) items.add(new HashMap<String, Object>(INITIAL_CAPACITY));
        return items.get(0);
    }

    /**
     * 追加字段数据，将绑定在最后一个 item 数据项上
     *
     * @param key 字段键
     * @param obj 字段值
     * @return 当前实例，以支持链式调用
     */
    public DynamicObjectMocker add(String key, Object obj){
        getCurrent().put(key, obj);
        return this;
    }

    /**
     * 插入一个数据项
     */
    public DynamicObjectMocker insert(){
        // Later add() calls go to this new map, because getCurrent() returns the last item.
        items.add(new HashMap<String, Object>(INITIAL_CAPACITY));
        return this;
    }

    /**
     * 复制数据项
     *
     * @param totalLength 复制之后的规模， >= existLength
     * */
    public DynamicObjectMocker clone(int totalLength){
        // Appends existing maps in order, reusing the same map instances rather than copies. With
        // items [A, B] and totalLength 5, index runs 0, 1, 2 and the list becomes [A, B, A, B, A].
        // A totalLength at or below the current size changes nothing, and with no items nothing is
        // added.
        if(null != items && items.size() >= 1) {
            int index = 0;
            for (int i= items.size(); i<totalLength; i++) {
                items.add(items.get(index ++));
            }
        }
        return this;
    }

    /**
     * 获取数据类型
     *
     * @param map 待解析的单个数据 item 项
     */
    private DynamicObjectType getType(Map<String, Object> map){
        DynamicObjectType type = new DynamicObjectType(entityNumber);

        for (Map.Entry<String, Object> item: map.entrySet()) {
            String k = item.getKey();
            Object v = item.getValue();
            // A null value gives the property type Object, since there is no class to read.
            Class<?> itemClass = (v == null) ? Object.class : v.getClass();

            DynamicProperty property = new DynamicProperty();
            // DynamicProperty has its private fields set by reflection using these field names.
            // setField skips any field it cannot find or set, with no error.
            setField(property, "_name", k);
            setField(property, "_propertyType", itemClass);
            setField(property, "_defaultValue", null);
            setField(property, "_isReadonly", Boolean.FALSE);
            setField(property, "_hasDefaultValue", Boolean.FALSE);

            type.addProperty(property);
        }
        type.setDisplayName(new LocaleString(Lang.zh_CN.toString(), entityNumber));
        type.setDBRouteKey("tmc");
        return type;
    }

    /**
     * 设置反射字段
     */
    private void setField(Object obj, String fieldName, Object value){
        // getDeclaredField looks only at fields declared by the object's exact class, not at
        // inherited ones.
        Class<? extends Object> aClass = obj.getClass();
        try {
            Field field = aClass.getDeclaredField(fieldName);
            ReflectionUtils.makeAccessible(field);
            field.set(obj, value);
        } catch (Exception ignore) {
        }
    }

    /**
     * 获取当前（最后一个）数据项，返回一个 oo 实例
     */
    public DynamicObjectMock getObject(){
        return getDynamicObjectMock(getCurrent());
    }

    /**
     * 获取某个数据
     *
     * @param map 待解析的数据源 item 项目
     */
    private DynamicObjectMock getDynamicObjectMock(Map<String, Object> map){
        // Each call builds a fresh type from this map's own keys, so items with different keys
        // produce objects of different types.
        DynamicObjectMock object = new DynamicObjectMock(getType(map));
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            object.set(entry.getKey(), entry.getValue());
        }
        return object;
    }

    /**
     * 获取指定 item 索引的数据
     *
     * @param pos 从 0 开始的索引，越界时取最近的有效项
     * @return 找到就返回一个实例，没有数据项时返回 null
     */
    public DynamicObjectMock getObject(int pos){
        // Out-of-range positions are clamped. With 3 items, pos -1 reads item 0 and pos 7 reads
        // item 2. Only an empty list leaves pos at -1, which returns null without creating an
        // item.
        if(pos < 0){
            pos = 0;
        }
        if(pos >= items.size()){
            pos = items.size() - 1;
        }
        return pos < 0 ? null : getDynamicObjectMock(items.get(pos));
    }

    /**
     * 获取一个 oo 集合
     *
     * @param parent 集合的 parent 值
     * @return 返回 oo 集合
     */
    public DynamicObjectCollection getCollection(DynamicObject parent) {
        // The collection's type comes from the first item, while each added object carries the
        // type built from its own item. With no items, getFirst() creates one empty item, so the
        // collection holds one object without properties.
        DynamicObjectCollection collection = new DynamicObjectCollection(getType(getFirst()), parent);
        for (int i = 0, len = items.size(); i < len; i++) {
            collection.add(getObject(i));
        }
        return collection;
    }

    /**
     * 获取一个 oo 集合
     *
     * @return 返回 oo 集合
     */
    public DynamicObjectCollection getCollection() {
        return getCollection(null);
    }

    /**
     * 获取一个 oo 数组
     *
     * @return 返回 oo 数组
     */
    public DynamicObject[] getArray() {
        DynamicObjectCollection collection = getCollection();
        DynamicObject[] array = new DynamicObject[collection.size()];
        return collection.toArray(array);
    }

    /**
     * 获取一个 DataSet
     *
     * @return 返回 DataSet，没有数据项时返回 null
     */
    public DataSet getDataSet(){
        return items.size() < 1 ? null : DynamicObjectMockerHelper.mapToDataSet(items);
    }
}
