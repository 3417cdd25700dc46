/*
 * Refreshes cas_bankstatement records whose bankvouvherno matches a key of the given detail map,
 * on a one-off pool thread, so the caller returns at once. BankStatementUpgradeHelper changes the
 * loaded records and they are saved in a new transaction. Any error is logged and rolled back
 * rather than thrown.
 */
package kd.fi.cas.business.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.helper.BankStatementUpgradeHelper;

public class BankStatementUpdateService {

    private static final Log logger = LogFactory.getLog(BankStatementUpdateService.class);

    /**
     * Properties loaded for each matching statement before the helper applies the detail values.
     */
    private static final String selectFields = String.join(",", "balanceamt", "debitamount", "creditamount",
            "oppunit", "oppaccountnumber", "oppbank", "description", "bizdate", "modifytime", "modifier", "ischeck", "bankvouvherno");

    /**
     * 根据detailMap异步更新对应流水生成的对账单。
     *
     * @param detailMap
     */
    public void updateBankStatement(Map<String, Map<String, Object>> detailMap) {
        // An empty map schedules nothing.
        if (!detailMap.isEmpty()) {
            ThreadPools.executeOnce("update#cas_bankstatement", () -> {
                try (TXHandle txHandle = TX.requiresNew("update#cas_bankstatement")) {
                    try {
                        Set<String> detailIds = detailMap.keySet();
                        QFilter qFilter = new QFilter("bankvouvherno", "in", detailIds);
                        DynamicObject[] bankStatements = BusinessDataServiceHelper.load("cas_bankstatement", selectFields, qFilter.toArray());
                        // No matching statement means nothing is saved.
                        if (bankStatements.length == 0) {
                            return;
                        }

                        BankStatementUpgradeHelper.updateBankStatement(bankStatements, detailMap);

                        SaveServiceHelper.update(bankStatements);
                    } catch (Exception e) {
                        logger.error("update#cas_bankstatement error", e);
                        // The error stays on the pool thread and never reaches the caller.
                        txHandle.markRollback();
                    }
                }
            });
        }
    }
}
