/*
 * Checks a failed-repay request against the newest bank agent bill created from the same source
 * bill. checkAgentRepayByBankAgentStatus takes flattened repay rows and looks up one
 * bei_bankagentpay bill. For each row still eligible for repay, it checks that every bank entry
 * pointing at that row has status TF. buildAgentBankBillErrMsg formats one localized line per
 * failing bank entry, and a null return means the check passed.
 */
package kd.fi.cas.formplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.BeBillStatusEnum;

import org.apache.commons.lang.ArrayUtils;

/**
 * 代发单重付校验辅助类
 */
public class AgentPluginHelper {

    /**
     * Property list naming the header and entry.* fields that checkAgentRepayByBankAgentStatus
     * reads from each row.
     */
    public static final String AGENT_CHECK_PROS = "id,billno,billstatus,isrepulsed,entry.e_issuccess,entry.e_isrepaid,entry.e_isrefund,entry.id,entry.seq";

    /**
     * 银行代发单单据状态
     */
    private static final String STATUS_BIT_BACK= "T";

    /**
     * 重付前，需通过分录id检查对应的银行代发单分录的处理状态为“交易失败”
     * @param repayEntryList 报销重付或其他付款重付分录
     * @return 错误信息，校验通过时为null
     */
    public static String checkAgentRepayByBankAgentStatus(DynamicObjectCollection repayEntryList) {
        // Null or empty input passes the check.
        if (CollectionUtils.isEmpty(repayEntryList)) {
            return null;
        }
        // The first row's id serves as the source bill id for every row, so all rows must belong
        // to the same bill.
        DynamicObject agentPayBill = repayEntryList.get(0);
        QFilter filter = new QFilter("sourcebillid", "=", agentPayBill.getLong("id"))
                .and("billstatus", "=", STATUS_BIT_BACK);
        // Sorting by createtime descending with a limit of 1 keeps only the newest matching bank
        // agent bill; if none exists, the method returns null and the repay is allowed.
        DynamicObject[] bankAgentBills = BusinessDataServiceHelper.load("bei_bankagentpay", "id,billno,billstatus,createtime,entrys.id,entrys.status,entrys.sourceentryid",
                filter.toArray(), "createtime desc", 1);
        if (ArrayUtils.isNotEmpty(bankAgentBills)) {
            DynamicObjectCollection bankAgentEntryList = bankAgentBills[0].getDynamicObjectCollection("entrys");
            List<String> errMsgList = new ArrayList<>(repayEntryList.size());
            for (DynamicObject casAgentEntry : repayEntryList) {
                // [是否成功]为【是】、或【是否重付】为【是】或【是否已冲销】为【是】，不用管对应的银行代发单处理状态
                if (casAgentEntry.getBoolean("entry.e_issuccess") || casAgentEntry.getBoolean("entry.e_isrepaid") || casAgentEntry.getBoolean("entry.e_isrefund")) {
                    continue;
                }
                // Bank entries are matched to the repay row where sourceentryid equals the row's
                // entry.id; more than one match is possible, and each one is checked.
                List<DynamicObject> bankEntryList = bankAgentEntryList.stream().filter(b -> b.getLong("sourceentryid") == casAgentEntry.getLong("entry.id")).collect(Collectors.toList());
                String bankBillno = bankAgentBills[0].getString("billno");
                // 对应的银行代发分录须存在且处理状态为【交易失败】，否则提示用户
                if (bankEntryList.isEmpty()) {
                    // With no matching bank entry, the message is built with index 0, which shows
                    // as row 1.
                    errMsgList.add(buildAgentBankBillErrMsg(casAgentEntry.getInt("entry.seq"), bankBillno, 0));
                    continue;
                }
                for (DynamicObject bankEntry : bankEntryList) {
                    if (!BeBillStatusEnum.TF.getValue().equals(bankEntry.getString("status"))) {
                        // The bank row number shown is the entry's position in the collection plus
                        // one; for example, index 2 gives row 3.
                        errMsgList.add(buildAgentBankBillErrMsg(casAgentEntry.getInt("entry.seq"), bankBillno, bankAgentEntryList.indexOf(bankEntry)));
                    }
                }
            }
            if (!errMsgList.isEmpty()) {
                // All failure lines are joined with CRLF into one message.
                return String.join("\r\n", errMsgList);
            }
        }
        return null;
    }

    private static String buildAgentBankBillErrMsg(int entrySeq, String bankBillno, int bankEntryIdx) {
        String msg = ResManager.loadKDString("重付失败。分录第%1$s行：不满足失败重付条件。分录“是否成功”=否，且对应的银行代发单（%2$s）分录行（第%3$s行）状态是交易失败，才允许发起失败重付。", "CAS-E-430031", "fi-cas-formplugin", new Object[]{});
        return String.format(msg, entrySeq, bankBillno, bankEntryIdx + 1);
    }

}
