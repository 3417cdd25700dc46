/*
 * Delete operation for payment change bills, run in the transaction for each deleted bill. When
 * the source is a payment bill or an agent payment bill, it recomputes the source's change status
 * from the remaining change bills on that source. It writes that status with a direct SQL update
 * that touches only rows still changing. When the bill is a receipt-account change on a payment
 * application, each referenced application entry is set to NOCHG or CHGED, depending on how many
 * change bills still reference it.
 */
package kd.fi.cas.opplugin.changebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.helper.SBillTypeHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Desc 收款信息修改单删除
 **/
public class PayApplyRecChgDeletedOp extends AbstractOperationServicePlugIn {
    private static final String RECCHG = "recchg";
    private static Log logger = LogFactory.getLog(SBillTypeHelper.class);
    /**
     * Both statements update a row only while its status is still changing, so a source in any
     * other state gives zero affected rows and the delete fails below.
     */
    private static final String SQL_UPDATE_AGPAYBILL = "update t_cas_agentpaybill_e set fchangestatus = ? where fid = ? and fchangestatus in('changing')";
    private static final String SQL_UPDATE_PAYMENTBILL = "update t_cas_paymentbill_e set fchangestatus = ? where fid = ? and fchangestatus in('changing')";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("chgtype");
        fieldKeys.add("sourcetype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("entrys.sourceentryid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject entity : dataEntities) {
            String sourceType = entity.getString("sourcetype");
            if ("cas_paybill".equals(sourceType) || "cas_agentpaybill".equals(sourceType)) {
                Long sourcebillid = entity.getLong("sourcebillid");
                Long payChgId = entity.getLong("id");
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourceType);
                // Selects the other change bills on the same source by excluding the one being
                // deleted.
                QFilter qFilter = new QFilter("sourcebillid", "=", sourcebillid);
                qFilter.and("id", "!=", payChgId);
                DynamicObjectCollection payChgBills = QueryServiceHelper.query("cas_paychgbill",
                        "id,iscashconfirm", qFilter.toArray());
                String changeStaus;
                // Example: no other bills gives UNCHANGE; other bills that are all cash-confirmed
                // give CHANGED; one unconfirmed bill gives CHANGING, and the loop stops at the
                // first such bill.
                if (EmptyUtil.isEmpty(payChgBills)) {
                    changeStaus = ChangeStatusEnum.UNCHANGE.getValue();
                } else {
                    changeStaus = ChangeStatusEnum.CHANGED.getValue();
                    for (DynamicObject payChgBill : payChgBills) {
                        boolean iscashconfirm = payChgBill.getBoolean("iscashconfirm");
                        if (!iscashconfirm) {
                            changeStaus = ChangeStatusEnum.CHANGING.getValue();
                            break;
                        }
                    }
                }
                if ("cas_paybill".equals(sourceType)) {
                    int result = DB.update(DBRouteConst.cas, SQL_UPDATE_PAYMENTBILL, new Object[]{changeStaus, sourcebillid});
                    // A result below one means no row matched the id in the changing state; the
                    // exception stops the delete and reports the source bill number, which is why
                    // payBill was loaded.
                    if (result < 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("源代发单%1$s更新变更状态不成功，请重试。", "PaySureRecChgOp_1", "fi-cas-opplugin", new Object[0]), payBill.getString("billno")));
                    }
                } else if ("cas_agentpaybill".equals(sourceType)) {
                    int result = DB.update(DBRouteConst.cas, SQL_UPDATE_AGPAYBILL, new Object[]{changeStaus, sourcebillid});
                    if (result < 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("源代发单%1$s更新变更状态不成功，请重试。", "PaySureRecChgOp_1", "fi-cas-opplugin", new Object[0]), payBill.getString("billno")));
                    }
                }
            }
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entrys");
            // The source type here cannot also be cas_paybill or cas_agentpaybill, so at most one
            // of the two branches runs for a bill.
            if (entity.getString("chgtype").equals(RECCHG) && entity.getString("sourcetype").equals("cas_payapplybill")) {
                // 更新来源单分录的变更状态
                for (DynamicObject entry : entrys) {
                    QFilter filter = new QFilter("entrys.sourceentryid", "=", entry.getLong("sourceentryid"));
                    // Only the count is used, and the query still includes the bill being deleted,
                    // so a size of one or less means no other change bill references this entry.
                    DynamicObjectCollection resultdate = QueryServiceHelper.query("cas_paychgbill",
                            "id,entrys.sourceentryid", filter.toArray(), "createtime DESC");
                    Long sourcebillid = entity.getLong("sourcebillid");
                    // The source bill is loaded and saved once per change entry, each time
                    // changing only the one matching application entry.
                    DynamicObject recchgEntity = BusinessDataServiceHelper.loadSingle(sourcebillid, "cas_payapplybill");
                    DynamicObjectCollection payapply = recchgEntity.getDynamicObjectCollection("cas_payapplyentry");
                    for (DynamicObject object : payapply) {
                        // Skips entries until the one whose primary key equals this change entry's
                        // sourceentryid; the break ends the scan once it is updated.
                        if (!object.getPkValue().equals(entry.getLong("sourceentryid"))) {
                            continue;
                        }
                        // Example: when this bill alone references the entry, the size is 1 and
                        // the entry returns to NOCHG; with two or more references it stays CHGED.
                        if (resultdate.size() <= 1) {
                            object.set("e_chgstatus", PayApplyRecChgStatusEnum.NOCHG.getValue());
                        } else {
                            object.set("e_chgstatus", PayApplyRecChgStatusEnum.CHGED.getValue());
                        }
                        break;
                    }
                    SaveServiceHelper.update(recchgEntity);
                }
            }
        }
    }
}
