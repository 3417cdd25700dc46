/*
 * Before the SQL script runs, this upgrade step fills in the actual received amount of exchange
 * bills where that amount is zero or null, copying in the buy amount. It first counts the matching
 * rows with direct SQL and uses that count to work out how many passes of 3000 to run. Each pass,
 * in its own new transaction, reloads up to 3000 still-matching bills in id order, sets the amount
 * and saves them. Any exception ends the work and is reported through the returned result with
 * success set to false.
 */
package kd.fi.cas.business.upgrade.exchange;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.DBRouteConst;

public class ExchangeBillAmtUpgradeService implements IUpgradeService {

    @Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
	    UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("kd.fi.cas.business.upgrade.exchange.ExchangeBillAmtUpgradeService begin");
            updateExchangeBillAmt();
            result.setLog("kd.fi.cas.business.upgrade.exchange.ExchangeBillAmtUpgradeService finish");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
    
    /**
     *<p>把结汇单中实际收款金额为0或为空的记录，将其实际收款金额更新为原币买入金额</p><br>
     *1、统计实际收款金额为0或为空的数据条数<br>
     *2、按统计结果分批更新，每批<span style="color: #b7080b;">3000条</span><br>
     */
    private void updateExchangeBillAmt() {
        
        // The SQL uses the physical column names (factualrecamount), whereas the entity load below
        // uses the field name actualrecamount.
        final String sql = "select count(1) as count from t_cas_exchangebill where factualrecamount = 0 or factualrecamount is null;";
        DataSet countDataSet = DB.queryDataSet("ExchangeBillAmtUpgradeService_updateExchangeBillAmt", DBRouteConst.cas, sql);
        try {
            if (countDataSet.hasNext()) {
                Row countData = countDataSet.next();
                Long count = countData.getLong("count");
                if(count != null && !count.equals(0l)) {
                    //每页处理3000条
                    final int pageSize = 3000;
                    // Ceiling division: for example, a count of 7001 gives 7001 / 3000 = 2 with
                    // remainder 1001, so 3 passes.
                    int totalPage = (int) (count / pageSize);
                    if (count % pageSize > 0) {
                        totalPage ++;
                    }
                    for (int i = 0; i < totalPage; i++) {
                        // Each pass commits separately, so pages already saved stay saved if a
                        // later pass throws.
                        try (TXHandle tx = TX.requiresNew()){
                        	try {
                        	    QFilter qFilter = QFilter.isNull("actualrecamount");
                        	    qFilter.or("actualrecamount", "=", 0);
                        		// There is no offset, only a filter and the pageSize limit. Bills
                        		// saved with a non-zero buy amount no longer match, so the next
                        		// pass reaches further rows.
                        		DynamicObject[] exchangeBills = BusinessDataServiceHelper.load("cas_exchangebill", "actualrecamount,buyamount,id", qFilter.toArray(), "id asc", pageSize);
			                    if(exchangeBills == null || exchangeBills.length == 0){
	                                // The loop ends early once nothing matches any more, even if
	                                // fewer passes have run than were counted.
	                                return;
	                            }
	                            for (DynamicObject exchangeBill : exchangeBills) {
	                                BigDecimal buyAmount = exchangeBill.getBigDecimal("buyamount");
	                                exchangeBill.set("actualrecamount", buyAmount);
	                            }
	                            SaveServiceHelper.save(exchangeBills);
                        	}catch (Exception e) {
                        		// The exception is rethrown after marking rollback, so the loop
                        		// stops and the caller reports the failure.
                        		tx.markRollback();
                        		throw e;
                        	}
                        }
                    } 
                }
            }
        } finally {
            // The count dataset is closed whether the update succeeds or throws.
            countDataSet.close();
        }
    }
}
