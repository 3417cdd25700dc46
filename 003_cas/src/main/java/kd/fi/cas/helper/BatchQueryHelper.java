/*
 * Runs a QueryServiceHelper query over a long id list in slices, so each query's in-condition
 * stays bounded, and joins the rows of all slices in slice order.
 */
package kd.fi.cas.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class BatchQueryHelper {

    // 按每批1000个id分批查询
    public static List<DynamicObject> batchQuery(List<Object> tdIdList, String entityName, String pkName, String selectFields, QFilter filter) {
        // Lists.partition gives consecutive views of at most 1000 ids, so 2500 ids become three
        // queries of 1000, 1000 and 500. An empty list runs no query and returns an empty list.
        List<List<Object>> idLists = Lists.partition(tdIdList, 1000);
        List<DynamicObject> resultList = new ArrayList<>();
        for (List<Object> idList : idLists) {
            // filter is combined with the id condition of every slice.
            QFilter[] filters = {new QFilter(pkName, "in", idList), filter};
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, selectFields, filters);
            if (EmptyUtil.isNoEmpty(collection)) {
                resultList.addAll(collection);
            }
        }
        return resultList;
    }
}
