/*
 * Recomputes the foreign-currency payment amount on payment bill entries before the upgrade SQL
 * runs. beforeExecuteSqlWithResult calls updatePayBillEntryDpAmt and turns any exception into a
 * failed UpgradeResult. The worker counts matching rows to size a page loop. It then loads bills
 * in id order, 1000 at a time, and lets PaymentPayHelper.updateEntryDpAmt set each entry's
 * e_dpamt. Those values are written back with one batch UPDATE per page, each page runs in its own
 * new transaction, and the last loaded id carries from one page to the next as the paging cursor.
 */
package kd.fi.cas.business.upgrade.paybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.payment.PaymentPayHelper;

import org.apache.commons.lang.ArrayUtils;

/**
 * @Description: 付款单分录异币种付款金额历史数据升级
 */
public class PayBillEntryDpAmtUpgrade implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PayBillEntryDpAmtUpgrade.class);

    /**
     * 需要更新的付款单状态
     */
    private static final String[] NEED_UPDATE_STATUS = new String[]{BillStatusEnum.PAY.getValue(), BillStatusEnum.RENOTE.getValue(), BillStatusEnum.REFUND.getValue(), BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue()};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName ) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("kd.fi.cas.business.upgrade.paybill.PayBillEntryDpAmtUpgrade");
        try {
            result.setLog(ResManager.loadKDString("付款单分录异币种付款金额执行历史数据升级。", "PayBillEntryDpAmtUpgrade_1", "fi-cas-business", new Object[0]));
            // Any exception from the update lands in the catch below, and pages committed before
            // it stay committed because each ran in its own transaction.
            updatePayBillEntryDpAmt();
            result.setLog(ResManager.loadKDString("付款单分录异币种付款金额历史数据升级完毕。", "PayBillEntryDpAmtUpgrade_2", "fi-cas-business", new Object[0]));
        } catch (Exception e) {
            logger.error("entrust pay update history error", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
    * @description: 更新付款单异币种付款金额
    */
    private static void updatePayBillEntryDpAmt() {
        // The count only bounds the page loop; the bill loader below filters by NEED_UPDATE_STATUS
        // and isdiffcur rather than by this raw SQL.
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_PaymentBill t inner join T_CAS_PaymentBill_e e on t.fid = e.fid where t.fbillstatus in ('D','F','I','G','H') and e.fisdiffcur = '1'";
        DataSet countDataSet = DB.queryDataSet("queryPayBillIsDiffcurCount", DBRouteConst.cas, sql);

        try (DataSet tmpDataSet = countDataSet){
            if (tmpDataSet.hasNext ()){
                Row countData = countDataSet.next ();
                Long count = countData.getLong ("cnt");
                // A null or zero count ends the upgrade before any transaction is opened.
                if (count == null || count.equals(0L)) {
                    return ;
                }

                int pageSize = 1000;
                // Ceiling division: 2500 rows give 2 full pages plus a remainder of 500, so
                // totalPage becomes 3.
                int totalPage = (int)(count/pageSize);
                if ((count%pageSize)>0){
                    totalPage++;
                }

                long lastId = 0L;
                for (int i=0; i< totalPage; i++){
                    // requiresNew gives each page an independent transaction, so one page's commit
                    // or rollback does not depend on the others.
                    try (TXHandle txHandle = TX.requiresNew()){
                        try {
                            // Keyset paging: id > lastId, ascending order and a limit of pageSize
                            // return the next page without offsets, so bills handled earlier are
                            // not loaded again.
                            QFilter filter = new QFilter("billstatus", "in", NEED_UPDATE_STATUS).and("isdiffcur", "=","1").and("id", ">", lastId);
                            // Only these properties are loaded, so the precision, agreed rate and
                            // quotation fields are the data the helper has when it sets e_dpamt.
                            DynamicObject[] needUpdatePayBills = BusinessDataServiceHelper.load("cas_paybill", "id,isdiffcur,dpcurrency.amtprecision,agreedrate,agreedquotation,dpamt,entry.id,entry.e_actamt,entry.e_dpamt", filter.toArray(), "id asc", pageSize);
                            if (!ArrayUtils.isEmpty(needUpdatePayBills)) {
                                // The highest id of this page becomes the cursor for the next one,
                                // which relies on the id asc ordering.
                                lastId = needUpdatePayBills[needUpdatePayBills.length-1].getLong ("id");
                                // The capacity is only a sizing guess; a bill can contribute
                                // several entries, so the list may grow past it.
                                List<Object[]> paramList = new ArrayList<> ((int)(needUpdatePayBills.length*1.5));

                                for (DynamicObject needUpdatePayBill : needUpdatePayBills) {
                                    // The values persisted below are read from each entry's
                                    // e_dpamt after this call, so whatever it sets on the loaded
                                    // object is what reaches the table.
                                    PaymentPayHelper.updateEntryDpAmt(needUpdatePayBill);
                                    DynamicObjectCollection entryList = needUpdatePayBill.getDynamicObjectCollection("entry");
                                    if (!CollectionUtils.isEmpty(entryList)){
                                        for (DynamicObject entry: entryList){
                                            // 缓存SQL参数
                                            paramList.add (new Object[]{entry.getBigDecimal ("e_dpamt"), entry.getLong ("id")});
                                        }
                                    }
                                }

                                if (!paramList.isEmpty()){
                                    String updateSql = "update T_CAS_PaymentBillEntry set fedpamt = ? where FEntryID = ?";
                                    // Each parameter pair fills the two placeholders in order: the
                                    // new amount first, the entry id second.
                                    DB.executeBatch(DBRouteConst.cas, updateSql, paramList);
                                    // Commit happens only when there were entries to write; a page
                                    // of bills with no entries leaves the handle uncommitted.
                                    txHandle.commit();
                                }
                            } else {
                                // 没有更多待更新的数据
                                break;
                            }
                        }catch (Exception ex){
                            // The exception is rethrown after marking rollback, so the upgrade
                            // result reports the failure.
                            txHandle.markRollback();
                            // Rethrowing also ends the page loop, so later pages are never loaded.
                            throw ex;
                        }
                    }
                }
            }
        }
    }

}
