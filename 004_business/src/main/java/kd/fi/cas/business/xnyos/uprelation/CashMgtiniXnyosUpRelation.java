/*
 * Upgrade implementation for the cas_cashmgtinit form, which has no entry entity. It overrides the
 * bill update to set only the header transfer fields: own id as transbillid, current time, and
 * status "4".
 */
package kd.fi.cas.business.xnyos.uprelation;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据升级单据类型
 */
public class CashMgtiniXnyosUpRelation extends AbstractCasXnyosUpRelation {
    @Override
    protected String getFormId() {
        return "cas_cashmgtinit";
    }

    /**
     * Empty because this form's bills are updated without entries. The base bill update is
     * replaced below and never reads this value.
     */
    @Override
    protected String getEntryEntity() {
        return "";
    }

    @Override
    protected String getEntryFields() {
        return "";
    }

    /**
     * Same header changes as the base update, but with no entry loop, since there is no entry
     * collection to fill.
     */
    @Override
    protected void updateBill(List<Long> billIds) {
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(getFormId(), "transbillid,transtime,transstatus,",
                new QFilter[] { new QFilter("id", "in", billIds) });
        for (DynamicObject bill : bills) {
            bill.set("transbillid", bill.getString("id"));
            bill.set("transtime", new Date());
            bill.set("transstatus", "4");
        }
        SaveServiceHelper.update(bills);
    }

}
