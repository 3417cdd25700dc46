/*
 * Fills bankcheckflag and bankcheckflag_tag from bankcheckflag_old on five cash bill tables, one
 * page at a time. bankCheckFlagDataUp wraps the work and turns any exception that escapes into an
 * error RpcResult serialized to JSON. For each table a row count sets the number of pages. Each
 * page is loaded ordered by id, copied in memory and saved in its own new transaction. A failed
 * page is rolled back and logged, and the loop moves on. The checked-result table keeps these
 * fields on its entry rows; the other tables keep them on the header.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.util.EmptyUtil;

public class HisBankCheckFlagUpService {

    private final static Log logger = LogFactory.getLog(HisBankCheckFlagUpService.class);
    /**
     * Tables are processed in this order, and each name serves both as the SQL table in the count
     * query and as the entity name when loading.
     */
    private final static String[] bankCheckBill = new String[]{"cas_agentpaybill", "cas_paybill", "cas_checkedresult", "cas_recbill", "cas_bankjournal"};

    public String bankCheckFlagDataUp() {
        RpcResult recResult = new RpcResult();
        try {
            bankCheckFlagUp();
        } catch (Exception e) {
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
        }
        // Errors caught inside a page never reach this point, so the JSON reports failure only for
        // exceptions raised outside the per-page handling, such as a failing count query.
        return JSON.toJSONString(recResult);
    }

    private void bankCheckFlagUp() {
        for (String bill : bankCheckBill) {
            String sql = "SELECT COUNT(1) as cnt FROM " + bill;
            // cas_checkedresult carries the flag fields on its "entry" collection, so it needs
            // entry-level field paths and an inner loop; every other table is handled at header
            // level in the else branch.
            if ("cas_checkedresult".equals(bill)) {
                try (DataSet countDataSet = DB.queryDataSet(
                        bill + "#bankCheckFlagUp", DBRouteConst.cas, sql)) {
                    if (countDataSet.hasNext()) {
                        Row countData = countDataSet.next();
                        Long count = countData.getLong("cnt");
                        if (!EmptyUtil.isEmpty(count)) {
                            int pageSize = 3000;
                            // Rounds the count up to whole pages: 7000 rows at 3000 per page gives
                            // 7000/3000 = 2 with remainder 1000, so 3 pages; 6000 rows gives
                            // exactly 2.
                            int pageCount = (int) (count / pageSize);
                            pageCount = count % pageSize == 0 ? pageCount : pageCount + 1;
                            for (int i = 0; i < pageCount; i++) {
                                // Each page commits or rolls back on its own, so a failing page
                                // does not undo pages already saved.
                                try (TXHandle tx = TX.requiresNew()) {
                                    try {
                                        // i and pageSize are passed as the paging arguments, and
                                        // ordering by id keeps successive pages consistent.
                                        DynamicObject[] tempBills = BusinessDataServiceHelper.load(bill,
                                                "id,entry.bankcheckflag_old,entry.bankcheckflag,entry.bankcheckflag_tag",
                                                null, "id asc", i, pageSize);
                                        for (DynamicObject tempBill : tempBills) {
                                            DynamicObjectCollection entry = tempBill.getDynamicObjectCollection("entry");
                                            for (DynamicObject object : entry) {
                                                String bankcheckflagold = (String) object.get("bankcheckflag_old");
                                                // Rows whose old flag is null are left as they are
                                                // but are still saved with the rest of the page.
                                                if (bankcheckflagold != null) {
                                                    bankcheckflagold = bankcheckflagold.trim();
                                                    // The new flag is the old value trimmed and cut to
                                                    // at most 255 characters, e.g. a 300-character value
                                                    // keeps its first 255; the tag gets the untrimmed
                                                    // old value.
                                                    bankcheckflagold = bankcheckflagold.substring(0, Math.min(bankcheckflagold.length(), 255));
                                                    object.set("bankcheckflag", bankcheckflagold);
                                                    object.set("bankcheckflag_tag", object.get("bankcheckflag_old"));
                                                }
                                            }

                                        }
                                        SaveServiceHelper.save(tempBills);
                                    } catch (Exception e) {
                                        // The exception is logged and swallowed, so the loop
                                        // continues with the next page and bankCheckFlagDataUp
                                        // reports nothing for it.
                                        tx.markRollback();
                                        logger.error(bill + " bankCheckFlagUp error....", e);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                try (DataSet countDataSet = DB.queryDataSet(
                        bill + "#bankCheckFlagUp", DBRouteConst.cas, sql)) {
                    if (countDataSet.hasNext()) {
                        Row countData = countDataSet.next();
                        Long count = countData.getLong("cnt");
                        if (!EmptyUtil.isEmpty(count)) {
                            int pageSize = 3000;
                            int pageCount = (int) (count / pageSize);
                            pageCount = count % pageSize == 0 ? pageCount : pageCount + 1;
                            for (int i = 0; i < pageCount; i++) {
                                try (TXHandle tx = TX.requiresNew()) {
                                    try {
                                        DynamicObject[] tempBills = BusinessDataServiceHelper.load(bill,
                                                "id,bankcheckflag_old,bankcheckflag,bankcheckflag_tag",
                                                null, "id asc", i, pageSize);
                                        for (DynamicObject tempBill : tempBills) {
                                            // Header-level version of the entry copy above: the
                                            // trimmed value, capped at 255 characters, goes into
                                            // bankcheckflag, and the untrimmed value into
                                            // bankcheckflag_tag.
                                            String bankcheckflagold = (String) tempBill.get("bankcheckflag_old");
                                            if (bankcheckflagold != null) {
                                                bankcheckflagold = bankcheckflagold.trim();
                                                bankcheckflagold = bankcheckflagold.substring(0, Math.min(bankcheckflagold.length(), 255));
                                                tempBill.set("bankcheckflag", bankcheckflagold);
                                                tempBill.set("bankcheckflag_tag", tempBill.get("bankcheckflag_old"));
                                            }
                                        }
                                        SaveServiceHelper.save(tempBills);
                                    } catch (Exception e) {
                                        tx.markRollback();
                                        logger.error(bill + " bankCheckFlagUp error....", e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
