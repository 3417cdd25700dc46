/*
 * Edit-form plugin for bank statement bills. It limits the bank-account picker to non-virtual
 * accounts and hides the delete button once a statement is checked. It also validates each
 * imported row: the organization must exist, the business date must match an accounting period,
 * and exactly one of debit or credit must be nonzero. Period, validity flag and source are written
 * only after every check passes, so a rejected row gets none of them.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.RecDecInitHelper;

public class BankStatementEdit extends BillEditPlugin {

    private static final String SOURCE_THREE = "3";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"accountbank"});
        // Attaches the picker filter while listeners are being registered, so it applies to every
        // later opening of the account picker.
        initF7();
    }

    private void initF7() {
        BasedataEdit payerAcctBankF7 = this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Appends the non-virtual-account condition to the filters the list already carries
            // and writes the list back, so existing filters are kept rather than replaced.
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A checked statement hides bar_del. The else branch makes it visible again, so a rebind
        // after unchecking restores the button.
        boolean isCheck = (Boolean) this.getModel().getValue("ischeck");
        if (isCheck) {
            this.getView().setVisible(false, new String[]{"bar_del"});
        } else {
            this.getView().setVisible(true, new String[]{"bar_del"});
        }

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        //获取组织和日期，根据组织和日期获取当前会计期间
        //组织可能不存在
        Long orgPk = this.getPk("org");
        Date bizDdate = (Date) this.getValue("bizdate");
        // A null key means the imported organization code matched no organization, so the row is
        // rejected before any period lookup.
        if (orgPk == null) {
            throw new KDBizException(ResManager.loadKDString("填写的组织编码不存在。", "BankStatementEdit_1", "fi-cas-formplugin"));
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgPk, bizDdate);
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("无法根据日期匹配组织期间。", "BankStatementEdit_0", "fi-cas-formplugin"));
        }
        //借方金额或者贷方金额不能同时为0，且仅有一个不能为0
        BigDecimal debitAmount = (BigDecimal) this.getValue("debitamount");
        // Missing amounts count as zero so the rule below can compare both sides.
        if (debitAmount == null) {
            debitAmount = BigDecimal.ZERO;
        }
        BigDecimal creditAmount = (BigDecimal) this.getValue("creditamount");
        if (creditAmount == null) {
            creditAmount = BigDecimal.ZERO;
        }
        // Rejects the case where both sides are zero and the case where both are nonzero. Debit
        // 100 with credit 0 passes; debit 0 with credit 0 fails; debit 100 with credit 50 fails.
        // compareTo is used so that 0.00 counts as zero, which equals would not do.
        if ((creditAmount.compareTo(BigDecimal.ZERO) == 0 && debitAmount.compareTo(BigDecimal.ZERO) == 0)
                || (creditAmount.compareTo(BigDecimal.ZERO) != 0 && debitAmount.compareTo(BigDecimal.ZERO) != 0)) {
            String msg = ResManager.loadKDString("银行对账单的借贷金额不合法，不能导入。",
                    "BankStatementEdit_3", "fi-cas-formplugin");
            throw new KDBizException(msg);
        }
        // 设置导入数据的期间和启用状态
        this.setValue("period", period);
        // The validity flag is derived from the same organization and business date that were used
        // for the period lookup.
        this.setValue("isvalid", RecDecInitHelper.getValid(orgPk, bizDdate));
        // 来源默认 导入
        this.setValue("source", SOURCE_THREE);
    }
}
