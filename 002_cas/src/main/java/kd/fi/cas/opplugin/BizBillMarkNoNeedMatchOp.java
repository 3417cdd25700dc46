/*
 * Marks bills as "no match needed" in batch. The validator accepts only bills whose matchflag is
 * NONE. After the operation transaction, each bill's matchflag is set to NONEED and
 * handmarknomatch to true, which records that a user set the mark by hand. For cas_agentpaybill,
 * every entry's entrymatchflag becomes NONEED as well. All bills are then saved together.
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

/**
 * 单据标记无需匹配，通用
 */
public class BizBillMarkNoNeedMatchOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the fields listed here are loaded for the validator and the update. The entry
        // fields are needed for the agent pay bill branch.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("matchflag");
        fieldKeys.add("entry");
        fieldKeys.add("entry.entrymatchflag");
        fieldKeys.add("handmarknomatch");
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
                    // Any flag other than NONE is rejected, including a bill that is already
                    // NONEED, so it cannot be marked twice.
                    if (!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("所选单据匹配标识为未匹配的才允许该操作。", "BizBillMarkNoNeedMatchOp_0", "fi-cas-opplugin", new Object[0]));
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
            bizBill.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            bizBill.set("handmarknomatch", true);
            String formName = bizBill.getDataEntityType().getName();
            // Per-entry flags are updated only for agent pay bills. Other forms have their header
            // flag set and nothing more.
            if ("cas_agentpaybill".equalsIgnoreCase(formName)) {
                DynamicObjectCollection entries = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    entry.set("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue());
                }
            }
        }
        // Saves the bills again so that the flags set after the operation are stored.
        SaveServiceHelper.save(dataEntities);
    }
}
