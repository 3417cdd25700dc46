/*
 * Clears a bill's "no match needed" mark in batch. The validator lets a bill through only if its
 * matchflag is NONEED and its status is neither CHARGEBANK nor DEAD. After the operation
 * transaction, each bill's matchflag is reset to NONE and handmarknomatch to false. For
 * cas_agentpaybill, every entry's entrymatchflag is reset to NONE as well. All bills are then
 * saved in one call.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 取消单据的无需匹配标记，同时重置手工标记无需匹配标志，支持批量操作
 */
public class BizBillCancelMarkNoNeedMatchOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the fields that the validator and the reset read or write. Fields not listed here
        // are not loaded on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("matchflag");
        fieldKeys.add("handmarknomatch");
        fieldKeys.add("billstatus");
        fieldKeys.add("entry");
        fieldKeys.add("entry.entrymatchflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bizBill = dataEntity.getDataEntity();
                    String matchFlag = bizBill.getString("matchflag");
                    String billStatus = bizBill.getString("billstatus");
                    // Fails when the flag is anything other than NONEED, or when the bill is
                    // charged back or voided. For example, a NONEED bill in DEAD status is
                    // rejected.
                    if (!AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag) || StringUtils.equalsAny(billStatus, BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("所选单据匹配标识为无需匹配且单据状态不为作废或退单才允许该操作。", "BizBillCancelMarkNoNeedMatchOp_0", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bizBill : dataEntities) {
            bizBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
            bizBill.set("handmarknomatch", false);
            String formName = bizBill.getDataEntityType().getName();
            // Only agent pay bills carry per-entry match flags, so other forms skip the entry
            // reset.
            if ("cas_agentpaybill".equalsIgnoreCase(formName)) {
                DynamicObjectCollection entries = bizBill.getDynamicObjectCollection("entry");
                for (
                        DynamicObject entry : entries) {
                    entry.set("entrymatchflag", AutoMatchFlagEnum.NONE.getValue());
                }
            }
        }
        // Persists the changes made after the operation, since the operation's own save has
        // already happened.
        SaveServiceHelper.save(dataEntities);
    }
}
