package kd.fi.cas.formplugin.journalprintall;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens the print progress form that prints one report page with a print template. Closing it
 * calls back the plug-in with action id "printFormClose".
 */
public class ShowBosPrintingProgress {

	public static final String PRINT_PROGRESS_FORM = "bos_printprogress";

	/**
	 * Shows the print progress form for rowCount rows of the report page and returns the page id
	 * of that form.
	 */
	public static String showProgressFormV2(int rowCount, String formId, String reportPageId, Object templateId,
			String printSetting, IFormView reportView, JSONObject extParam, AbstractFormPlugin plugin) {
		// A new page id is made on every call, so each progress form is its own page and the
		// caller can find it by the returned id.
		String printPageId = Uuid16.create().toString();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(PRINT_PROGRESS_FORM);
		parameter.setPageId(printPageId);
		// Modal. The close callback with action id "printFormClose" fires when this form closes.
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("rowCount", rowCount);
		parameter.setCustomParam("formId", formId);
		// This is the report page id, which differs from printPageId, the progress form's own
		// page.
		parameter.setCustomParam("pageId", reportPageId);
		parameter.setCustomParam("templateId", templateId);
		parameter.setCustomParam("printSetting", printSetting);
		// Sent as a JSON string. A null extParam throws here.
		parameter.setCustomParam("extParam", extParam.toJSONString());
		parameter.setCloseCallBack(new CloseCallBack(plugin, "printFormClose"));
		reportView.showForm(parameter);
		return printPageId;
	}
}
