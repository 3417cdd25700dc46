/*
 * Map-backed record for flexible query results, with a nested collection type for child rows. A
 * QueryDynamic built with an entry name stores a fresh QueryDynamicCollection under that key.
 * Child records added to that collection are then reachable through
 * getQueryDynamicCollection(entryName).
 */
package kd.fi.cas.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用来支持更加灵活的查询
 */
public class QueryDynamic{
    private Map<String,Object> data = new HashMap<>(16);
    //属性值必须为这个类型
    private QueryDynamicCollection entry;

    public QueryDynamic(){
    }
    /**
     * Keeps the collection both in the entry field and in the map; a later put under the same name
     * replaces only the map's copy of the reference.
     */
    public QueryDynamic(String entryName){
        this.entry = new QueryDynamicCollection();
        data.put(entryName,entry);
    }
    /**
     * Returns this so calls can be chained, for example new QueryDynamic().put("id",
     * 1L).put("name", "a").
     */
    public QueryDynamic put(String k,Object v){
        data.put(k,v);
        return this;
    }
    /**
     * Casts without checking: a value of another type throws ClassCastException, and a missing key
     * gives null.
     */
    public String getString(String k){
        return (String) data.get(k);
    }

    public Long getLong(String k){
        return (Long) data.get(k);
    }

    public QueryDynamicCollection getQueryDynamicCollection(String k){
        return (QueryDynamicCollection) data.get(k);
    }

    public Object get(String k){
        return data.get(k);
    }

    public int size(){
        return data.size();
    }
    /**
     * 对k-v的value进行了二次封装，级别比k要低一级
     */
    public static class QueryDynamicCollection{
        private List<QueryDynamic> entry = new ArrayList<>(16);
        public void add(QueryDynamic queryDynamic){
           this.entry.add(queryDynamic);
        }

        public int size(){
            return this.entry.size();
        }

        public List<QueryDynamic> getEntry(){
            return entry;
        }
    }
}
