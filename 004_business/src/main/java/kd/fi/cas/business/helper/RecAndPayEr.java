/*
 * Looks up payee or payer records for a batch of bills and returns them keyed by id. For type pay
 * it reads each bill's payeetype and payee, and for rec it reads payertype and payer. For agent it
 * reads the payee of every row in entry, using the bill's payeetype and defaulting to bos_user.
 * Ids are grouped by entity type, and only the four types in the allowed set are kept. Each type's
 * ids are then fetched in one query that reads id, name and enable.
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecAndPayEr {



    /**
     *@MethodName  : getRecAndPayEr
     *@Description : 根据收付款类型，获取收款人/付款人信息；封装成map返回
     */
    public static Map<Long, DynamicObject> getRecAndPayEr(String type, ExtendedDataEntity[] dataEntities){
        Map<Long, DynamicObject> idAndObj = new HashMap<>(16);

        // Only these entity types are collected and queried; a payee or payer type outside this
        // set is ignored for that bill.
        Set<String> stringSet = Stream.of("bos_org", "bd_supplier", "bd_customer", "bos_user").collect(Collectors.toSet());
        Map<String, Set<Long>> map = new HashMap<>(16);
        // A type other than pay, rec or agent matches none of the three branches, leaves map empty
        // and yields an empty result.
        if ("pay".equals(type)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataObject = dataEntity.getDataEntity();
                String payeeType = dataObject.getString("payeetype");
                Long payee = dataObject.getLong("payee");
                if (CasHelper.isNotEmpty(payeeType) && CasHelper.isNotEmpty(payee) && stringSet.contains(payeeType)) {
                Set<Long> set;
                if (!map.containsKey(payeeType)){
                    set = new HashSet<>(16);
                } else {
                    set = map.get(payeeType);
                }
                // The set removes repeated ids, so bills sharing a payee cause a single lookup
                // row.
                set.add(payee);
                map.put(payeeType, set);
                }
            }
        }
        if ("rec".equals(type)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataObject = dataEntity.getDataEntity();
                String payertype = dataObject.getString("payertype");
                Long payer = dataObject.getLong("payer");
                if (CasHelper.isNotEmpty(payertype) && CasHelper.isNotEmpty(payer) && stringSet.contains(payertype)) {
                    Set<Long> set;
                    if (!map.containsKey(payertype)){
                        set = new HashSet<>(16);
                    } else {
                        set = map.get(payertype);
                    }
                    set.add(payer);
                    map.put(payertype, set);
                }
            }
        }
        if ("agent".equals(type)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataObject = dataEntity.getDataEntity();
                DynamicObjectCollection intEntry = dataObject.getDynamicObjectCollection("entry");
                // For agent bills the type comes from the header payeetype, falling back to
                // bos_user when that is empty, and applies to every entry row's payee.
                String payertype = "bos_user";
                String payertypePre = dataObject.getString("payeetype");
                if (EmptyUtil.isNoEmpty(payertypePre)) {
                    payertype = payertypePre;
                }
                for (DynamicObject dynamicObject : intEntry) {
                    DynamicObject payee = dynamicObject.getDynamicObject("payee");
                    if (CasHelper.isNotEmpty(payertype) && CasHelper.isNotEmpty(payee) && stringSet.contains(payertype)) {
                        Set<Long> set;
                        if (!map.containsKey(payertype)){
                            set = new HashSet<>(16);
                        } else {
                            set = map.get(payertype);
                        }
                        // Here payee is a referenced object, so its id is read from it instead of
                        // from a long field as in the other branches.
                        set.add(payee.getLong("id"));
                        map.put(payertype, set);
                    }
                }
            }
        }

        Map<String, Set<Long>> mapIds = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(map)) {
            stringSet.forEach(e -> {
                if (map.containsKey(e) && CasHelper.isNotEmpty(map.get(e))){
                    // Runs one query per entity type with an id-in filter; rows of all types go
                    // into one map keyed only by id.
                    DynamicObjectCollection collection = QueryServiceHelper.query(e, "id,name,enable", new QFilter[]{new QFilter("id", "in", map.get(e))});
                    if (!collection.isEmpty()) {
                        collection.forEach(row -> {
                            idAndObj.put(row.getLong("id"), row);
                        });
                        mapIds.put(e, collection.stream().map(s->s.getLong("id")).collect(Collectors.toSet()));
                    }
                }
            });
        }
        return idAndObj;
    }

}
