/*
 * Reads internal receipt-and-payment application parameters for an org, using the fixed
 * application id and view type declared here. isBizBillCommitBe turns the integer parameter bei001
 * into a flag. getParameterBoolean reads any key from the cached parameters as a boolean.
 */
package kd.fi.cas.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 内部收付系统参数公共方法类
 */
public class BeiParameterHelper extends SystemParamServiceHelper {

    /**
     * 内部收付内部代码
     */
    public static final String BEI_ID = "/LSWHQ7US+Q6";

    /**
     * 参数存储的粒度类型
     */
    public static final String viewType = "08";


    /**
     * 判断内部收付的业务单据的反写是否调用系统服务  true 使用 false未使用
     */
    public static boolean isBizBillCommitBe(long orgId) {
        // 0 gives true and any other parsed value gives false. Because lookup or parse failures
        // yield 0, they also give true.
        return getBizBillCommitBeParam(orgId) == 0 ? true : false;
    }

    /**
     * 获取内部收付的业务单据的反写是否调用系统服务  0为使用 1为未使用
     */
    public static int getBizBillCommitBeParam(long orgId) {
        int param = 0;
        try {

            // A null or empty value returns 0. A non-numeric value throws inside the try, and
            // param stays 0. Example: "1" parses to 1, so isBizBillCommitBe returns false.
            Object bei001Value = getAppParameter(BEI_ID, viewType, orgId, "bei001");
            if (bei001Value == null || bei001Value.toString().length() == 0)
                return 0;

            String value = bei001Value.toString();
            param = Integer.parseInt(value);

        } catch (Exception e) {
            // 取参数失败时按0处理
        }

        return param;
    }

    public static boolean getParameterBoolean(long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(BEI_ID);
        param.setOrgId(orgId);
        param.setViewType(viewType);
        // A Boolean is returned as it is. Any other object is true only if it equals the String
        // "true" exactly, so "TRUE" or a missing key gives false.
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        if (value == null) {
            return false;
        }
        if ((value instanceof Boolean)) {
            return ((Boolean) value).booleanValue();
        }
        return "true".equals(value);
    }


}
