/*
 * Decides whether the direct-connect prompt is shown for a source bill type, using the
 * organization's cs1046 system parameter values.
 */
package kd.fi.cas.formplugin.helper;

import java.util.Set;

import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.SystemParameterHelper;

public class PluginHelper {

    private PluginHelper() {
    }

    /**
     * 是否显示直连提示框
     *
     * @return boolean
     */
    public static boolean showConfirm(String sourceBillType, Long orgId) {
        // Only bei_intelpay and cas_claimcenterbill consult cs1046; any other type, including
        // null, returns true. For those two types, selecting any of DIFF, FEE or FOREIGN gives
        // true, and selecting none gives false.
        if ("bei_intelpay".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
            Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
            if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
                return true;
            }
            if (cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
                return true;
            }
            if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }


}
