/*
 * Checks whether initialization is enabled for an organization. If it is not, the given view items
 * are disabled, an error naming the organization is shown and false is returned.
 */
package kd.fi.cas.formplugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.sdk.annotation.SdkDeprecated;

public class InitCheckPluginHelper {
	/**
	 * 单据列表/容器 匹配初始化关联特定插件
	 * 
	 * @param view                单据列表/容器
	 * @param org 			        选中组织
	 * @param disEnableItems      未匹配初始化禁用元素标识
	 * @return 组织为空或已完成初始化时为true
	 */
	@SdkDeprecated
	public static  boolean checkInitForPlugin(final IFormView view, final DynamicObject org, String... disEnableItems) {
		// No selected organization counts as passing, so nothing is disabled.
		if (org == null) {
			return true;
		}		
		long orgId = org.getLong("id");
		boolean isInit = SystemStatusCtrolHelper.isInitEnable(orgId);
		if (!isInit) {
			view.setEnable(false, disEnableItems);
			view.showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
			return false;
		}
		return true;
	}
}
