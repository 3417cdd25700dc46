/*
 * Submit operation for foreign currency exchange bills, following the same hook sequence as save
 * but passing "B" to the period check and SUBMITVALIDATE to the write-back validator. The custom
 * validator checks each bill in order: the currencies must differ, the period check must pass, and
 * selling local amount must equal buying local amount plus exchange gain or loss. Once the amounts
 * balance, a positive commission requires a commission payment account, and both accounts must be
 * of the same kind. A failure in any of the first checks adds an error and moves to the next bill;
 * an account-kind mismatch throws and aborts the batch.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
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
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.opplugin.helper.ExchangeOpFiledRegister;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;

/**
 * 提交->外币兑换单
 */
public class ExchangeBillSubmitOp extends AbstractOperationServicePlugIn {

    private List<String> getSelector() {
        return ExchangeOpFiledRegister.getSubmit();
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

        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.SUBMITVALIDATE));

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("exchange", "B", dataEntities);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    DynamicObject buyingcurrency = exchangeBill.getDynamicObject("buyingcurrency");
                    DynamicObject sellingcurrency = exchangeBill.getDynamicObject("sellingcurrency");
                    boolean isNotValue = CasHelper.isNotEmpty(buyingcurrency) && CasHelper.isNotEmpty(sellingcurrency);
                    // The currencies are only compared when both are set. A missing currency falls
                    // through to the later checks.
                    if (isNotValue && buyingcurrency.getPkValue().equals(sellingcurrency.getPkValue())) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：买入和卖出币种不可以为同一币种。", "ExchangeBillSubmitOp_4", "fi-cas-opplugin"), exchangeBill.getString("billno")));
                        continue;
                    }
                    // A bill missing from the period map, or an empty map, passes this check.
                    if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                        Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                        if (!check) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：不允许录入当前期间之前的外币兑换单。", "ExchangeBillSubmitOp_1", "fi-cas-opplugin"), exchangeBill.getString("billno")));
                            continue;
                        }
                    }
                    // 金额校验
                    BigDecimal actualSellingLocalAmt = exchangeBill.getBigDecimal("sellinglocalamount");
                    BigDecimal buyingLocalAmount = exchangeBill.getBigDecimal("buyinglocalamount");
                    BigDecimal exchangeGainorLoss = exchangeBill.getBigDecimal("exchangegainorloss");
                    // 手续费
                    BigDecimal commissionLocalAmount = exchangeBill.getBigDecimal("commissionlocalamount");
                    // Example: buying local 700 plus gain/loss 5 gives 705. A selling local amount
                    // of 705.00 passes, because compareTo ignores scale, while 704 fails.
                    BigDecimal theoreticalSellingLocalAmt = buyingLocalAmount.add(exchangeGainorLoss);
                    if (actualSellingLocalAmt.compareTo(theoreticalSellingLocalAmt) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：请检查输入的金额。现有的输入金额不满足【卖出本币金额=买入本币金额+汇兑损益】", "ExchangeBillSubmitOp_2", "fi-cas-opplugin"), exchangeBill.getString("billno")));
                    } else {
                        // 当手续费大于零时候 必须录入手续费支付账号
                        if (commissionLocalAmount.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObject paycommissionAccount = exchangeBill.getDynamicObject("paycommissionaccount");
                            if (paycommissionAccount == null) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：请选择手续费付款账户。", "ExchangeBillSubmitOp_3", "fi-cas-opplugin"), exchangeBill.getString("billno")));
                                continue;
                            }
                        }

                        // 不支持银行账户和内部账户之间的兑换
                        DynamicObject buyAccount = exchangeBill.getDynamicObject("buyingaccount");
                        DynamicObject sellingAccount = exchangeBill.getDynamicObject("sellingaccount");
                        // Both accounts go through PayBillCrossHelper.isIfmBankAcc. The check
                        // passes when both are inner accounts or both are bank accounts, and fails
                        // on any mix.
                        boolean isSellInnerAcc = PayBillCrossHelper.isIfmBankAcc(sellingAccount);
                        boolean isPayInnerAcc = PayBillCrossHelper.isIfmBankAcc(buyAccount);
                        // Unlike the other checks, this throws, which ends validation for the
                        // whole batch at the first mismatching bill.
                        if (isSellInnerAcc != isPayInnerAcc) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s：外币兑换不支持银行账户和内部账户之间的兑换。",
                                    "ExchangeBillSubmitOp_5", "fi-cas-opplugin"), exchangeBill.getString("billno")));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Resets book dates before the transaction, the same as in the save operation.
        BookDateHelper.resetBookDate(e.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // The handler is constructed for its effect on each bill; the instance is not kept.
            new BillPropertyValueHandle(info);
        }
    }
}
