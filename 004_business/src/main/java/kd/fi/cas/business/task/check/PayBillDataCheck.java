/*
 * Checks that cashier pay bills and bank pay bills agree, and records each kind of mismatch as a
 * data-check result. execute first saves a row titled with the check name and then runs two
 * independent passes. checkPayBill starts from bank pay bills created from cas_paybill, finds each
 * one's source pay bill and compares payment states. checkDownStreamBill starts from pay bills in
 * billstatus E and follows their bankpayingid forward to the bank pay bill. Each pass loads its
 * lookup side slice by slice, gathers bill numbers into sets, and saves one row per non-empty set.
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

public class PayBillDataCheck implements IFiDataCheckTask {
    private static final Log logger = LogFactory.getLog(PayBillDataCheck.class);

    @Override
    public boolean execute(){
        // When FiDataCheckUtil.isStop() is true, the method returns false before saving anything.
        // Otherwise it returns true once both passes finish, whatever they found.
        if(FiDataCheckUtil.isStop()) {
            return false;
        }
        String msg = ResManager.loadKDString("出纳付款单数据一致性检查", "PayBillDataCheck_0", "fi-cas-business"
            , new Object[0]);
        // The title row is saved before any checking, so it appears even when neither pass finds a
        // mismatch.
        FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        checkPayBill();
        checkDownStreamBill();

        return true;
    }

    /**
     * 校验付款单的状态
     *   如果银行付款单的源单不存在，或者银行付款单的状态与付款单的状态不一致，记录检查结果
     */
    private static void checkPayBill() {
        // Bank pay bills are chosen by srcbilltype rather than by a non-null source id, so this
        // pass sees only bills created from cas_paybill.
        QFilter[] beiFilter = {new QFilter("srcbilltype", "=", "cas_paybill")};
        DynamicObject[] beiPayBills = BusinessDataServiceHelper.load("bei_bankpaybill", "id,billno,bankpaystate,sourcebillid"
            , beiFilter,"id desc", -1);
        // One "in" query per slice of at most 5000 bank bills keeps the id list per query bounded.
        List<List<DynamicObject>> lists = Lists.partition(Arrays.asList(beiPayBills), 5000);

        Set<String> noSrcbillList = new HashSet<>();
        Set<String> errStatusList = new HashSet<>();
        for (List<DynamicObject> subList : lists) {
            // Source ids EmptyUtil treats as empty are not queried, so their bank bills fall into
            // noSrcbillList.
            Set<Long> sourceIds = subList.parallelStream().filter(d-> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")))
                    .map(d-> d.getLong("sourcebillid")).collect(Collectors.toSet());
            DynamicObject[] casPayBills = BusinessDataServiceHelper.load("cas_paybill", "id,bankpaystatus"
                , new QFilter[]{new QFilter("id", "in", sourceIds)});
            Map<Long, String> casPayStatusMap = Arrays.stream(casPayBills).parallel().collect(Collectors
                    .toMap(d -> d.getLong("id"), d-> d.getString("bankpaystatus")));
            // The key set doubles as the existence test for a source pay bill.
            Set<Long> casIds = casPayStatusMap.keySet();
            for (DynamicObject beiPayBill : subList) {
                String billno = beiPayBill.getString("billno");
                long sourcebillid = beiPayBill.getLong("sourcebillid");
                String bankpaystatus = beiPayBill.getString("bankpaystate");
                if (!casIds.contains(sourcebillid)) {
                    noSrcbillList.add(billno);
                } else {
                    String casBillStatus = casPayStatusMap.get(sourcebillid);
                    // A TS bank pay bill expects its source pay bill's bankpaystatus to be D. For
                    // example, bank TS with source D passes, bank TS with source TS is reported,
                    // and bank bills in other states are not compared.
                    if ("TS".equals(bankpaystatus)) {
                        if (!"D".equals(casBillStatus)) {
                            errStatusList.add(billno);
                        }
                    }
                }

            }
        }
        // Each non-empty set becomes one saved row with its comma-joined bill numbers. The sets
        // hold numbers, so duplicates appear once.
        if (EmptyUtil.isNoEmpty(noSrcbillList)) {
            String billStr = noSrcbillList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳付款单数据一致性检查失败，银行付款单“%s”对应的付款单不存在，请检查。"
                , "PayBillDataCheck_1", "fi-cas-business", new Object[0]), billStr);
            FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        }
        if (EmptyUtil.isNoEmpty(errStatusList)) {
            String billStr = errStatusList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳付款单数据一致性检查失败，银行付款单“%s”与对应的付款单状态不匹配，请检查。"
                , "PayBillDataCheck_3", "fi-cas-business", new Object[0]), billStr);
            FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        }

    }

    /**
     * 校验付款单对应的下游单据
     *   获取单据状态为E的付款单，如果该单据对应的银行付款单不存在，记录检查结果
     */
    private static void checkDownStreamBill() {
        // Unlike the agent-pay check, this link runs forward: each pay bill in status E names its
        // bank pay bill through bankpayingid, and that id must exist in bei_bankpaybill.
        QFilter[] casFilter = {new QFilter("billstatus", "=", "E")};
        DynamicObject[] casPayBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,bankpayingid"
                , casFilter,"id desc", -1);
        List<List<DynamicObject>> lists = Lists.partition(Arrays.asList(casPayBills), 5000);


        Set<String> noSrcbillList = new HashSet<>();
        for (List<DynamicObject> subList : lists) {
            // Pay bills that share one bankpayingid collapse into a single query entry, but each
            // is still checked in the loop below.
            Set<Long> bankpayIds = subList.parallelStream().map(d-> d.getLong("bankpayingid")).collect(Collectors.toSet());
            DynamicObject[] bankPaybills = BusinessDataServiceHelper.load("bei_bankpaybill", "id"
                    , new QFilter[]{new QFilter("id", "in", bankpayIds)});
            Set<Long> sourceIds = Arrays.stream(bankPaybills).parallel().map(d-> d.getLong("id"))
                    .collect(Collectors.toSet());

            for (DynamicObject data : subList) {
                long bankpayingid = data.getLong("bankpayingid");
                String billno = data.getString("billno");

                // For example, a pay bill whose bankpayingid is 500, with no bank pay bill of id
                // 500 loaded, has its bill number logged and reported.
                if (!sourceIds.contains(bankpayingid)) {
                    logger.info("checkDownStreamBill(),current billno=[{}] downstream bill not exist……", billno);
                    noSrcbillList.add(billno);
                }
            }
        }
        // All missing-downstream bill numbers go into one row, such as "P1,P2". If every link
        // resolves, nothing is saved.
        if (EmptyUtil.isNoEmpty(noSrcbillList)) {
            String billStr = noSrcbillList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳付款单数据一致性检查失败，付款单“%s”对应的银行付款单不存在，请检查。"
                , "PayBillDataCheck_2", "fi-cas-business", new Object[0]), billStr);
            FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        }
    }

}
