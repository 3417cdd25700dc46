/*
 * Reads system parameters of one fixed application for a single org or for a batch of orgs. Both
 * methods use view type "08" and account book 0, read from the parameter cache, and turn a missing
 * value into an empty string.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * fcs接口功能实现所需的系统参数设置
 */
public class SystemParameterFcsHelper {
    private static final String FCS_APP_ID = "2A5UV3ETD6GR";
    private static final String VIEW_TYPE = "08";

    /**
     * 查询系统参数（字符串）
     */
    public static String getParameterString(long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(FCS_APP_ID, VIEW_TYPE, orgId, 0L), key);
        if (null == value)
            return "";
        else return String.valueOf(value);
    }

    public static Map<String, String> getBatchParameterString(List<Long> orgIds, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(FCS_APP_ID);
        appParam.setViewType(VIEW_TYPE);
        appParam.setActBookId(0L);
        Map<String, Map<String, Object>> paramMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        // Keys are the org id strings returned by the batch load; if the key has no value for an
        // org, that org maps to "".
        return paramMap.entrySet().stream().collect(Collectors.toMap(
                k -> k.getKey(),
                //值为空时，返回“”
                v -> Objects.toString(v.getValue().get(key), "")
        ));
    }

}
