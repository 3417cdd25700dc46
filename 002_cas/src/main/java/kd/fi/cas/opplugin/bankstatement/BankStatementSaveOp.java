/*
 * Save plug-in for bank statement records. It asks the platform to load the amount, date, account,
 * currency, check and numbering fields, and registers five validators. Before the save transaction
 * it fills in the values the user left blank, in this order: bill number, batch number, sort
 * number, then balance direction. Each of the first three steps only touches records whose field
 * is empty (zero for sort number), so a record that already carries a value keeps it.
 */
package kd.fi.cas.opplugin.bankstatement;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.cas.helper.BankStatementHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.validator.bankstatement.AmountValidator;
import kd.fi.cas.validator.bankstatement.BizDateValidator;
import kd.fi.cas.validator.bankstatement.CurrencyValidator;
import kd.fi.cas.validator.bankstatement.HasBalanceAdjustValidator;
import kd.fi.cas.validator.bankstatement.IsCheckValidator;

/**
 * 银行对账单保存
 *
 */
public class BankStatementSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each key added here is loaded onto the data entities so the validators and the fill-in
        // steps can read it; removing a key leaves that field unread.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("debitamount");
        fieldKeys.add("creditamount");
        //更新方向字段
        fieldKeys.add("direction");
        fieldKeys.add("bizdate");
        fieldKeys.add("billno");
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("ischeck");
        fieldKeys.add("org");
        fieldKeys.add("sortno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Each validator is registered against the cas_bankstatement entity key, except the
        // currency validator, which is added as created.
        AmountValidator validator = new AmountValidator();
        validator.setEntityKey("cas_bankstatement");
        e.addValidator(validator);
        
        IsCheckValidator isCheckValidator = new IsCheckValidator();
        isCheckValidator.setEntityKey("cas_bankstatement");
        e.addValidator(isCheckValidator);
        
        HasBalanceAdjustValidator hasBalanceAdjustValidator = new HasBalanceAdjustValidator();
        hasBalanceAdjustValidator.setEntityKey("cas_bankstatement");
        e.addValidator(hasBalanceAdjustValidator);

        BizDateValidator bizDateValidator = new BizDateValidator();
        bizDateValidator.setEntityKey("cas_bankstatement");
        e.addValidator(bizDateValidator);

        CurrencyValidator currencyValidator = new CurrencyValidator();
        e.addValidator(currencyValidator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // An empty or missing batch has nothing to number or classify, so the steps below are
        // skipped.
        if (bills==null||bills.length==0){
            return;
        }
        // 设置单据编号
        setBillNo(bills);
        setBatchNo(bills);
        //设置有序号
        setSeqNo(bills);
        //设置余额方向
        setDirection(bills);
    }

    /**
     * Debit takes precedence: a positive debit amount sets direction "1" and skips the credit
     * check, otherwise a positive credit amount sets "2". When both amounts are zero or negative,
     * direction is left unchanged. Example: debit 0 and credit 150.00 gives "2"; debit 80 and
     * credit 150 gives "1".
     */
    private void setDirection(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        for(int i=0;i<bills.length;i++){
            DynamicObject bill=bills[i];
            BigDecimal debitAmount=bill.getBigDecimal("debitamount");
            if(debitAmount.compareTo(BigDecimal.ZERO)>0){
                bill.set("direction","1");
                continue;
            }
            BigDecimal creditAmount=bill.getBigDecimal("creditamount");
            if(creditAmount.compareTo(BigDecimal.ZERO)>0){
                bill.set("direction","2");
            }
        }
    }

    private void setBillNo(DynamicObject[] bills) {
        // Only bills with an empty billno go to the helper, so it may receive an empty array when
        // every bill already has a number.
        DynamicObject[] emptyBillNoBills = Arrays.stream(bills).filter(a -> CasHelper.isEmpty(a.getString("billno"))).toArray(DynamicObject[]::new);
        BankStatementHelper.setBillNo(emptyBillNoBills);
    }

    /**
     * 设置批次号
     *
     * @param bills 操作数据
     */
    private void setBatchNo(DynamicObject[] bills) {
        // The batch number is fetched once and shared by every record in this save that lacks one.
        // The helper is not called when no record is empty.
        List<DynamicObject> emptyBatchNoBills = Arrays.stream(bills).filter(a -> CasHelper.isEmpty(a.getString("batchno"))).collect(Collectors.toList());
        if (emptyBatchNoBills.size() > 0) {
            String batchNo = BankStatementHelper.getBatchNo();
            emptyBatchNoBills.forEach(a -> a.set("batchno", batchNo));
        }
    }

    /**
     * 设置有序号
     *
     * @param bills 操作数据
     */
    private void setSeqNo(DynamicObject[] bills) {
        // A sortno of zero counts as unset, and only those records are passed to the helper for
        // numbering.
        DynamicObject[] emptySeqNoDys = Arrays.stream(bills).filter(a -> a.getLong("sortno") == 0).toArray(DynamicObject[]::new);
        BankStatementHelper.setSeqNo(emptySeqNoDys);
    }
}
