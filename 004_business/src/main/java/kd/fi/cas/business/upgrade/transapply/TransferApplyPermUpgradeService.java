/*
 * Upgrades authorization for the transfer apply form cas_transferapply once the upgrade SQL has
 * run. afterExecuteSqlWithResult builds five mapping rows and passes them in a single call to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. It then turns the returned PermResult into
 * the UpgradeResult. Each row comes from one of two buildAuthObj overloads, which differ only in
 * whether the old item id is fixed or supplied.
 */
package kd.fi.cas.business.upgrade.transapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Title TransferApplyPermUpgradeService
 * @Description 资金转账申请表权限项升级
 */
public class TransferApplyPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TransferApplyPermUpgradeService.class);
    private static final String PERM_QXCAS071 = "4QXLRFN3UAIC";
    private static final String PERM_TRACKDOWN = "0K6+MBJ9Z/Y2";

    /**
     * The first three rows share the fixed old item of the two-argument overload and map it to
     * three different new items; the last two map two different old items onto the same new item
     * 477691d3b9c3f9d8.
     */
    private List<Object[]> getAppIdEntNumMapObjList(){
        List<Object[]> appIdEntNumMapObjList = new ArrayList<>(5);
        // 由查看权限升级
        appIdEntNumMapObjList.add(buildAuthObj("cas_transferapply", "4730fc9f000004ae"));
        appIdEntNumMapObjList.add(buildAuthObj("cas_transferapply", PERM_QXCAS071));
        appIdEntNumMapObjList.add(buildAuthObj("cas_transferapply", PERM_TRACKDOWN));
        // 由指定旧权限项升级
        appIdEntNumMapObjList.add(buildAuthObj("cas_transferapply", "47156aff000000ac", "47a9352e442084b9"));
        appIdEntNumMapObjList.add(buildAuthObj("cas_transferapply", "4715a0df000000ac", "47a9352e442084b9"));
        return appIdEntNumMapObjList;
    }

    private Object[] buildAuthObj(String entityNum, String newPointId){
        // Row positions are old entity, old item id, new entity, new item id, then an empty Long
        // array; the entity appears twice because old and new items are on the same form.
        return  new Object[]{entityNum, "47150e89000000ac", entityNum, newPointId, new Long[0]};
    }

    private Object[] buildAuthObj(String entityNum, String oldPointId, String newPointId){
        return  new Object[]{entityNum, oldPointId, entityNum, newPointId, new Long[0]};
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {

            result.setLog("start upgrade auth");
            StringBuilder processInfo = new StringBuilder();
            // processInfo is read only when the upgrade fails, where its text becomes the error
            // info.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(getAppIdEntNumMapObjList(), processInfo);

            if (upgradeResult.isOk()){
                result.setSuccess(true);
            }else {
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog("end upgrade auth");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String info = "upgrade auth error";
            logger.error(info, e);
            // After logging, the exception is rethrown with the text from the inherited
            // printMyStatckTrace, so on this path the caller gets a KDBizException instead of the
            // result.
            throw new KDBizException(info + printMyStatckTrace(e));
        }

        return result;
    }

}
