/*
 * Submit operation for payment application bills: it loads the fields the submit validators need,
 * registers those validators, and before the transaction fills blank payee names on company-payee
 * rows. The name fill uses the same rules as the save operation. Unlike save, it neither checks
 * the split status, fills payee bank data nor compares totals.
 */
package kd.fi.cas.opplugin.payapply;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyInfoValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySubmitValidator;
import kd.fi.cas.validator.settletype.PayApplyBillSettleTypeValidator;

public class PayApplySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the currency fields, the different-currency flag, the business and payee amount
        // fields, and the payer bank and payment channel of the application entry. These give the
        // validators registered below the values they read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cas_businessentry");
        fieldKeys.add("cas_payapplyentry");
        fieldKeys.add("paycurrency");
        fieldKeys.add("payeecurrency");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("e_buspayeeamount");
        fieldKeys.add("e_payeeamount");
        fieldKeys.add("cas_payapplyentry.entry_payeraccbank");
        fieldKeys.add("cas_payapplyentry.entry_paymentchannel");
        // 关联付款引用
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));

        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill",
            "cas_payapplyentry"));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Includes the information check and the settle-type check, which save does not register,
        // while save's amount-precision check is not added here.
        e.getValidators().add(new PayApplySubmitValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyInfoValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
        e.addValidator(new PayApplyBillSettleTypeValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The fill changes only the in-memory entities passed to the operation; it writes to the
        // database only when the framework saves them.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 当收款人类型为公司，收款人名称为空时，根据收款账号带出收款人名称
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                // 收款人名称
                String ePayeeName = payApplyEntry.get(rowIndex).getString("e_payeename");
                String ePayeeAccBankNum = payApplyEntry.get(rowIndex).getString("e_payeeaccbanknum");
                // A name is looked up only when the payee type is company, the name is blank and
                // an account number is present. Any other row is left unchanged.
                if (isCompany(payApplyEntry, rowIndex) && EmptyUtil.isBlank(ePayeeName)
                    && EmptyUtil.isNotBlank(ePayeeAccBankNum)) {
                    QFilter qFilter = new QFilter("bankaccountnumber", "=", ePayeeAccBankNum);
                    DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank",
                        "id,company", new QFilter[] {qFilter});
                    if (acc == null) {
                        continue;
                    }
                    // The name is set only when exactly one authority organisation is returned for
                    // the account. A missing account or an ambiguous organisation keeps the name
                    // blank.
                    Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                    if (ids.size() == 1) {
                        payApplyEntry.get(rowIndex).set("e_payeename", acc.get("company.name"));
                    }

                }
            }
        }

    }

    /**
     * Only an exact match of e_payeetype with the COMPANY enum value returns true; null returns
     * false.
     */
    private boolean isCompany(DynamicObjectCollection payApplyEntry, int rowIndex) {
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        // 判断收款人类型是否为公司
        return AsstActTypeEnum.COMPANY.getValue().equals(payeeType);
    }

}
