/*
 * Stops an operation on a bill while any bill pushed from it, of the listed target types, is out
 * of status A. It finds the targets through the BOTP tracker by the bill's entity name and id. It
 * then queries each listed type's targets and throws a KDBizException for the first one whose
 * billstatus is not A.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 校验单据下推生成的目标单据的反向操作：目标单据不是暂存状态时，须先反向操作目标单据
 */
public class ValidateReclateOperation {

    /**
     * The bill whose pushed targets are checked; its entity type, id and billno are read.
     */
    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * @param targetStrings 需校验的目标单据类型
     */
    public void targetBillReverseOpValidate(List<String> targetStrings) {
        String entityName = bill.getDataEntityType().getName();
        // The bill's primary key must be a Long, since it is cast to one for the tracker lookup.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName,
                new Long[]{(Long) bill.getPkValue()});
        // A null map means no tracked targets, so the check passes.
        if (targetBills == null) {
            return;
        }
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String targetKey = entry.getKey();
            if (!targetStrings.contains(targetKey)) {
                continue;
            }
            DynamicObjectCollection destBills = QueryServiceHelper.query(targetKey, "id,billno,billstatus,org.name",
                    new QFilter("id", "in", entry.getValue().toArray()).toArray());
            for (DynamicObject destBill : destBills) {
                // The first target not in status A throws, so later targets are not checked; a
                // null status also throws.
                if (!"A".equals(destBill.getString("billstatus"))) {
                    String billno = destBill.getString("billno");
                    // The message takes this bill's number and display name, then the target's org
                    // name, then the target's number and type twice.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s。",
                                    "ValidateReclateOperation_1", "fi-cas-business", new Object[]{}),
                            bill.getString("billno"), bill.getDataEntityType().getDisplayName(),
                            destBill.getString("org.name"), billno, targetKey, billno, targetKey));
                }
            }
        }
    }
}
