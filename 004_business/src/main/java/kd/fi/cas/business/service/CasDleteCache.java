/*
 * Upgrade hook that, before an upgrade SQL file runs, evicts the two payment bill type entries
 * from the t_bas_billtype entity cache and reports the outcome in an UpgradeResult.
 */
package kd.fi.cas.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.consts.BillTypeConstants;

public class CasDleteCache implements IUpgradeService{
    private static final Log logger = LogFactory.getLog(CasDleteCache.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before the try, so it stays on the result whether the
        // eviction succeeds or fails.
        result.setEl("warning");

        try{
            result.setLog("kd.fi.cas.business.service.CasDleteCache");
            DataEntityCacheManager dataEntityCacheManager = new DataEntityCacheManager("t_bas_billtype");
            dataEntityCacheManager.removeByPrimaryKey(new Object[]{BillTypeConstants.PAYBILL_OTR,BillTypeConstants.PAYBILL_PUR});
        }catch (Exception e){
            // A failure is reported through the result with success set to false rather than
            // thrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);

        }


        return result;

    }

}
