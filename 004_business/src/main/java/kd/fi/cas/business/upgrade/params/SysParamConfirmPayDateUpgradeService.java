/*
 * Back-fills the cs1050 setting in stored system-parameter JSON from the existing cs1046 setting,
 * before the upgrade's SQL runs. It loads every bos_svc_sysparameter row whose fdata contains
 * cas_parameter and parses each non-empty fdata as a JSON object. Where the comma-separated cs1046
 * list has an element exactly equal to 4, it writes cs1050 and stores the re-serialised JSON on
 * the row. All loaded rows are then saved in one update and two parameter cache entries are
 * evicted. Everything sits in one try block, so any failure marks the result unsuccessful.
 */
package kd.fi.cas.business.upgrade.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import kd.fi.cas.util.StringUtils;

/**
 * @Description 代发单参数“允许确认付款环节更新/补充信息”历史数据升级
 */
public class SysParamConfirmPayDateUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SysParamConfirmPayDateUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始执行系统参数:代发单参数 【允许确认付款环节更新/补充信息】数据升级。",
                    "SysParamConfirmPayDateUpgradeService_0", "fi-cas-business"));
            // The wildcards on both sides match cas_parameter anywhere in the text, not only as a
            // key.
            QFilter qFilter = new QFilter("fdata", "like", "%cas_parameter%");
            DynamicObject[] casSysParams = BusinessDataServiceHelper.load("bos_svc_sysparameter", "fid,fparamid,fdata", qFilter.toArray());
            result.setLog(ResManager.loadKDString("系统参数历史数据有【%s】条。",
                    "SysParamConfirmPayDateUpgradeService_1", "fi-cas-business", casSysParams.length));
            if (EmptyUtil.isNoEmpty(casSysParams)) {
                for (DynamicObject sysParam : casSysParams) {
                    String param = sysParam.getString("fdata");
                    // Rows with empty fdata are skipped without parsing, but they are still
                    // included in the save below.
                    if(!StringUtils.isEmpty(param)){
                        JSONObject jsonObj = JSON.parseObject(param);
                        String cs1046 = jsonObj.getString("cs1046");
                        if(!StringUtils.isEmpty(cs1046)){
                            // Splitting gives whole tokens, so 4 matches in 1,4 but not in 14, nor
                            // in "1, 4", where the token keeps its leading space.
                            String[] cs1046Array=cs1046.split(",");
                            List<String> cs1046List = new ArrayList<> (Arrays.asList(cs1046Array));
                            if(cs1046List.contains("4")){
                                // The value is wrapped in commas. For example, cs1046 of 2,4 gives
                                // cs1050 of ,1,. An existing cs1050 is overwritten, while rows
                                // without a 4 keep theirs.
                                StringBuilder cs1050 = new StringBuilder(",");
                                cs1050 = cs1050.append("1").append(",");
                                jsonObj.put("cs1050",cs1050);
                                String jsonData = jsonObj.toJSONString();
                                sysParam.set("fdata", jsonData);
                            }
                        }
                    }
                }
                // Every loaded row is saved, including those whose fdata was left unchanged.
                SaveServiceHelper.update(casSysParams);
                // The single and batch cache entries for the fixed key pair are both removed, and
                // only after the save.
                ParameterCache.removeParameter("83bfebc8000002ac", "d2a0cf497944d860");
                ParameterCache.removeBatchParameter("83bfebc8000002ac", "d2a0cf497944d860");
            }
            result.setLog(ResManager.loadKDString("系统参数:代发单参数 【允许确认付款环节更新/补充信息】数据升级完毕。",
                    "SysParamConfirmPayDateUpgradeService_2", "fi-cas-business"));
        } catch (Exception e) {
            // Exceptions are caught and logged only at info level, and their message is also
            // recorded as the result's error info.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());

        }
        return result;
    }

}
