/*
 * Produces a bill number from the code rule found for an entity, data object and org, and falls
 * back to the caller's default when no rule is found.
 */
package kd.fi.cas.helper;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CodeRuleHelper {
	
	/**
	 * 通过编码规则生成编码，无编码规则时返回默认值
	 * @param entityId
	 * @param dataInfo
	 * @param orgID
	 * @param defaultVal
	 * @return
	 */
	@SdkDeprecated
	public static String generateNumber(String entityId, DynamicObject dataInfo, String orgID, String defaultVal) {
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityId, dataInfo, orgID);
		if (codeRuleInfo != null) {
			// The number is read back from codeRuleInfo after getNumber runs, not taken from this
			// call's return value.
			CodeRuleServiceHelper.getNumber(codeRuleInfo, dataInfo);
			return codeRuleInfo.getNumber();
		}
		return defaultVal;
	}
}
