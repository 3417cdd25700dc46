/*
 * Save operation for foreign currency exchange bills. It loads the save field keys, then registers
 * the org-finish-init validator, the write-back validator and a period and rate-table validator.
 * Book dates are reset before the transaction, and BillPropertyValueHandle is applied to each bill
 * when the transaction begins. A bill marked false by the period check gets an error; a bill with
 * no source bill type and no exchange rate table only gets a message.
 */
package kd.fi.cas.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.opplugin.helper.ExchangeOpFiledRegister;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;

/**
 * 保存->外币兑换单
 */
public class ExchangeBillSaveOp extends AbstractOperationServicePlugIn {

    private List<String> getSelector() {
        return ExchangeOpFiledRegister.getSave();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());

        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.SAVEVALIDATE));

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The map is keyed by bill id. A bill missing from the map, or an empty map, skips
                // the period check entirely. "C" is the code this save step passes, where submit
                // passes "B".
                Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("exchange", "C", dataEntities);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                        Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                        if (!check) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：不允许录入当前期间之前的外币兑换单。", "ExchangeBillSubmitOp_1", "fi-cas-opplugin"), exchangeBill.getString("billno")));
                            // Skips the rate-table message for a bill that is already rejected by
                            // the period check.
                            continue;
                        }
                    }
                    // 无来源单据且汇率表为空时进行提示
                    String sourceBillType = exchangeBill.getString("sourcebilltype");
                    DynamicObject exrateTable = exchangeBill.getDynamicObject("exratetable");
                    // Fires only when sourcebilltype is null, so an empty string does not trigger
                    // it. It uses addMessage rather than the addErrorMessage used for the period
                    // check.
                    if (sourceBillType == null && exrateTable == null) {
                        addMessage(dataEntity, ResManager.loadKDString("请填写“汇率表”。", "ExchangeBillSaveOp_0", "fi-cas-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Resets the book dates of all bills before the transaction work begins.
        BookDateHelper.resetBookDate(e.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // The handler is constructed for its effect on the bill; the object itself is not
            // kept.
            new BillPropertyValueHandle(info);
        }
    }
}
