/*
 * Wraps a list show parameter that a parent form prepares before opening a list or F7 picker, so
 * that filters, plugins, the merge-row option and the open style can be set in one place. Both
 * constructors end in the same setup, which gives a missing form id the default "bos_list". The
 * form config is loaded lazily from the metadata cache by that form id and stored back on the
 * parameter. As a result, clearPlugins, registerScript and setMergeRow all work on the same config
 * object.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 这个类用来封装父界面对listShowParameter的操作
 *
 */
public class LspWapper {
	private ListShowParameter lsp;

	public LspWapper(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The cast assumes the event's show parameter is a ListShowParameter; any other type
		// throws ClassCastException here.
		this((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
	}

	public LspWapper(ListShowParameter formShowParameter) {
		lsp = formShowParameter;
		// A form id must be set before getOrCreateFormConfig runs, because the config is looked up
		// by this id.
		if (lsp.getFormId() == null) {
			lsp.setFormId("bos_list");
		}
	}

	@SdkDeprecated
	public void setFilters(QFilter... filters) {
		// Unlike coverFilters, this also turns off org isolation before the filters are replaced.
		lsp.setIsolationOrg(false);
		coverFilters(filters);
	}

	public void coverFilters(QFilter... filters) {
		coverFilters(Arrays.asList(filters));
	}

	public void coverFilters(List<QFilter> filters) {
		// Replaces the whole filter list rather than adding to it, so earlier filters on the
		// parameter are lost.
		lsp.getListFilterParameter().setQFilters(filters);
	}

	public void clearPlugins() {
		List<Plugin> plugins = getOrCreateFormConfig().getPlugins();
		// Clears the plugin list of the config held on the parameter, which also removes scripts
		// added earlier through registerScript.
		plugins.clear();
	}

	public void registerScript(String script) {
		List<Plugin> plugins = getOrCreateFormConfig().getPlugins();
		Plugin p = new Plugin();
		p.setClassName(script);
		p.setType(1);
		plugins.add(p);
	}

	public void registerPlugin(Class<? extends AbstractListPlugin> plugin) {
		lsp.addCustPlugin(plugin.getName());
	}

	public void registerPlugin(String classFullName) {
		lsp.addCustPlugin(classFullName);
	}

	private FormConfig getOrCreateFormConfig() {
		// The config is fetched only once; after that, later callers get the stored instance.
		FormConfig formConfig = lsp.getFormConfig();
		if (formConfig == null) {
			formConfig = FormMetadataCache.getFormConfig(lsp.getFormId());
			lsp.setFormConfig(formConfig);
		}
		return formConfig;
	}

	private String getEntityKey() {
		return lsp.getBillFormId();
	}

	public void setMergeRow(boolean mergeRow) {
		// Reads the current user's saved list options for the bill entity, with the config's list
		// option as the base. Long.parseLong throws if the context user id is not numeric.
		Map<String, Object> listUserOptions = ParameterHelper.getListOptions(
				Long.parseLong(RequestContext.get().getUserId()), getEntityKey(),
				getOrCreateFormConfig().getListUserOption(), null);
		ListUserOption listUserOption = new ListUserOption(listUserOptions);
		listUserOption.setMergeRow(mergeRow);
		lsp.setListUserOption(listUserOption);
	}

	public void setStyleWithParentView(IFormView parentView) {
		// Copies the target key, show type and app id from the parent view, so the list opens in
		// the same place and style as its parent.
		ShowType showType = parentView.getFormShowParameter().getFormConfig().getShowType();
		lsp.getOpenStyle().setTargetKey(parentView.getFormShowParameter().getOpenStyle().getTargetKey());
		lsp.getOpenStyle().setShowType(showType);
		lsp.setAppId(parentView.getFormShowParameter().getAppId());
		lsp.setHasRight(true);
	}

}
