package kd.fi.cas.formplugin.basedata.paypurpose;

import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * Replaces the inherited search handler with an empty one, so entering search text does nothing
 * here. It also installs its own list data provider before the base class builds the list.
 */
public class PayPurposeTreePlugin extends TemplateTreePlugin {
	@Override
	public void search(SearchEnterEvent evt) {
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new PayPurposeDataProvider());
		super.beforeCreateListDataProvider(args);
	}
	/**
	 * Adds no conditions of its own. The default-load filters are the inherited ones, returned
	 * unchanged.
	 */
	static class PayPurposeDataProvider extends ListDataProvider {
		// 默认加载时的查询条件
		public List<QFilter> getQFilters() {
			return super.getQFilters();
		}
	}
}
