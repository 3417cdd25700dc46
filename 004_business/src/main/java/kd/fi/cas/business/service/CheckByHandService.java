/*
 * Exposes manual bank reconciliation and its reversal as service methods over lists of parameter
 * maps. Each map is checked in turn: getResultKey builds an org/account/currency key, and items
 * missing any of the three or lacking bill IDs are only logged and skipped. Valid items go to
 * CheckByHandHelper. Each result is a one-entry map keyed by that key, so the output list can be
 * shorter than the input and its positions need not line up with the input.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.check.CheckByHandHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 提供手工对账和撤销对账的微服务方法。
 */
public class CheckByHandService {

    private static final Log logger = LogFactory.getLog(CheckByHandService.class);
    private static final String CHECKED_BILL_IDS = "checkedBillIds";
    private static final String STATE_BILL_IDS = "stateBillIds";
    private static final String JOURNAL_BILL_IDS = "journalBillIds";
    /**
     * Marker written into the key for a missing part; both methods check the key for this text to
     * reject an item.
     */
    private static final String NULL = "null";

    /**
     * 提供撤销对账的微服务方法。
     *
     * @param checkedList 撤销对账信息列表。
     *                    其中包含的参数列表定义参见checkByHand()方法。
     *                    参数 "checkedBillIds" - 需要撤销的已对账结果ID集合。
     * @return 返回的结果列表按传入列表的顺序排列，参数有误的项不返回结果。
     */
    public List<Map<String, Object>> reverseCheck(List<Map<String, Object>> checkedList) {

        List<Map<String, Object>> results = new ArrayList<>(checkedList.size());

        for (Map<String, Object> checkMap : checkedList) {
            String resultKey = getResultKey(checkMap);

            // A single missing org, account or currency is enough to put "null" in the key and
            // reject the item, e.g. "100_null_7".
            if (resultKey.contains(NULL)) {
                logger.info("-手工对账微服务- 撤销对账参数有误，组织、账户、币种不可同时为空：" + resultKey);
            } else if (EmptyUtil.isEmpty(checkMap.get(CHECKED_BILL_IDS))) {
                logger.info("-手工对账微服务- 撤销对账参数有误，已对账结果ID集合为空：" + resultKey);
            } else {
                // The value must be a Set<Long>; any other collection type throws
                // ClassCastException here.
                Set<Long> checkedBillIds = (Set<Long>) checkMap.get(CHECKED_BILL_IDS);

                Map<String, Set<Long>> unCheckIds = CheckByHandHelper.reverseCheck(checkedBillIds, true, null, checkMap);
                // The result value is a HashSet whose elements are the ID sets returned by the
                // helper, one per map entry, so identical sets collapse into one element.
                results.add(Collections.singletonMap(resultKey, new HashSet<>(unCheckIds.values())));
            }
        }
        logger.info("-手工对账微服务- 撤销对账已执行结束，共返回结果" + results.size() + "条。");

        return results;
    }

    /**
     * 提供手工对账的微服务方法。
     *
     * @param checkList 手工对账信息列表。
     *                  每条信息为一个Map。Map的key值定义如下：
     *                  参数 "org" - DynamicObject类型，指定组织。
     *                  参数 "accountbank" - DynamicObject类型，指定银行账户。
     *                  参数 "currency" - DynamicObject类型，指定币种。
     *                  参数 "checkedBillIds" - 需要撤销的已对账结果ID集合。
     *                  参数 "stateBillIds" - 银行对账单ID集合。
     *                  参数 "journalBillIds" - 日记账ID集合。
     *                  参数 "checkType" - 指定对账类型。
     *                  注：0-"org","accountbank","currency"和
     *                  1-"checkedBillIds"共同指定一次撤销对账的参数;
     *                  2-"org","accountbank","currency","stateBillIds","journalBillIds","checkType"共同指定一次手工对账的参数.
     * @return 返回的结果列表按传入列表的顺序排列，参数有误的项不返回结果。
     */
    public List<Map<String, Object>> checkByHand(List<Map<String, Object>> checkList) {
        logger.info("-手工对账微服务- 即将执行数据勾对" + checkList.size() + "条。");

        List<Map<String, Object>> results = new ArrayList<>(checkList.size());

        for (Map<String, Object> checkMap : checkList) {
            String resultKey = getResultKey(checkMap);

            if (resultKey.contains(NULL)) {
                logger.info("-手工对账微服务- 数据勾对参数有误，组织、账户、币种不可同时为空：" + resultKey);
            } else if (EmptyUtil.isEmpty(checkMap.get(STATE_BILL_IDS)) && EmptyUtil.isEmpty(checkMap.get(JOURNAL_BILL_IDS))) {
                logger.info("-手工对账微服务- 数据勾对参数有误，银行对账单ID集合与日记账ID集合不可同时为空：" + resultKey);
            } else {
                // Only one of the two ID sets needs to be present; the absent one is passed on as
                // null.
                Set<Long> stateBillIds = (Set<Long>) checkMap.get(STATE_BILL_IDS);
                Set<Long> journalBillIds = (Set<Long>) checkMap.get(JOURNAL_BILL_IDS);

                String checkType = (String) checkMap.get("checkType");
                Boolean result = CheckByHandHelper.checkByHand(stateBillIds, journalBillIds, checkType, null, checkMap);

                // Duplicate keys from separate input items produce separate list entries, because
                // results is a list and not a map.
                results.add(Collections.singletonMap(resultKey, result));
            }
        }
        logger.info("-手工对账微服务- 数据勾对已执行结束，共返回结果" + results.size() + "条。");
        return results;
    }

    private static String getResultKey(Map<String, Object> checkMap) {
        Object org = checkMap.get("org");
        Object accountbank = checkMap.get("accountbank");
        Object currency = checkMap.get("currency");
        // Joins the three entity IDs with underscores, e.g. org 100, account 200 and currency 7
        // give "100_200_7"; a missing object becomes "null".
        return (org == null ? NULL : ((DynamicObject) org).getLong("id")) + "_" +
                (accountbank == null ? NULL : ((DynamicObject) accountbank).getLong("id")) + "_" +
                (currency == null ? NULL : ((DynamicObject) currency).getLong("id"));
    }

}
