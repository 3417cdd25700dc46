/*
 * Before the upgrade SQL runs, extends permissions on three entities to one target app number,
 * taking them from two other app numbers. beforeExecuteSqlWithResult builds one row for each
 * entity and source app, passes the rows to
 * PermissionServiceHelper.appendPermByAppEntNumMapUpgrade, and logs the returned PermResult.
 * Failures are caught and reported in the UpgradeResult rather than thrown.
 */
package kd.fi.cas.business.upgrade.crosstype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * @Description 交易类型 跨应用权限升级服务
 **/
public class CrossTypeAppPermUpgradeService implements IUpgradeService{

    private static final Log logger = LogFactory.getLog(CrossTypeAppPermUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("CrossTypeAppPermUpgradeService permission upgrade start");
            //主应用：资金
            String toAppNum = "/LSWHQ7US+Q6";
            List<String> entityList = Arrays.asList("bei_crosstrantype", "bei_proxybank", "bei_transtype");
            List<Object[]> appEntityNumUpgradeList = new ArrayList<>(entityList.size());
            // Three entities times two source apps gives six rows. Each row is ordered as target
            // app number, entity number, source app number, and the list grows past its initial
            // capacity of three as rows are added.
            for(String fromId: entityList){
                //结算中心
                appEntityNumUpgradeList.add(new Object[]{toAppNum, fromId, "d2bb1733000000ac"});
                //资金智能体
                appEntityNumUpgradeList.add(new Object[]{toAppNum, fromId, "/SIQN87JDP2A"});
            }
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult permResult = PermissionServiceHelper.appendPermByAppEntNumMapUpgrade(appEntityNumUpgradeList, pProcessInfo);
            // reflectionToString prints each field of the PermResult with a short class-name
            // prefix, so the log shows the whole outcome of the call.
            logger.info("PermissionServiceHelper.appendPermByAppEntNumMapUpgrade exec result {}", ToStringBuilder.reflectionToString(permResult, ToStringStyle.SHORT_PREFIX_STYLE));
            result.setLog("CrossTypeAppPermUpgradeService permission upgrade end");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            logger.error("CrossTypeAppPermUpgradeService permission upgrade error", e);
        }
        return result;
    }
}
