/*
 * Derives cs1191 from cs103 and cs11911 from cs127 in stored system-parameter JSON, before the
 * upgrade's SQL runs. Every bos_svc_sysparameter row whose fdata contains cas_parameter is parsed.
 * Each derived key is rebuilt only when its source flag is present, and every row's fdata is
 * rewritten with the re-serialised JSON whether or not a key changed. The rows are then saved
 * together and two parameter cache entries are evicted. Any exception, including one from a single
 * row, stops the run and marks the result failed.
 */
package kd.fi.cas.business.upgrade.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 为业务参数新增字段提供历史数据升级处理
 */
public class SysParamUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(SysParamUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始执行系统参数历史数据升级。",
                    "SysParamUpgradeService_0", "fi-cas-business"));
            // The LIKE match finds cas_parameter anywhere in fdata.
            QFilter qFilter = new QFilter("fdata", "like", "%cas_parameter%");
            DynamicObject[] casSysParams = BusinessDataServiceHelper.load("bos_svc_sysparameter", "fid,fparamid,fdata", qFilter.toArray());
            result.setLog(ResManager.loadKDString("系统参数历史数据有%s条。",
                    "SysParamUpgradeService_1", "fi-cas-business", casSysParams.length));
            if (EmptyUtil.isNoEmpty(casSysParams)) {
                for (DynamicObject sysParam : casSysParams) {
                    String param = sysParam.getString("fdata");
                    JSONObject jsonObj = JSON.parseObject(param);
                    // The value starts with a leading comma, and both branches below add the
                    // closing one, so it always ends wrapped in commas.
                    StringBuilder cs1191 = new StringBuilder(",");
                    Boolean cs103 = jsonObj.getBoolean("cs103");
                    // A missing cs103 leaves any stored cs1191 exactly as it was.
                    if(cs103 == null){
                        //若为空，不做数据兼容处理
                    }else {
                        // A false cs103 gives ,B, and a true cs103 gives ,, which is an empty list
                        // between the commas.
                        if (!cs103) {
                            //若不选择：B
                            cs1191 = cs1191.append("B").append(",");
                        } else {
                            //若选择：空
                            cs1191 = cs1191.append(",");
                        }
                        // Any existing cs1191 is replaced, so after this run it always follows
                        // cs103 whenever cs103 is set.
                        jsonObj.remove("cs1191");
                        jsonObj.put("cs1191", cs1191);
                    }

                    // The same rule applies to cs127 and cs11911: cs127 false gives ,B, and cs127
                    // true gives ,, while a missing cs127 leaves cs11911 untouched.
                    StringBuilder cs11911 = new StringBuilder(",");
                    Boolean cs127 = jsonObj.getBoolean("cs127");
                    if(cs127 == null){
                        //若为空，不做数据兼容处理
                    }else{
                        if (!cs127) {
                            //若不选择：B
                            cs11911 = cs11911.append("B").append(",");
                        } else {
                            //若选择：空
                            cs11911 = cs11911.append(",");
                        }
                        jsonObj.remove("cs11911");
                        jsonObj.put("cs11911", cs11911);
                    }
                    // This runs for every row, so fdata is re-serialised even when neither flag
                    // was present.
                    String jsonData = jsonObj.toJSONString();
                    sysParam.set("fdata", jsonData);
                }
                // All loaded rows are saved in one call, and only then are the fixed-key single
                // and batch cache entries removed.
                SaveServiceHelper.update(casSysParams);
                ParameterCache.removeParameter("83bfebc8000002ac", "d2a0cf497944d860");
                ParameterCache.removeBatchParameter("83bfebc8000002ac", "d2a0cf497944d860");
            }
            result.setLog(ResManager.loadKDString("系统参数历史数据升级完毕。",
                    "SysParamUpgradeService_2", "fi-cas-business"));
        } catch (Exception e) {
            // The failure message is stored in the result and logged at info level only.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

}
