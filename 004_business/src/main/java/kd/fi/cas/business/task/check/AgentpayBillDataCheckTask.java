/*
 * Checks that cashier agent-pay bills and bank agent-pay bills agree with each other, and records
 * each kind of mismatch as a data-check result. execute first saves a result row titled with the
 * check name. It then runs two independent passes. checkAgentPayBill starts from the bank side and
 * looks up each bill's source agent-pay bill to compare states. checkDownStreamBill starts from
 * the agent-pay side and looks for a bank bill pointing back. Each pass loads its lookup side
 * slice by slice and gathers bill numbers into sets, which are saved once the pass ends.
 */
package kd.fi.cas.business.task.check;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.util.FiDataCheckUtil;
import kd.fi.cas.util.EmptyUtil;

public class AgentpayBillDataCheckTask implements IFiDataCheckTask {
    private static final Log logger = LogFactory.getLog(PayBillDataCheck.class);

    @Override
    public boolean execute(){
        // When FiDataCheckUtil.isStop() is true, nothing is loaded or saved and false is returned.
        // Otherwise both passes run and true is returned whatever they find.
        if(FiDataCheckUtil.isStop()) {
            return false;
        }
        String msg = ResManager.loadKDString("出纳代发单数据一致性检查", "AgentpayBillDataCheck_0", "fi-cas-business"
            , new Object[0]);
        // This row carries only the check title. Each failure category found later is saved as a
        // further row under the same check key and class name.
        FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
        // The two passes share no state, so their order only decides the order in which their
        // result rows are saved.
        checkAgentPayBill();
        checkDownStreamBill();

        return true;
    }

    /**
     * 校验代发单的状态
     *   如果银行代发单的源单不存在，或者银行代发单的状态与代发单的状态不一致，记录检查结果
     */
    private static void checkAgentPayBill() {
        // Only bank agent-pay bills that carry a source id are checked.
        QFilter[] beiFilter = {new QFilter("sourcebillid", "is not null", null)};
        DynamicObject[] beiBills = BusinessDataServiceHelper.load("bei_bankagentpay", "id,billno,paystate,sourcebillid"
            , beiFilter,"id desc", -1);
        // Each slice of at most 5000 bills issues one "in" query for its source ids, which keeps
        // the id list per query bounded.
        List<List<DynamicObject>> lists = Lists.partition(Arrays.asList(beiBills), 5000);

        // Both sets hold bill numbers, so a number seen twice is reported once. The joined message
        // follows HashSet order, not the id-desc load order.
        Set<String> noSrcbillList = new HashSet<>();
        Set<String> errStatusList = new HashSet<>();
        for (List<DynamicObject> subList : lists) {
            // Ids that EmptyUtil treats as empty are left out of the lookup, so a bill carrying
            // one is never found in casIds and ends up in noSrcbillList.
            Set<Long> sourceIds = subList.parallelStream().filter(d-> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")))
                    .map(d-> d.getLong("sourcebillid")).collect(Collectors.toSet());
            DynamicObject[] casPayBills = BusinessDataServiceHelper.load("cas_agentpaybill", "id,bankagentpaystatus"
                , new QFilter[]{new QFilter("id", "in", sourceIds)});
            // Every loaded agent-pay bill becomes a key here, so membership in casIds is the test
            // for whether the source exists.
            Map<Long, String> casPayStatusMap = Arrays.stream(casPayBills).parallel().collect(Collectors
                    .toMap(d -> d.getLong("id"), d-> d.getString("bankagentpaystatus")));
            Set<Long> casIds = casPayStatusMap.keySet();
            for (DynamicObject beiPayBill : subList) {
                String billno = beiPayBill.getString("billno");
                long sourcebillid = beiPayBill.getLong("sourcebillid");
                String bankpaystatus = beiPayBill.getString("paystate");
                if (!casIds.contains(sourcebillid)) {
                    logger.info("checkAgentPayBill(),current billno=[{}], it's sourcebillid[{}] not exist……", billno, sourcebillid);
                    noSrcbillList.add(billno);
                } else {
                    String casBillStatus = casPayStatusMap.get(sourcebillid);
                    // States are compared only when the bank bill is TS. For example, a TS bank
                    // bill whose source shows OS is reported, while a bank bill in any other state
                    // passes without comparison.
                    if ("TS".equals(bankpaystatus)) {
                        if (!"TS".equals(casBillStatus)) {
                            errStatusList.add(billno);
                        }
                    }
                }

            }
        }
        // Each non-empty category is saved as its own row, with its bill numbers comma-joined,
        // such as "B1,B2". An empty set saves nothing.
        if (EmptyUtil.isNoEmpty(noSrcbillList)) {
            String billStr = noSrcbillList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳代发单数据一致性检查失败，银行代发单“%s”对应的代发单不存在，请检查。"
                , "AgentpayBillDataCheck_1", "fi-cas-business", new Object[0]), billStr);
            FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
        }
        if (EmptyUtil.isNoEmpty(errStatusList)) {
            String billStr = errStatusList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳代发单数据一致性检查失败，银行代发单“%s”与对应的代发单状态不匹配，请检查。"
                , "AgentpayBillDataCheck_3", "fi-cas-business", new Object[0]), billStr);
            FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
        }

    }

    /**
     * 校验代发单对应的下游单据
     *   获取代发状态为OS的代发单，如果代发单对应的银行代发单不存在，记录检查结果
     */
    private static void checkDownStreamBill() {
        // Works from the other side: each agent-pay bill in status OS must have at least one bank
        // agent-pay bill whose sourcebillid points back to it.
        QFilter[] casFilter = {new QFilter("bankagentpaystatus", "=", "OS")};
        DynamicObject[] casPayBills = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billno"
            , casFilter,"id desc", -1);
        // Slices here hold 1000 bills, against 5000 in checkAgentPayBill; each slice issues one
        // lookup query.
        List<List<DynamicObject>> lists = Lists.partition(Arrays.asList(casPayBills), 1000);

        Set<String> noDownstreamBillNos = new HashSet<>();
        for (List<DynamicObject> subList : lists) {
            Set<Long> sourceIds = subList.parallelStream().map(d-> d.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] bankApbills = BusinessDataServiceHelper.load("bei_bankagentpay", "sourcebillid"
                , new QFilter[]{new QFilter("sourcebillid", "in", sourceIds)});
            // Only the back-pointing ids matter here, so several bank bills for one agent-pay bill
            // collapse into a single entry.
            Set<Long> existSrcIds = Arrays.stream(bankApbills).map(d-> d.getLong("sourcebillid"))
                    .collect(Collectors.toSet());
            for (DynamicObject data : subList) {
                // For example, agent-pay bill id 100 with no bank bill whose sourcebillid is 100
                // has its bill number reported.
                if (!existSrcIds.contains(data.getLong("id"))) {
                    String billno = data.getString("billno");
                    noDownstreamBillNos.add(billno);
                    logger.info("checkDownStreamBill(),current billno=[{}] downstream bill not exist……", billno);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(noDownstreamBillNos)) {
            String billStr = noDownstreamBillNos.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳代发单数据一致性检查失败，代发单“%s”对应的银行代发单不存在，请检查。"
                , "AgentpayBillDataCheck_2", "fi-cas-business", new Object[0]), billStr);
            FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
        }
    }



}
