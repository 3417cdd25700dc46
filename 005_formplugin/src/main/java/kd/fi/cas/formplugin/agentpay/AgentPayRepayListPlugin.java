/*
 * Checks the "repay" list operation on agent-pay bills before it runs. It accepts a single
 * selected bill and queries its header and entry flags, one row per entry. It cancels with a tip
 * unless the bill is paid and repulsed, has at least one entry that failed and is neither repaid
 * nor refunded, and passes the helper's bank-agent check. When every check passes, it sets
 * had_check to "true" on the operation option, creating the option if absent.
 */
package kd.fi.cas.formplugin.agentpay;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.formplugin.helper.AgentPluginHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 *@Description 代付单据-失败重付
 */
public class AgentPayRepayListPlugin extends AbstractListPlugin {
    private static final String OP_REPAY = "repay";

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (OP_REPAY.equals(opKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Selecting more than one bill cancels the operation.
            if (selectedRows.getPrimaryKeyValues().length > 1) {
                String msg = ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_15",
                        "fi-cas-formplugin");
                AgentPayRepayListPlugin.this.showTipsAndCancel(args, msg);
                return;
            }
            Object agentBillId = selectedRows.get(0).getPrimaryKeyValue();
            QFilter filter = new QFilter("id", QCP.equals, agentBillId);
            // Header fields repeat on every row. A bill without entries still returns one row,
            // whose entry.id is empty.
            DynamicObjectCollection entryList = QueryServiceHelper.query("cas_agentpaybill",
                    "id,billno,billstatus,isrepulsed,entry.e_issuccess,entry.e_isrepaid,entry.e_isrefund,"
                    + "entry.id,entry.seq",
                    filter.toArray());

            if (CollectionUtils.isEmpty(entryList) || (entryList.size() == 1 && EmptyUtil.isEmpty(entryList.get(0).get
                    ("entry.id")))) {
                String errorMsg = String.format(ResManager.loadKDString("%s：不存在需要失败重付的分录。",
                        "AgentRepayConvertPlugin_0", "fi-cas-formplugin"), selectedRows.get(0).getBillNo());
                AgentPayRepayListPlugin.this.showTipsAndCancel(args, errorMsg);
                return;
            }
            // Header values are read from the first row because all rows carry the same header.
            DynamicObject agentBill = entryList.get(0);
            String billStatus = agentBill.getString("billstatus");
            // 校验如果不是已付款状态处理
            if (!BillStatusEnum.PAY.getValue().equals(billStatus) || !agentBill.getBoolean("isrepulsed")) {
                String errorMsg = buildEntryErrMsg(entryList, agentBill);
                AgentPayRepayListPlugin.this.showTipsAndCancel(args, errorMsg);
                return;
            }
            // noMatch is true when no entry is failed, unrepaid and unrefunded. Example: two
            // entries, one successful and one already repaid, gives true and cancels.
            boolean noMatch = entryList.stream()
                    .noneMatch(e -> !e.getBoolean("entry.e_issuccess")
                            && !e.getBoolean("entry.e_isrepaid")
                            && !e.getBoolean("entry.e_isrefund"));
            if (noMatch) {
                String errorMsg = buildEntryErrMsg(entryList, agentBill);
                AgentPayRepayListPlugin.this.showTipsAndCancel(args, errorMsg);
                return;
            }

            // A non-empty message from the bank-agent status check cancels the operation.
            String checkBankAgentBillMsg = AgentPluginHelper.checkAgentRepayByBankAgentStatus(entryList);
            if (StringUtils.isNotEmpty(checkBankAgentBillMsg)) {
                AgentPayRepayListPlugin.this.showTipsAndCancel(args, checkBankAgentBillMsg);
                return;
            }
            OperateOption option = operate.getOption();
            if (option == null) {
                option = OperateOption.create();
                operate.setOption(option);
            }
            option.setVariableValue("had_check", "true");
        }
    }

    private static String buildEntryErrMsg(final DynamicObjectCollection entryList, final DynamicObject agentBill) {
        // Lists every row number from 1 to the row count, not only the offending rows. Example:
        // three rows give "1,2,3".
        final List<String> entryLineNos = IntStream.range(1, entryList.size() + 1).mapToObj(i -> String.valueOf(i))
                .collect(Collectors.toList());
        String lineNoStr = String.join(",", entryLineNos);
        return String.format(ResManager.loadKDString(
                "%1$s：分录第%2$s行：不存在交易失败的分录或已经进行过失败重付或者没有被打回。",
                "AgentRepayConvertPlugin_1", "fi-cas-formplugin"),
                agentBill.getString("billno"), lineNoStr);
    }

    /**
     * Shows the tip before cancelling, so the user sees why the operation stopped.
     */
    private void showTipsAndCancel(final BeforeDoOperationEventArgs args, final String errorMsg) {
        this.getView().showTipNotification(errorMsg);
        args.setCancel(true);
    }
}
