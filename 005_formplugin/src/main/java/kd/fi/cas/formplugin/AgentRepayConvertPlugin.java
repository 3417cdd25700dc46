/*
 * Converts a paid agent pay bill into a new bill for paying failed rows again.
 * beforeBuildRowCondition allows exactly one selected bill, unless the had_check option says
 * checks already ran. It also rejects the bill when AgentPluginHelper returns an error.
 * beforeGetSourceData limits the pulled rows to failed entries that were neither repaid nor
 * refunded. afterConvert restores plain entry amounts from their encrypted forms, masks the
 * display amounts and writes the header totals.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.formplugin.helper.AgentPluginHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代发工资【重付转单】.
 *
 *
 */
public class AgentRepayConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        // When the had_check option variable is "true" all checks below are skipped.
        String hadCheck = this.getOption().getVariableValue("had_check", "false");
        if (Boolean.parseBoolean(hadCheck))
            return;
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Zero or several selected rows both fail here.
        if (selectedRows.size() != 1) {
            String msg = ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_15", "fi-cas-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }
        // 根据条件限制 不满足前端给提示，满足才让过单
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", primaryKeyValue);
        DynamicObjectCollection entryList = QueryServiceHelper.query("cas_agentpaybill", "id,billno,billstatus,isrepulsed,entry.e_issuccess,entry.e_isrepaid,entry.e_isrefund,entry.id,entry.seq", filter.toArray());
        // The query returns one row per entry with the bill fields repeated; the helper decides
        // from these rows whether a repay is allowed and returns a message otherwise.
        String errMsg = AgentPluginHelper.checkAgentRepayByBankAgentStatus(entryList);
        if (EmptyUtil.isNoEmpty(errMsg)) {
            throw new KDBizException(errMsg);
        }
    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        super.beforeGetSourceData(e);
        // Only bills in PAY status with isrepulsed "1" qualify, and only entries with e_issuccess,
        // e_isrepaid and e_isrefund all "0" are pulled.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()).and("isrepulsed", "=", "1")
                .and("entry.e_issuccess", "=", "0")
                .and("entry.e_isrepaid", "=", "0")
                .and("entry.e_isrefund", "=", "0");
        e.getQFilters().add(filter);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] targetBills = e.getTargetExtDataEntitySet().FindByEntityKey("cas_agentpaybill");
        for (ExtendedDataEntity agentPayBill : targetBills) {
            DynamicObject bill = agentPayBill.getDataEntity();
            // The target payee type is taken from the converted payeetypelist value.
            bill.set("payeetype", bill.getString("payeetypelist"));
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            //金额合计
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal localAmountSum = BigDecimal.ZERO;
            for (DynamicObject row : entrys) {
                // A non-null encrypted value is decoded into e_amount and added to the total.
                // Otherwise the plain e_amount is added; the local amount is handled the same way.
                if (row.getString("e_encryptamount") != null) {
                    String encryptAmount = row.getString("e_encryptamount");
                    BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
                    row.set("e_amount", amount);
                    amountSum = amountSum.add(amount);
                } else {
                    amountSum = amountSum.add(row.getBigDecimal("e_amount"));
                }
                //本币金额
                if (row.getString("e_encryptlocalamt") != null) {
                    String encryptLocalAmount = row.getString("e_encryptlocalamt");
                    BigDecimal localAmount = AgentPayBillHelper.decodeAmount(encryptLocalAmount);
                    row.set("e_localamt", localAmount);
                    localAmountSum = localAmountSum.add(localAmount);
                } else {
                    localAmountSum = localAmountSum.add(row.getBigDecimal("e_localamt"));
                }
                // The second amount fields always show "****" in the new bill, whatever the row
                // held.
                row.set("e_localamt2", "****");
                row.set("e_amount2", "****");
            }
            // Totals are the sums of the row amounts, e.g. rows of 100 and 50.25 give a payamount
            // of 150.25.
            bill.set("payamount", amountSum);
            bill.set("localamt", localAmountSum);
        }
    }
}
