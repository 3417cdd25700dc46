/*
 * Rejects agent pay bills and resets their bank-submission data. Inside the transaction, each bill
 * is set back to audit status, its rejection flag and reason are written, and its settlement,
 * bank-check and batch fields are cleared. If a "bitbackentryids" list is passed, only those
 * entries are marked failed; when only some entries are listed, the bill goes back to pay status
 * and is flagged for resubmission. For an entrust-pushed bill, the resulting status is copied onto
 * its source bill, and the rejected bills and source bills are saved. After the transaction, the
 * "bitback_notice" operation runs on the same bill ids.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * @description: 网银指令驳回插件
 **/
public class AgentPayBillBitBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AgentPayBillBitBackOp.class);

    /**
     * Loads the header and entry fields that beginOperationTransaction reads or clears and that
     * updateEntrustSourceBill reads; repeated keys such as "isrepulsed" only duplicate an entry.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("commitbetime");
        fieldKeys.add("isrepulsed");
        fieldKeys.add("cashier");
        fieldKeys.add("settletnumber");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("batchseqid");
        fieldKeys.add("bankagentpaystatus");
        fieldKeys.add("entry");
        fieldKeys.add("e_issuccess");
        fieldKeys.add("entrymatchflag");
        fieldKeys.add("actcount");//实际匹配笔数
        fieldKeys.add("importpayeetype");//是否为银行回单生成单据

        fieldKeys.add("e_paytime");
        fieldKeys.add("entry.e_paytime");
        fieldKeys.add("paytime");
        fieldKeys.add("acttradedate");

        Set<String> entryfields = EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry");
        fieldKeys.addAll(entryfields);

        fieldKeys.add("isrepulsed");
        fieldKeys.add("repulsedreason");
        fieldKeys.add("creator");
        fieldKeys.add("applyorg");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillnumber");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //获取驳回原因
        String isbitback = this.getOption().getVariableValue("isbitback");
        String bitbackopinion = this.getOption().getVariableValue("bitbackopinion");
        // Sized to the batch; it holds only the source bills that updateEntrustSourceBill found.
        List<DynamicObject> sourceBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject agentPayBill : dataEntities) {
            //处理状态码
            String bankAgentStatus = (String) agentPayBill.get("bankagentpaystatus");
            //单据状态变成审核
            agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            //向单据设置驳回信息和驳回原因
            agentPayBill.set("isrepulsed", isbitback);
            agentPayBill.set("repulsedreason", bitbackopinion);
            //实际匹配笔数
            int actCount = agentPayBill.getInt("actcount");

            //是否提交
            if (actCount == 0) {
                // With an actual matched count of zero, submission is always cleared; otherwise it
                // is cleared only for status TF or OF, and any other status keeps its iscommitbe
                // value.
                agentPayBill.set("iscommitbe", false);
            } else {
                // bankagentpaystatus may be null here, so equals is called on the enum values.
                if (BeBillStatusEnum.TF.getValue().equals(bankAgentStatus) || BeBillStatusEnum.OF.getValue().equals(bankAgentStatus)) {
                    agentPayBill.set("iscommitbe", false);
                }
            }
            //向单头设置驳回信息
            agentPayBill.set("isrepulsed", true);
            //清空结算号
            agentPayBill.set("settletnumber", null);
            //银行校验标志
            agentPayBill.set("bankcheckflag", null);
            //清空批次号
            agentPayBill.set("batchseqid", null);
            //清空单据处理状态码
            if (!"PS".equals(bankAgentStatus)) {
                // Only a "PS" status keeps both the status code and the cashier; any other value,
                // including null, clears them.
                agentPayBill.set("bankagentpaystatus", null);
                //清空出纳
                agentPayBill.set("cashier", null);
            }

            // Stays null when the variable is absent, which skips all entry handling, so the bill
            // keeps the AUDIT status set above and no entry changes.
            List bitbackEntryIds = null;
            if (getOption().containsVariable("bitbackentryids")) {
                String bitbackEntryIdStr = getOption().getVariableValue("bitbackentryids");
                bitbackEntryIds = JSON.parseObject(bitbackEntryIdStr, List.class);
            }
            //修改单据体驳回时的状态
            DynamicObjectCollection agentPayEntrys = agentPayBill.getDynamicObjectCollection("entry");
            if (null != bitbackEntryIds) {
                // 提取当前单据所有entryId,判断是否全驳回
                List<Long> agentPayEntryIds = agentPayEntrys.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
                // Partial rejection check: with entries 11, 12 and 13 and the list [11, 12], the
                // bill goes to PAY with iscommitbe true, entries 11 and 12 get NONEED and
                // e_issuccess false, and entry 13 is left as it was. A list covering all three, or
                // a bill with no entries, takes the else branch and stays at AUDIT.
                if (! bitbackEntryIds.containsAll(agentPayEntryIds)){
                    agentPayBill.set("billstatus",BillStatusEnum.PAY.getValue());
                    agentPayBill.set("iscommitbe",true);// 重新提交
                    if (agentPayEntrys.size() >0){
                            // 获取最新的付款时间
                        Date date = agentPayEntrys.stream().map(entry -> entry.getDate("e_paytime"))
                                .filter(paytime -> CasHelper.isNotEmpty(paytime))
                                .reduce((first, second) -> first.compareTo(second) > 0 ? first : second).orElseGet(() -> null);
                        // The date is the latest non-empty e_paytime over all entries, rejected
                        // ones included; if none has a time it is null and both header dates are
                        // cleared.
                        agentPayBill.set("acttradedate",date);
                        agentPayBill.set("paytime",date);

                        for (DynamicObject agentPayEntry : agentPayEntrys) {
                            if (this.containsLongList(bitbackEntryIds, agentPayEntry.getLong("id"))){
                                // Only listed entries get NONEED, and only in the partial case; in
                                // the full case their match flag is left unchanged.
                                agentPayEntry.set("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue());
                            }
                        }
                    }
                }else {
                    agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                }
                // 驳回状态统一处理
                for (DynamicObject agentPayEntry : agentPayEntrys) {
                    // In both the partial and the full case, every listed entry is marked
                    // unsuccessful.
                    if (this.containsLongList(bitbackEntryIds, agentPayEntry.getLong("id"))){
                        agentPayEntry.set("e_issuccess", false);
                    }
                }
            }
            // 本单为委托下推时，记录源单
            DynamicObject sourceBill = this.updateEntrustSourceBill(agentPayBill);
            // Non-null only for an entrust-pushed bill whose source bill was found by number.
            if (sourceBill != null) {
                sourceBills.add(sourceBill);
            }
        }
        //保存修改后的单据
        SaveServiceHelper.save(dataEntities);
        // 更新委托下推的源单
        if (!sourceBills.isEmpty()) {
            // Source bills were loaded with only id and billstatus, and only billstatus was
            // changed, so this writes the copied status back.
            SaveServiceHelper.update(sourceBills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Ids of the bills that went through the transaction are passed to "bitback_notice" on
        // cas_agentpaybill with a new, empty option.
        List<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        //执行驳回通知操作
        OperateServiceHelper.execOperate("bitback_notice", "cas_agentpaybill", billIds.toArray(), OperateOption.create());
    }

    /**
     * 委托送银行更新源单
     */
    private DynamicObject updateEntrustSourceBill(DynamicObject agentPayBill) {
        // Source bills are looked up by billno equal to this bill's sourcebillnumber; the returned
        // bill carries the status just computed here, AUDIT or PAY.
        if (AgentPayBillHelper.isEntrustPush(agentPayBill)) {
            String sourceBillNo = agentPayBill.getString("sourcebillnumber");
            if (StringUtils.isNotEmpty(sourceBillNo)) {
                QFilter qFilter = new QFilter("billno", "=", sourceBillNo);
                DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "id,billstatus", qFilter.toArray());
                if (sourceAgentBill != null) {
                    sourceAgentBill.set("billstatus", agentPayBill.get("billstatus"));
                    return sourceAgentBill;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that unboxes each element as a Long and compares it with the entry id; a null
     * list matches nothing.
     */
    private boolean containsLongList(List bitbackEntryIds, long id) {
        if (null == bitbackEntryIds)
            return false;
        for (Object object : bitbackEntryIds) {
            if ((Long) object == id)
                return true;
        }
        return false;
    }
}
