/*
 * Removes entrust links between a source bill and downstream bills of the same entity type.
 */
package kd.fi.cas.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 委托关系处理类
 *
 */
public class EntrustHelper {
    // 删除委托关系
    public static  void  delEntrustRelation(Long sourceId, String entityName) {
        // Source and target entity are both entityName, so only downstream bills of the same type
        // are considered.
        Set<Long> destBillIds = CasBotpHelper.getDestBillBySrcBill(entityName, sourceId, entityName);
        if (CollectionUtils.isNotEmpty(destBillIds)) {
            for (Long destBillId : destBillIds) {
                // Only id and applyorg are queried for each bill, and a bill that is not found is
                // skipped.
                DynamicObject destPayBill = QueryServiceHelper.queryOne(entityName, "id,applyorg", new QFilter("id", "=", destBillId).toArray());
                // 判断是否委托生成的下游单据
                if (destPayBill != null && EmptyUtil.isNoEmpty(destPayBill.get("applyorg"))) {
                    //删除当前单据与下游单据委托关系
                    CasBotpHelper.deleteRation(entityName, new Long[]{sourceId}, destBillId);
                }
            }

        }
    }
}
