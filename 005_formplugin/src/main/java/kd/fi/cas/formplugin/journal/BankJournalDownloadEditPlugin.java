/*
 * Runs a small dialog that collects organizations, bank accounts and a date range, then launches
 * the "download" operation for bank journals. When the dialog opens, the organization list may be
 * preset from a "customorg" parameter sent by the caller, and the end date defaults to now. Before
 * the operation runs, a loading mask is shown and the inputs are validated; a failed check cancels
 * it. After a successful run, the counts of accounts, successes and failures go back to the parent
 * view and the dialog closes. The two F7 pickers are filtered so that accounts depend on the
 * organizations chosen.
 */
package kd.fi.cas.formplugin.journal;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class BankJournalDownloadEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BankJournalDownloadEditPlugin.class);
    /**
     * Set when a download starts and read in successHandler to work out the elapsed milliseconds;
     * it stays 0 if successHandler runs without a download.
     */
    private long beginTime = 0L;
    /**
     * Sized for the three entries that successHandler puts in the map it returns to the parent.
     */
    private static int INIT_CAPACITY = 3;
    @Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		// Picker filters are attached here so they are in place before the user can open either
		// F7.
		setF7SelectListener();
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("enddate",new Date());

        // The caller sends a list of org ids; each id is loaded as a bos_org object and wrapped as
        // rows of the multi-select "org" field.
        List<Long> customOrgId = (List<Long>) getView().getFormShowParameter()
                .getCustomParam("customorg");

        QFilter[] filter = {new QFilter("org","in",customOrgId)};

        DynamicObjectCollection cashMgtInits = QueryServiceHelper.query("cas_cashmgtinit","id,currentperiod.id,currentperiod.begindate,startperiod.id,startperiod.begindate",filter);

        // The query result is only null-checked; the org field is filled from customOrgId, not
        // from the rows found.
        if(cashMgtInits != null){
            DynamicObjectType type =  EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObject[] org =    BusinessDataServiceHelper.load(customOrgId.toArray(),type);
            DynamicObjectCollection orgCol = MultiBaseDataHelper.generateMultiPropValue(getModel().getDataEntity(),"org",org);
            getModel().setValue("org",orgCol);
        }
    }

    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "org":
			// 当组织变化时清空账户和开始日期
			getModel().setValue("accountbank", null);
			getModel().setValue("begindate", null);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		beforeDownloadOp(args);
	}

	/**
	 * 下载操作之前
	 * 
	 * @param args
	 *            事件参数
	 */
	private void beforeDownloadOp(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		// Only the "download" operation is handled; other operations pass through untouched.
		if (!"download".equals(op.getOperateKey())) {
			return;
		}
		beginTime = System.currentTimeMillis();
		// loading...
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("下载中...", "BankJournalDownloadEditPlugin_6",
				"fi-cas-formplugin", new Object[0])));
		if (!verifyParameter()) {
			// Cancelling stops the operation, so afterDoOperation's download handling does not
			// run.
			args.cancel = true;
		}
	}

	/**
	 * 参数校验
	 * 
	 * @return true - 校验通过，false - 校验不通过
	 */
	private boolean verifyParameter() {
		// Checks run in order (org, begin date, end date, order of dates, span) and stop at the
		// first failure, so only one error is shown.
		DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
		if (EmptyUtil.isEmpty(orgCol)) {
			this.getView().hideLoading();
			this.getView().showErrorNotification(ResManager.loadKDString("请选择组织。", "BankJournalDownloadEditPlugin_1",
					"fi-cas-formplugin", new Object[0]));
			return false;
		}

		Date beginDate = (Date) getModel().getValue("begindate");
		Date endDate = (Date) getModel().getValue("enddate");
		if (beginDate == null) {
			this.getView().hideLoading();
			this.getView().showErrorNotification(ResManager.loadKDString("请选择开始日期。", "BankJournalDownloadEditPlugin_2",
					"fi-cas-formplugin", new Object[0]));
			return false;
		}

		if (endDate == null) {
			this.getView().hideLoading();
			this.getView().showErrorNotification(ResManager.loadKDString("请选择结束日期。", "BankJournalDownloadEditPlugin_3",
					"fi-cas-formplugin", new Object[0]));
			return false;
		}

		if (beginDate.after(endDate)) {
			this.getView().hideLoading();
			this.getView().showErrorNotification(
					ResManager.loadKDString("开始日期不能晚于结束日期。", "BankJournalDownloadEditPlugin_4", "fi-cas-formplugin", new Object[0]));
			return false;
		}

		// The span comes from DateUtils.getDiffDays; if it reports 32 the download is refused,
		// while 31 is accepted.
		int dates = DateUtils.getDiffDays(beginDate, endDate);
		if (dates > 31) {	// 起止日期间隔不能超过31天
			this.getView().hideLoading();
			this.getView().showErrorNotification(ResManager.loadKDString("查询日期间隔最多支持一个月（不超过31天）。",
					"BankJournalDownloadEditPlugin_5", "fi-cas-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		afterDownloadOp(args);
	}

	/**
	 * 下载操作之后
	 * 
	 * @param args
	 */
	private void afterDownloadOp(AfterDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		if (!"download".equals(op.getOperateKey())) {
			return;
		}
		// The parent list is refreshed whether the operation succeeded or failed.
		this.getView().hideLoading();
		// 刷新调用的list页面
		this.getView().getParentView().invokeOperation("refresh");
		// 业务处理
		OperationResult result = args.getOperationResult();
		if (!result.isSuccess()) {
			this.getView().showErrorNotification(result.getMessage());
		} else {
			successHandler(result);
		}
	}

	/**
	 * Counts are built from the operation result and the form, returned to the parent view, and
	 * then the dialog is closed.
	 */
	public void successHandler(OperationResult result) {
		// 成功数
		int successCount = result.getSuccessPkIds().size();
		// 失败数
		int failCount = 0;
		ValidateResultCollection validateResult = result.getValidateResult();
		if (validateResult != null) {
			HashSet<Object> errorPkIds = validateResult.getErrorPkIds();
			if (errorPkIds != null) {
				failCount = errorPkIds.size();
			}
		}
		// 账户数量
		int acctBankCount = 0;
		// If no accounts were picked, the count falls back to every bd_accountbanks record whose
		// org is among the selected orgs.
		DynamicObjectCollection acctBanks = (DynamicObjectCollection) getModel().getValue("accountbank");
		if (!acctBanks.isEmpty()) {
			acctBankCount = acctBanks.size();
		} else {
			DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
			if (orgCol != null) {
				// "fbasedataid_id" holds the id of the referenced org in each multi-select row.
				Set<Long> ids = orgCol.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
				QFilter filter = new QFilter("org", "in", ids);
				DynamicObject[] acctBank = BusinessDataServiceHelper.load("bd_accountbanks", "id",
						new QFilter[] { filter });
				acctBankCount = acctBank.length;
			}
		}

		// The parent view reads the keys acctBankCount, successCount and failCount from this map.
		Map<String, Object> returnData = new HashMap<>(INIT_CAPACITY);
		returnData.put("acctBankCount", acctBankCount);
		returnData.put("successCount", successCount);
		returnData.put("failCount", failCount);
		// 把数据传回给调用页面
		this.getView().returnDataToParent(returnData);
		// 关闭自身页面
		this.getView().close();
		long time = System.currentTimeMillis() - beginTime;
		// Logs successCount with the elapsed time since the download began.
		logger.info(String.format("The application of bank journal : %s accounts have been downloaded successfully that spent %sms", successCount, time));
	}

	/**
	 * 设置f7选择事件：
	 * <li>组织限定为当前用户有权限且已有现金管理期初的组织</li>
	 * <li>银行账户要根据组织进行过滤</li>
	 */
	private void setF7SelectListener() {
		// 给组织加过滤
		BasedataEdit orgCtrl = getControl("org");
		// 资金账户（现金管理期初）已有组织
		DynamicObject[] objects = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,org.id", new QFilter[] {});
		// Org ids that have a cas_cashmgtinit record are collected once, when listeners are
		// registered, and are not reloaded on each F7 open.
		List<Object> orgInitIds = Arrays.stream(objects).map(object -> object.get("org.id")).collect(Collectors.toList());
		orgCtrl.addBeforeF7SelectListener(listener -> {
			ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();

			// The authorized orgs are looked up each time the picker opens, using the current user
			// and the app id.
			Long userId = RequestContext.get().getCurrUserId();
			String appId = this.getView().getFormShowParameter().getAppId();
			// The app id comes from the form's show parameter; if it is empty, the "cas" app is
			// used.
			if (EmptyUtil.isNotEmpty(appId)) {
				appId = AppMetadataCache.getAppInfo(appId).getId();
			}else {
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId, appId, "cas_bankjournalformrpt",
					"4730fc9f000007ae");
			// retainAll keeps only orgs that both have a cash-management init record and are
			// authorized. The picker then lists just those ids.
			orgInitIds.retainAll(orgIds);
			QFilter filter = new QFilter("id", "in", orgInitIds);
			showParameter.getListFilterParameter().setFilter(filter);
		});

		// 对账户进行组织、虚拟账户及已关闭的过滤
		// 下载账户过滤条件：createorg in(组织ID) and isvirtual=0 and (acctstatus!=closed or (acctstatus=closed and closedate>=开始日期，未填时取当前日期))
		BasedataEdit accountCtrl = getControl("accountbank");
		accountCtrl.addBeforeF7SelectListener(listener -> {
			ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
			DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
			Set<Long> ids = orgCol.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toSet());
			// With no org chosen, no filter is set on the account picker.
			if (EmptyUtil.isNoEmpty(ids)) {
				Date beginDate = (Date) getModel().getValue("begindate");
				QFilter statusFilter = new QFilter("acctstatus", "!=", "closed");
				// An account qualifies if it is not closed, or if it closed on or after the begin
				// date (today when the begin date is empty). For example, an account closed before
				// the begin date is hidden.
				statusFilter = statusFilter.or(new QFilter("acctstatus", "=", "closed").and("closedate", ">=", beginDate == null ? DateUtils.getCurrentDate() : beginDate));
				QFilter[] qFilters = { new QFilter("createorg", "in", ids), new QFilter("isvirtual", "=", "0"),
						statusFilter };
				// Org isolation on the list is switched off, and the org scope comes from the
				// createorg filter instead.
				showParameter.setIsolationOrg(false);
				showParameter.getListFilterParameter().setQFilters((Arrays.asList(qFilters)));
			}
		});
	}
}
