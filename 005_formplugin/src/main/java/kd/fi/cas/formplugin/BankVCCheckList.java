/*
 * Drives the bank deposit reconciliation list: it limits the list filters to authorised orgs,
 * accounts and currencies, opens the manual check, rule and balance adjustment forms, and exports
 * checked and unchecked records to Excel. The inner list data provider stores the search bounds in
 * the page cache as endDate and beginDate, and most actions read those keys back and show a tip
 * when the end date is missing. Balances fetched on demand are kept in the page cache as JSON maps
 * keyed 'accountId-currencyId'. The provider merges them, with check and adjustment status, into
 * each loaded page and writes them back to t_cas_bankvccheck. A distributed cache of row ids being
 * written stops concurrent requests from updating the same rows at once.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.business.statement.BankStatementCheck;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description: 银行存款对账列表界面插件
 */
public class BankVCCheckList extends CasCommonFilterListPlugin {
    private static final Log logger = LogFactory.getLog(BankVCCheckList.class);
	public static final DBRoute SYS = new DBRoute("sys");
	/**
	 * Column keys of the checked-result header block; they are exactly the first nine keys of
	 * exportFieldSheet2 in the same order, and exportExcelFile relies on that when it copies
	 * header values into each entry row.
	 */
	protected static final String[] exportFieldSheet1 = {"company.number", "company.name","accountbank","accountbank.name","accountbank.bankaccountnumber","currency","checktype","checkdate","batchno"};
	/**
	 * Thirty-one keys matched by index to the thirty-one titles from getExportHeadTitle; keys 0 to
	 * 8 come from the checked result header, keys from index 9 on are read from each
	 * checked-result entry.
	 */
	protected static final String[] exportFieldSheet2 = {"company.number", "company.name","accountbank","accountbank.name","accountbank.bankaccountnumber","currency","checktype","checkdate","batchno","bizobject","bizdate","debitamount","creditamount","oppunit","description","bankcheckflag","matchcode","settlementnumber","vouchernumber","pddate","avddate","sysdate","settlementtype.name","oppacctnumber","balanceamt","sourcebillnumber","tradenumber","bankvouvherno","ischeck","source","cashier.name"};

	/**
	 * Toolbar item key for exporting unchecked journal and statement records; also used as a
	 * switch label in itemClick.
	 */
	private static final String EXPORT_UNCHECK = "exportuncheck";
	/**
	 * 余额工具类
	 */
	private BalanceCountService balanceCountService = new BalanceCountService();
	/**
	 * 银行账户 缓存key
	 */
	private static final String CACHE_KEY_ACCOUNTS = "account_set";
	/**
	 * 银行账户币种 缓存key
	 */
	private static final String CACHE_KEY_ACCT_CRY = "account_currency_set";

	/**
	 * 银行日记帐账户 缓存key
	 */
	private static final String CACHE_KEY_HISTORY_JOURNAL = "history_journal";
	/**
	 * 银行对账单账户 缓存key
	 */
	private static final String CACHE_KEY_HISTORY_STATEMENT = "history_statement";

	/**
	 * 动态字段(需异步更新字段)
	 */
	private static final String[] dynamicFields = {"journalamt","stmtamt","verifystatus","adjuststatus","baladjust"};
	/**
	 * Distributed cache shared by every session and page of this list, not by one page; updateData
	 * keeps the set of t_cas_bankvccheck ids currently being written under CACHE_BANK_CHECK_IDS
	 * here.
	 */
	private static DistributeSessionlessCache cache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BankVCCheckList");
	private static final String CACHE_BANK_CHECK_IDS = "BANK_CHECK_IDS";
	/**
	 * Expiry passed with every put of CACHE_BANK_CHECK_IDS, so an id set that is never cleaned up
	 * by its request drops out of the cache after this period.
	 */
	private static final int timeout = 180;
	@Override
	public void initialize() {
		super.initialize();
		// 默认按组织、账户、币种排序
		BillList billList = this.getControl("billlistap");
		billList.setOrderBy("org,accountbank,currency");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Org filter setup runs before the base class initialises the common filters and account
		// setup runs after it; both work on this list's show parameter and page cache, so keep
		// this order when changing either call.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		AccountBankHelper.initOrgForAccountManagerTransfer(listShowParameter,args.getCommonFilterColumns(),this.getPageCache());
		super.filterContainerInit(args);
		AccountBankHelper.initForAccountManagerTransfer(listShowParameter,args.getCommonFilterColumns(),this.getPageCache());
	}


	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The end date is taken from the bizdate condition the user searched with, before the
		// extra conditions below are added to the same list.
		Date endDate = getFilterEndDate(e);
		// 不显示虚拟户
		e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(e,this.getView(),"accountbank"));
		if(EmptyUtil.isNoEmpty(endDate)){
			// Accounts opened after the search end date are hidden; without a bizdate upper bound
			// no opening-date limit is added. Example: a search ending before midnight of day D
			// gives D-1 23:59:59, so an account opened on day D is left out.
			QFilter qFilter = new QFilter("accountbank.opendate","<=",endDate);
			e.getQFilters().add(qFilter);
		}
	}

	/**
	 * Walks every top-level filter with its nested conditions and returns the end date from the
	 * bizdate condition found last; conditions on other properties are ignored and null comes back
	 * when no bizdate condition is found.
	 */
	private Date getFilterEndDate(SetFilterEvent e){
		List<QFilter> filter = e.getQFilters();
		// 搜索截止日期
		Date endDate = null;
		if(filter != null && !filter.isEmpty()){
			for (int i = 0; i < filter.size(); i++) {
				List<QFilter.QFilterNest> qFilterNestList = filter.get(i).getNests(true);
				List<QFilter> singleFilterList = new LinkedList<>();
				for(QFilter.QFilterNest qFilterNest:qFilterNestList){
					singleFilterList.add(qFilterNest.getFilter());
				}
				if(!qFilterNestList.isEmpty()){
					// The parent of the first nest is the top-level condition itself; putting it
					// at index 0 lets it be examined along with its nested conditions.
					singleFilterList.add(0,qFilterNestList.get(0).getParent());
				}
				// 查询循环
				for (QFilter singleFilter: singleFilterList) {
					String property = singleFilter.getProperty();
					if("bizdate".equals(property)){
						// Each bizdate condition found replaces the earlier result, so the
						// condition seen last decides the returned value.
						endDate = parseDateBeginAndEnd(singleFilter.copy());
					}
				}
			}
		}
		return endDate;
	}

	/**
	 * 解析日期过滤条件的截止日期
	 * @param dateFilter
	 * @return 截止日期，非截止条件时为null
	 */
	private Date parseDateBeginAndEnd(QFilter dateFilter){
		Date dateFilterEnd = null;
		// A null filter, a null value, the literal EMPTY and a '>=' lower bound all give null; any
		// other comparison is treated as an upper bound and moved back one second, and the value
		// must be a Date. Example: bizdate < midnight of day D gives D-1 23:59:59.
		if(dateFilter != null && null != dateFilter.getValue() && !"EMPTY".equalsIgnoreCase(dateFilter.getValue().toString())){
			if(!">=".equals(dateFilter.getCP())){
				dateFilterEnd = DateUtils.getNextSeconds((Date) dateFilter.getValue(),-1);
			}
		}
		return dateFilterEnd;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		// List exports are limited to rows tagged with this page's id; pageId is put into the page
		// cache by the provider's before() on the first page load of the page.
		if(key != null && key.startsWith("exportlist")){
			BillList billList = this.getView().getControl("billlistap");
			billList.getFilterParameter().getQFilters().add(new QFilter("pageid", "=", this.getPageCache().get("pageId")));
		}else if ("balanceadjust".equals(key)) {
			String endDateStr = getPageCache().get("endDate");
			// Without a cached end date a tip is shown and the operation is cancelled; the end
			// date otherwise reaches the server-side operation as an option variable.
			if (CasHelper.isEmpty(endDateStr)) {
				getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。","BankVCCheckList_20",
						"fi-cas-formplugin",new Object[0]), 2000);
				args.setCancel(true);
			}
			op.getOption().setVariableValue("endDate", endDateStr);
			// 设置每个组织下的开始日期
			DynamicObject[] selectedData = getSelectedData();
			// orgBeginDate maps each selected org id, as a string, to the epoch milliseconds of
			// its current period's begin date and is sent as fastjson text; orgs without a
			// finished cash init or a current period are absent from it.
			Map<String,Long> orgBeginDate = getOrgBeginDate(selectedData);
			op.getOption().setVariableValue("orgBeginDate", JSON.toJSONString(orgBeginDate));
		}else if("viewadjust".equals(key)){
			DynamicObject[] selectedData = this.getSelectedData();
			// The closed-account checks apply only to a single selected row whose account status
			// is CLOSED; other single rows go on to the operation, and viewAdjust runs once it
			// succeeds.
			if (selectedData != null && selectedData.length == 1) {
				DynamicObject acctBank = selectedData[0].getDynamicObject("accountbank");
				String acctStatus = acctBank.getString("acctstatus");
				if((BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus))){
					Map<String,Long> orgPeriod = getOrgBeginDate(selectedData);
					Date closeDate = acctBank.getDate("closedate");
					// 判断当前期间,组织当前账期未维护提示信息
					Long currTermBeginDate = orgPeriod.get(String.valueOf(selectedData[0].getDynamicObject("org").getLong("id")));
					//已销户的账户如果销户日期为空，提示是否继续预览余额调节表
					if(closeDate == null){
						// The operation is cancelled here either way; on Yes, confirmCallBack
						// calls viewAdjust directly without running the operation again.
						String msg = String.format(ResManager.loadKDString("%1$s(%2$s)：该账户已销户且销户日期为空，请问是否继续预览余额调节表？"
								,
										"BankVCCheckList_5_2", "fi-cas-formplugin",
										new Object[0]),
								acctBank.getString("number"),selectedData[0].getDynamicObject("currency").getString("name"));
						getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_VIEW_ADJUST_CALLBACK", this));
						args.setCancel(true);
					}else if(currTermBeginDate == null){
						String message = String.format(ResManager.loadKDString("请先维护组织“%1$s”的当前期间，否则无法预览余额调节表。"
								,
										"BankVCCheckList_5_3", "fi-cas-formplugin",
										new Object[0]),
								selectedData[0].getDynamicObject("org").getString("name"));
						getView().showTipNotification(message, 5000);
						args.setCancel(true);
					} else if(closeDate.getTime() < currTermBeginDate){
						String msg = String.format(ResManager.loadKDString("%1$s(%2$s)：该账户已销户，不可预览销户日期所在期间之后的余额调节表。"
								,
										"BankVCCheckList_5_4", "fi-cas-formplugin",
										new Object[0]),
								acctBank.getString("number"),selectedData[0].getDynamicObject("currency").getString("name"));
						getView().showTipNotification(msg, 5000);
						args.setCancel(true);
					}
				}

			}else{
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。","BankVCCheckList_5_1",
						"fi-cas-formplugin",new Object[0]), 2000);
				args.setCancel(true);
			}
		}else if ("autocheck".equals(key)) {
			// Both search bounds go to the auto-check operation as cached, as 'yyyy-MM-dd
			// HH:mm:ss' strings, or null when no search has stored them.
			String strEndDate = getPageCache().get("endDate");
			op.getOption().setVariableValue("checkEndDate", strEndDate);
			String strStartDate = getPageCache().get("beginDate");
			op.getOption().setVariableValue("checkBeginDate", strStartDate);
			logger.info("自动对账开始日期：{}，结束日期：{}", strStartDate, strEndDate);
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Loaded once for every toolbar item, even those that ignore it; getSelectedData returns
		// null, not an empty array, when no row is selected.
		DynamicObject[] selectedData = getSelectedData();
		DynamicObject bankVc = null;
		boolean hasPermission = false;
		FormShowParameter formParameter = new FormShowParameter();
		String appId = this.getView().getFormShowParameter().getAppId();

		switch (key) {
			case "checkset":
				// 设置对账规则
				List<Object> orgIdList = new ArrayList<>();

				// With rows selected the rule form gets their orgs; otherwise it uses the orgs
				// cached by the filter, and only the first entry is tested for blankness.
				if (selectedData != null && selectedData.length != 0) {

					for (DynamicObject data : selectedData) {
						orgIdList.add(data.getDynamicObject("org").getPkValue());
					}
				} else {
					orgIdList = getCachedOrgList();
				}
				if (orgIdList != null && orgIdList.size() != 0 && !CasHelper.isEmpty(orgIdList.get(0))) {
					List<Object> hasPermOrg = new ArrayList<Object>();
					boolean hasPerm = false;
					// Each org is checked on its own and only those passing reach the rule form;
					// duplicate ids from several rows of one org are removed when the list is
					// handed over.
					for (Object orgId : orgIdList) {
						 hasPerm = PermissionHelper.checkCurrentUserPermission(appId,Long.parseLong(orgId.toString()),"cas_bankvccheck", "0C4GTWNOP=IC");
						if (hasPerm) {
							hasPermOrg.add(orgId);
						}
					}
					if (hasPermOrg.size() == 0) {
						this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[对账规则设置]的功能权限，可能是没有赋予当前[组织对账规则设置]权限，请联系管理员。","BankVCCheckList_10", "fi-cas-formplugin", new Object[0]));
						return;
                    }
					BillShowParameter parameter = new BillShowParameter();
					parameter.setFormId("cas_reconciliationrule");
					parameter.getOpenStyle().setShowType(ShowType.Modal);
					// The checkset callback reaches closedCallBack, which only acts on
					// checkresultclose, so closing the rule form does not reload this list.
					parameter.setCloseCallBack(new CloseCallBack(this, "checkset"));
   					parameter.setCustomParam("orgList",hasPermOrg.stream().distinct().collect(Collectors.toList()));
					this.getView().showForm(parameter);

				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要配置的组织。","BankVCCheckList_5",
							"fi-cas-formplugin",new Object[0]), 3000);
				}
				break;
			case "checkbyhand":
				// 手工对账
				if (selectedData != null && selectedData.length == 1) {
					 bankVc = selectedData[0];
					DynamicObject org = bankVc.getDynamicObject("org");
			        hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(org.getLong("id")),appId,"cas_bankvccheck", "4730fc9f000008ae");
					if (!hasPermission) {
						this.getView().showErrorNotification(ResManager.loadKDString("您没有“银行存款对账”的“手工对账”的功能权限，可能是没有赋予当前“组织对账”权限，请联系管理员。","BankVCCheckList_6",
								"fi-cas-formplugin",new Object[0]));
						return;
					}
					String endDateStr = getPageCache().get("endDate");
					if (CasHelper.isEmpty(endDateStr)) {
						getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。","BankVCCheckList_20",
								"fi-cas-formplugin",new Object[0]), 2000);
						return;
					}
					Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
					endDate = DateUtils.getBeforeDate(endDate, new Date());
					DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
					// When the row's org is not the account's authority org, checking goes on only
					// if system parameter cs099 of that org is true.
					boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
					if (!authorityAccount) {
						boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
						if(!isCanCheck){
							this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。","BankVCCheckList_15",
									"fi-cas-formplugin",new Object[0]));
							return;
						}
					}

					formParameter.setFormId("cas_checkresult");

					formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

					formParameter.getOpenStyle().setTargetKey("tabap");
					// The check result form gets ids rather than objects, plus the range from
					// getStartDate and getEndDate, which fall back to defaults when the page cache
					// holds no dates.
					formParameter.setCustomParam("orgid", org.getLong("id"));
					formParameter.setCustomParam("accountbankid", accountBank.getLong("id"));
					formParameter.setCustomParam("currencyid", bankVc.getLong("currency.id"));
					formParameter.setCustomParam("bizdateend", getEndDate());
					formParameter.setCustomParam("bizdate", getStartDate());
					formParameter.setCustomParam("verifystatus", bankVc.getBoolean("verifystatus"));
					// Closing the check result tab triggers billRefresh through closedCallBack, so
					// recomputed balances and statuses are reloaded.
					formParameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
					this.getView().showForm(formParameter);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。","BankVCCheckList_5_1",
							"fi-cas-formplugin",new Object[0]), 2000);
				}
				break;
			case "bankuncheck":
				// 银行取消对账
				hasPermission = PermissionHelper.checkCurrentUserPermission(appId, RequestContext.get().getOrgId(),"cas_bankvccheck","4730fc9f000008ae");
				if(!hasPermission){
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“银行存款对账”的“手工对账”的功能权限，可能是没有赋予当前“组织对账”权限，请联系管理员。","BankVCCheckList_6",
							"fi-cas-formplugin",new Object[0]));
					return;
				}
				// The operation receives one new empty cas_bankvccheck object, so the selection is
				// not sent; only a successful result refreshes the list and shows the message.
				OperationResult result = OperateServiceHelper.execOperate("bankuncheck", "cas_bankvccheck", new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck")}, OperateOption.create());

				if (result.isSuccess()) {
					getView().invokeOperation("refresh");
					getView().showSuccessNotification(ResManager.loadKDString("按规则撤销对账成功。","BankVCCheckList_7",
							"fi-cas-formplugin",new Object[0]), 3000);
				}
				break;
			case "exportexcel":
				hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_bankvccheck", "4FT13VAN74HJ");
				if (!hasPermission) {
					this.getView().showErrorNotification(ResManager.loadKDString("无“银行存款对账”的“已对账结果导出”权限，请联系管理员。","CheckResultPlugin_36",
							"fi-cas-formplugin",new Object[0]));
					break;
				}
				// 结果数据导出功能 选中单据进行导出(银行余额调节表查看权限)
				if(selectedData == null){
					// 未选中则全选
					BillList billList = getView().getControl("billlistap");
					billList.selectAllRows();
					selectedData = getSelectedData();
					if (selectedData == null || selectedData.length == 0) {
						getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。","ExportExcelErrorCode_0",
								"fi-cas-formplugin",new Object[0]));
						break;
					}
				}
				// When the user lacks the export permission for some orgs, the rows are queried
				// again by id to read their org and any row outside the permitted orgs is dropped.
				// Example: rows of orgs 10 and 20 with permission only on org 10 leave just the
				// org-10 rows.
				HasPermDimObjResult hasPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankvccheck", "4FT13VAN74HJ");
				if(!hasPermDimObjs.hasAllDimObjPerm()) {
					List<Long> hasPermOrgIds = hasPermDimObjs.getHasPermDimObjs();
					List<Long> selectedIds = Arrays.stream(selectedData).map(selected -> selected.getLong("id")).collect(Collectors.toList());
					DynamicObjectCollection selectedDatas = QueryServiceHelper.query("cas_bankvccheck", "id,org", new QFilter("id", "in", selectedIds).toArray());
					List<Long> hasPermDataIds = selectedDatas.stream().filter(row -> {
						return hasPermOrgIds.contains(row.getLong("org"));
					}).map(row -> row.getLong("id")).collect(Collectors.toList());
					selectedData = Arrays.stream(selectedData).filter(selected -> hasPermDataIds.contains(selected.getPkValue())).toArray(DynamicObject[]::new);
				}
				exportExcelFile(selectedData);
				break;
			case EXPORT_UNCHECK:
				hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_bankvccheck", "4FT19/GI92BJ");
				if (!hasPermission) {
					this.getView().showErrorNotification(ResManager.loadKDString("无“银行存款对账”的“未对账结果导出”权限，请联系管理员。","CheckResultPlugin_37",
							"fi-cas-formplugin",new Object[0]));
					break;
				}
				// The start time and the later timestamp are logged to measure how long selecting
				// and loading the rows takes.
				long start = System.currentTimeMillis();
				logger.info("[EXPORT_UNCHECK]开始，开始时间：{}", start);
				if(selectedData == null){
					// 未选中则全选
					BillList billList = getView().getControl("billlistap");
					billList.selectAllRows();
					selectedData = getSelectedData();
					if (selectedData == null || selectedData.length == 0) {
						getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。","ExportExcelErrorCode_0",
								"fi-cas-formplugin",new Object[0]));
						break;
					}
				}

				long afterQueryListDataTime = System.currentTimeMillis();
				logger.info("[EXPORT_UNCHECK]查询完列表数据耗时：{}", afterQueryListDataTime - start);
				HasPermDimObjResult hasUnCheckPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankvccheck", "4FT19/GI92BJ");
				if(!hasUnCheckPermDimObjs.hasAllDimObjPerm()){
					List<Long> hasPermOrgIds = hasUnCheckPermDimObjs.getHasPermDimObjs();
					List<Long> selectedIds = Arrays.stream(selectedData).map(selected -> selected.getLong("id")).collect(Collectors.toList());
					DynamicObjectCollection selectedDatas = QueryServiceHelper.query("cas_bankvccheck", "id,org", new QFilter("id", "in", selectedIds).toArray());
					List<Long> hasPermDataIds = selectedDatas.stream().filter(row -> {
						return hasPermOrgIds.contains(row.getLong("org"));
					}).map(row -> row.getLong("id")).collect(Collectors.toList());
					selectedData = Arrays.stream(selectedData).filter(selected -> hasPermDataIds.contains(selected.getPkValue())).toArray(DynamicObject[]::new);
				}
				// exportUnCheck selects every row again when the array is empty, and throws when
				// rows are still selected in the grid but none survived.
				exportUnCheck(selectedData);
				break;
			case "getbalance":
				// 获取日记帐，对账单的余额
				getBalance(selectedData);
				break;
			case "tblrefresh":
				// Clearing isfirst makes the provider run its before() preparation again on the
				// next first-page load, as billRefresh does.
				getPageCache().put("isfirst", null);
				break;
			case "syncbank":
				try {
					// Accounts of every bank org the user is authorised for are synced to the
					// statement side; a failure is logged, shown and rethrown as a business
					// exception, so the success tip and refresh below are skipped.
					Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), "cas", "cas_bankvccheck", "47150e89000000ac");
					BankStatementCheck.getInstance().syncBankAccount2Statement(orgIds,null);
				} catch (Exception e) {
					logger.error("error:", e);
					this.getView().showErrorNotification(ResManager.loadKDString("同步银行账户信息失败。","BankVCCheckList_26",
							"fi-cas-formplugin",new Object[0]));
					throw new KDBizException(e.getMessage());
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("同步银行账户信息完成。","BankVCCheckList_27",
						"fi-cas-formplugin",new Object[0]));
				this.getView().invokeOperation("refresh");
				break;
			case "export":
				// With nothing selected every row is selected; the item does nothing else here.
				if(selectedData == null){
					// 未选中则全选
					BillList billList = getView().getControl("billlistap");
					billList.selectAllRows();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 获取余额
	 * @param selectedDatas
	 */
	private void getBalance(DynamicObject[] selectedDatas) {
		// A cached end date from a search is required; the begin date is read as cached and may be
		// absent.
		String endDateStr = getPageCache().get("endDate");
		if (CasHelper.isEmpty(endDateStr)) {
			getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。","BankVCCheckList_20",
					"fi-cas-formplugin",new Object[0]), 2000);
			return;
		}
		// 开始日期
		String beginDateStr = getPageCache().get("beginDate");
		Set<Long> acctSet = new HashSet<>(16);
		// 缓存余额
		String hisJarStr = getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
		// These maps hold balances already fetched on this page, keyed 'accountId-currencyId' with
		// plain-string amounts, so rows not selected now keep their earlier values.
		Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJarStr)?new HashMap<String, String>():(Map<String, String>) SerializeUtils.fromJsonString(hisJarStr, Map.class);
		String hisSatStr = getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
		Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr)?new HashMap<String, String>():(Map<String, String>) SerializeUtils.fromJsonString(hisSatStr, Map.class);

		boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
		// Without the balance model the end date is passed through DateUtils.getBeforeDate with
		// the current time; the balance model receives it unchanged.
		Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd");
		if (!useBalanceModel) {
			endDate = DateUtils.getBeforeDate(endDate, new Date());
		}
		Date beginDate = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd");
		if (EmptyUtil.isNoEmpty(selectedDatas)) {
			for (DynamicObject row : selectedDatas) {
				DynamicObject accountBank = row.getDynamicObject("accountbank");
				DynamicObject currency = row.getDynamicObject("currency");
				if (accountBank == null || currency == null) continue;
				acctSet.add(accountBank.getLong("id"));
				// Key format shared with the provider's modifyData and the balance result maps.
				// Example: account 1001 with currency 1 gives '1001-1'.
				String key = accountBank.getString("id") + "-" + currency.getString("id");
				// 先将选中的账号余额置空，后续更新结果
				hisJarMap.put(key, null);
				// A key present with a null value is shown by modifyData like a zero balance, so a
				// selected pair that gets no result below appears as zero rather than blank.
				hisSatMap.put(key, null);
			}
			// The selected account ids are cached under account_set; filterContainerSearchClick
			// clears it together with the balance maps.
			getPageCache().put(CACHE_KEY_ACCOUNTS, SerializeUtils.toJsonString(acctSet));
			Map<String,BigDecimal> jarBalanceMap = null;
			Map<String,BigDecimal> statBalanceMap = null;
			if (useBalanceModel) {
				// Both balances come from the balance model with the search begin and end dates;
				// for statements it leaves out accounts that fail the reconciliation init check.
				jarBalanceMap = queryByBalanceModel_new(BalanceType.JOURNAL, selectedDatas, beginDate, endDate);
				// 实时统计对账单余额
				statBalanceMap = queryByBalanceModel_new(BalanceType.STATE, selectedDatas, beginDate, endDate);
			} else {
				jarBalanceMap = getAccountBalance(selectedDatas, endDate);
				// Groups currencies per account for the batch statement call. Example: rows
				// (account 7, currency 1), (7, 2) and (8, 1) give {7=[1,2], 8=[1]}.
				Map<Long, Set<Long>> acctToCnyMap = Arrays.stream(selectedDatas)
						.filter(r -> r.getDynamicObject("accountbank") != null && r.getDynamicObject("currency") != null)
						.collect(Collectors.groupingBy(r -> r.getDynamicObject("accountbank").getLong("id"),
								Collectors.mapping(r -> r.getDynamicObject("currency").getLong("id"), Collectors.toSet())));
				// 实时统计对账单余额
				statBalanceMap = balanceCountService.getStatmBalanceBatch(acctSet,acctToCnyMap, endDate);
			}
			// 缓存日志余额
			if (null != jarBalanceMap) {
				for (Map.Entry<String, BigDecimal> jarBalance : jarBalanceMap.entrySet()) {
					// toPlainString keeps amounts in plain notation, which modifyData reads back
					// with new BigDecimal.
					hisJarMap.put(jarBalance.getKey(), jarBalance.getValue().toPlainString());
				}
			}
			// 缓存回单余额
			if (null != statBalanceMap) {
				for (Map.Entry<String, BigDecimal> statBalance : statBalanceMap.entrySet()) {
					hisSatMap.put(statBalance.getKey(), statBalance.getValue().toPlainString());
				}
			}

			getPageCache().put(CACHE_KEY_HISTORY_JOURNAL, SerializeUtils.toJsonString(hisJarMap));
			getPageCache().put(CACHE_KEY_HISTORY_STATEMENT, SerializeUtils.toJsonString(hisSatMap));

			// billRefresh clears isfirst and reloads the grid; the provider then merges these
			// cached balances into the rows and writes them to the table.
			billRefresh();
		}
	}

	/**
	 * 导出银行未对账数据
	 * @param selectedData
	 */
	private void exportUnCheck(DynamicObject[] selectedData) {
		selectedData = getAllIfNotHaveSelectedData(selectedData);
		if(selectedData == null || selectedData.length == 0){
			getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。","ExportExcelErrorCode_0",
					"fi-cas-formplugin",new Object[0]));
			return;
		}
		doexportUnCheck(selectedData);
	}

	private void doexportUnCheck(DynamicObject[] selectedData) {
		// 参数：结束日期
		String endDateStr = getPageCache().get("endDate");
		if (EmptyUtil.isEmpty(endDateStr)) {
			getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。","BankVCCheckList_20",
					"fi-cas-formplugin",new Object[0]), 2000);
			return;
		}
		this.getView().getFormShowParameter().getAppId();
		List<Map<String, Object>> exportEntitySheet = null;
		UnCheckExportHelper instance = UnCheckExportHelper.getInstance();
		// Row cap for one workbook; the loop stops after the list row whose records push the total
		// past it, so the sheet can exceed the cap by that row's records.
		int maxSize = 50000;
		for (DynamicObject dynamicObject : selectedData) {
			if(Objects.isNull(dynamicObject)){
				continue;
			}
			DynamicObject[] bankCheck = queryBankCheck(dynamicObject);
			DynamicObject[] bankDaily = queryBankDaily(dynamicObject);
			// 预估数据量减少构建次数
			if(Objects.isNull(exportEntitySheet)){
				// The list is sized once, from the first row's counts times the number of rows.
				// Example: 30 statement and 20 journal records with 4 selected rows give 200; an
				// estimate of 50000 or more becomes 60000.
				int size = (bankCheck.length + bankDaily.length ) * selectedData.length;
				if (size >= maxSize) {
					size = maxSize + 10000;
				}
				exportEntitySheet = new ArrayList<>(size);
			}
			// For each list row statement records are appended before journal records, so the
			// sheet holds them in that order per account and currency.
			instance.doExprotUnCheckBatch(exportEntitySheet, "bankcheck", bankCheck );
			instance.doExprotUnCheckBatch(exportEntitySheet, "bankdaily", bankDaily );
			// The limit check counts the records added so far, this row's records included.
			int totalSize = exportEntitySheet.size();
			if( totalSize > maxSize ){
				String message = ResManager.loadKDString("导出数据量：%s大于50000，后续数据不再导出", "BankVCCheckList_21",
						"fi-cas-formplugin" , new Object[]{totalSize});
				getView().showTipNotification(message);
				break;
			}
		}

		// 创建导出
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
		String excelName = ResManager.loadKDString("未对账记录", "BankVCCheckList_22",
				"fi-cas-formplugin", new Object[0]);
		CreateExcelUtil.createExcelFile(wb, excelName, UnCheckExportHelper.getExportUnCheckHeadTitle(), exportEntitySheet);
		try {
			// Failures while naming or writing the file are only logged, so the user gets no
			// download and no message.
			excelName = CreateExcelUtil.getTempFilename1(excelName);
			String fileUrl = CreateExcelUtil.writeFile(wb, excelName);
			// 导出功能
			this.getView().download(fileUrl);
		} catch (KDException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Loads the unchecked journal entries of the row's account and currency up to the cached end
	 * date, first as ids only and then with the export field list by id.
	 */
	private DynamicObject[] queryBankDaily( DynamicObject dynamicObject ) {
		DynamicObject mainOrg = dynamicObject.getDynamicObject("org");
		DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
		QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
		// When the row's org is not the account's create org, entries are limited to that org; a
		// row of the create org sees entries of every org.
		if (Objects.nonNull(mainOrg) && mainOrg.getLong("id")
				!= accountBank.getDynamicObject("createorg").getLong("id")) {
			filter.and(new QFilter("org", "in", mainOrg.getPkValue()));
		}
		filter = filter.and("currency", "=", dynamicObject.getLong("currency.id"));
		filter = filter.and("ischeck", "=", "0");
		String endDateStr = getPageCache().get("endDate");
		if (StringUtils.isNotEmpty(endDateStr)) {
			// The cached end date keeps its time part, so the comparison uses it as stored.
			Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			// 小于等于截至日期
			filter = filter.and("bookdate","<=",end);
		}
		DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankjournal", "id", new QFilter[] { filter });
		return EmptyUtil.isNoEmpty(idObjects) ? BusinessDataServiceHelper.load("cas_bankjournal",
						String.join(",", UnCheckExportHelper.BANK_DAILY_SELECT_FIELDS),
				new QFilter[] { new QFilter("id", "in", Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray()) })
				: new DynamicObject[0];
	}

	/**
	 * Same two-step load for unchecked bank statement records, limited by isbank and by bizdate up
	 * to the cached end date; unlike queryBankDaily no org condition is added.
	 */
	private DynamicObject[] queryBankCheck( DynamicObject dynamicObject ) {
		DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
		QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
		filter = filter.and("currency", "=", dynamicObject.getLong("currency.id"));
		filter = filter.and("ischeck", "=", "0");
		String endDateStr = getPageCache().get("endDate");
		if (StringUtils.isNotEmpty(endDateStr)) {
			Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			filter = filter.and("bizdate", "<=", end);
		}
		filter.and(new QFilter("isbank", "=", "1"));
		DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankstatement", "id", new QFilter[] { filter });
		return EmptyUtil.isNoEmpty(idObjects)
				? BusinessDataServiceHelper.load("cas_bankstatement",
						String.join(",", UnCheckExportHelper.BANK_STATEMENT_SELECT_FIELDS),
						new QFilter[] { new QFilter("id", "in",
								Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray()) })
				: new DynamicObject[0];
	}

	/**
	 * 权限判断
	 * @param appId
	 * @param dynamicObject
	 * @return 无权限时返回true
	 */
	private boolean checkPermission(String appId, DynamicObject dynamicObject) {
		// Returns true when the user is blocked, after showing the reason: first the cs099 rule
		// for orgs that are not the account's authority org, then the manual-check permission for
		// the row's org.
		DynamicObject org = dynamicObject.getDynamicObject("org");
		DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
		boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
		if (!authorityAccount) {
			boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
			if (!isCanCheck) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15",
								"fi-cas-formplugin", new Object[0]));
				return true;
			}

		}
		boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, dynamicObject.getLong("org.id"),
				"cas_bankvccheck", "4730fc9f000008ae");
		if (!hasPermission) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"您没有“银行存款对账”的“手工对账”的功能权限，可能是没有赋予当前“组织对账”权限，请联系管理员。", "BankVCCheckList_6",
					"fi-cas-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private DynamicObject[] getAllIfNotHaveSelectedData(DynamicObject[] selectedData) {
		// An empty array while grid rows are still selected means the selected ids did not load,
		// so an exception asks for a refresh instead of exporting every row.
		if(EmptyUtil.isEmpty(selectedData)){
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if(!CollectionUtils.isEmpty(selectedRows)){
				// 元素不为空，则进行提示
				throw new KDBizException(ResManager.loadKDString("选中的数据未找到可导出记录，请刷新后再试。","BankVCCheckList_23",
						"fi-cas-formplugin",new Object[0]));
			}
			// 未选中则全选
			billList.selectAllRows();
			selectedData = getSelectedData();
			// 查询结束判定完成后，去除选择防止编辑
			billList.clearSelection();
			billList.refresh();
			return selectedData;
		}
		return selectedData;
	}

	/**
	 * 获取导出模板的头部标题
	 * @return
	 */
	protected static String[] getExportHeadTitle() {
		// Titles sit at the same index as their keys in exportFieldSheet2; adding a column needs a
		// key there, a title here and a larger array size together.
		String[] exportHeadTitle = new String[31];
		//组织编码
		exportHeadTitle[0] = ResManager.loadKDString("组织编码", "CheckResultPlugin_ExportExcelH_0",
				"fi-cas-formplugin" ,new Object[0]);
		//组织名称
		exportHeadTitle[1] = ResManager.loadKDString("组织名称", "CheckResultPlugin_ExportExcelH_1",
				"fi-cas-formplugin" ,new Object[0]);
		//银行类别
		exportHeadTitle[2] = ResManager.loadKDString("银行类别", "CheckResultPlugin_ExportExcelH_2",
				"fi-cas-formplugin" ,new Object[0]);
		//银行名称
		exportHeadTitle[3] = ResManager.loadKDString("银行名称", "CheckResultPlugin_ExportExcelH_3",
				"fi-cas-formplugin" ,new Object[0]);
		//银行账号
		exportHeadTitle[4] = ResManager.loadKDString("银行账号", "CheckResultPlugin_ExportExcelH_4",
				"fi-cas-formplugin" ,new Object[0]);
		//币种
		exportHeadTitle[5] = ResManager.loadKDString("币种", "CheckResultPlugin_ExportExcelH_5",
				"fi-cas-formplugin" ,new Object[0]);
		//对账方式
		exportHeadTitle[6] = ResManager.loadKDString("对账方式", "CheckResultPlugin_ExportExcelH_6",
				"fi-cas-formplugin" ,new Object[0]);
		//对账日期
		exportHeadTitle[7] = ResManager.loadKDString("对账日期", "CheckResultPlugin_ExportExcelH_7",
				"fi-cas-formplugin" ,new Object[0]);
		//对账批次号
		exportHeadTitle[8] = ResManager.loadKDString("对账批次号", "CheckResultPlugin_ExportExcelH_8",
				"fi-cas-formplugin" ,new Object[0]);
		//业务对象
		exportHeadTitle[9] = ResManager.loadKDString("业务对象", "CheckResultPlugin_ExportExcelH_9",
				"fi-cas-formplugin" ,new Object[0]);
		//日期
		exportHeadTitle[10] = ResManager.loadKDString("日期", "CheckResultPlugin_ExportExcelH_10",
				"fi-cas-formplugin" ,new Object[0]);
		//借方金额
		exportHeadTitle[11] = ResManager.loadKDString("借方金额", "CheckResultPlugin_ExportExcelH_11",
				"fi-cas-formplugin" ,new Object[0]);
		//贷方金额
		exportHeadTitle[12] = ResManager.loadKDString("贷方金额", "CheckResultPlugin_ExportExcelH_12",
				"fi-cas-formplugin" ,new Object[0]);
		//对方户名
		exportHeadTitle[13] = ResManager.loadKDString("对方户名", "CheckResultPlugin_ExportExcelH_13",
				"fi-cas-formplugin" ,new Object[0]);
		//摘要
		exportHeadTitle[14] = ResManager.loadKDString("摘要", "CheckResultPlugin_ExportExcelH_14",
				"fi-cas-formplugin" ,new Object[0]);
		//对账标识码
		exportHeadTitle[15] = ResManager.loadKDString("对账标识码", "CheckResultPlugin_ExportExcelH_15",
				"fi-cas-formplugin" ,new Object[0]);
		//匹配码
		exportHeadTitle[16] = ResManager.loadKDString("匹配码", "CheckResultPlugin_ExportExcelH_16",
				"fi-cas-formplugin" ,new Object[0]);
		//结算号
		exportHeadTitle[17] = ResManager.loadKDString("结算号", "CheckResultPlugin_ExportExcelH_17",
				"fi-cas-formplugin" ,new Object[0]);
		//凭证号
		exportHeadTitle[18] = ResManager.loadKDString("凭证号", "CheckResultPlugin_ExportExcelH_18",
				"fi-cas-formplugin" ,new Object[0]);
		//付款日期
		exportHeadTitle[19] = ResManager.loadKDString("付款日期", "CheckResultPlugin_ExportExcelH_19",
				"fi-cas-formplugin" ,new Object[0]);
		//期望付款日期
		exportHeadTitle[20] = ResManager.loadKDString("期望付款日期", "CheckResultPlugin_ExportExcelH_20",
				"fi-cas-formplugin" ,new Object[0]);
		//系统日期
		exportHeadTitle[21] = ResManager.loadKDString("系统日期", "CheckResultPlugin_ExportExcelH_21",
				"fi-cas-formplugin" ,new Object[0]);
		//结算方式
		exportHeadTitle[22] = ResManager.loadKDString("结算方式", "CheckResultPlugin_ExportExcelH_22",
				"fi-cas-formplugin" ,new Object[0]);
		//对方账号
		exportHeadTitle[23] = ResManager.loadKDString("对方账号", "CheckResultPlugin_ExportExcelH_23",
				"fi-cas-formplugin" ,new Object[0]);
		//余额
		exportHeadTitle[24] = ResManager.loadKDString("余额", "CheckResultPlugin_ExportExcelH_24",
				"fi-cas-formplugin" ,new Object[0]);
		//单据号
		exportHeadTitle[25] = ResManager.loadKDString("单据号", "CheckResultPlugin_ExportExcelH_25",
				"fi-cas-formplugin" ,new Object[0]);
		//业务参考号
		exportHeadTitle[26] = ResManager.loadKDString("业务参考号", "CheckResultPlugin_ExportExcelH_26",
				"fi-cas-formplugin" ,new Object[0]);
		//银行流水号
		exportHeadTitle[27] = ResManager.loadKDString("银行流水号", "CheckResultPlugin_ExportExcelH_27",
				"fi-cas-formplugin" ,new Object[0]);
		//是否勾对
		exportHeadTitle[28] = ResManager.loadKDString("是否勾对", "CheckResultPlugin_ExportExcelH_28",
				"fi-cas-formplugin" ,new Object[0]);
		//来源
		exportHeadTitle[29] = ResManager.loadKDString("来源", "CheckResultPlugin_ExportExcelH_29",
				"fi-cas-formplugin" ,new Object[0]);
		//出纳
		exportHeadTitle[30] = ResManager.loadKDString("出纳", "CheckResultPlugin_ExportExcelH_30",
				"fi-cas-formplugin" ,new Object[0]);
		return exportHeadTitle;
	}


	/**
	 * 导出excel
	 * @param selectedData	导出的数据list
	 */
	public void exportExcelFile(DynamicObject[] selectedData) {
		String[] exportTitleSheet2 = getExportHeadTitle();
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
		DynamicObject exportDetail = null;
		List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.length);
		// For each list row the matching checked-result ids are found and each result is loaded
		// singly; one output row is produced per result entry.
		for (DynamicObject dyObj : selectedData) {
			// 获取过滤条件并进行过滤
			Set<Long> idSet = getCheckedFilter(dyObj);
			for (Long id : idSet) {
				DynamicObject checkedResult = BusinessDataServiceHelper.loadSingle(id, "cas_checkedresult");
				DynamicObjectCollection dynamicObjectCollection = checkedResult.getDynamicObjectCollection("entry");

				// Header values of the checked result in exportFieldSheet1 order, copied into
				// every entry row of that result.
				Map< String, Object > details = new LinkedHashMap<>(exportFieldSheet1.length);
				int amtPrecision = 0;
				for (String fieldKey : exportFieldSheet1) {
					switch (fieldKey) {
					case "accountbank":
						if (checkedResult.getDynamicObject("accountbank") != null) {
							// The bank category name is read by loading the account from
							// bd_accountbanks; when it has no bank category the key is left out,
							// so the header map holds eight keys.
							DynamicObject tempDyn = BusinessDataServiceHelper.loadSingle(checkedResult.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
							if (tempDyn.get("bank.bank_cate") != null) {
							OrmLocaleValue bankCate =	 (OrmLocaleValue) tempDyn.get("bank.bank_cate.name");
							details.put(fieldKey, bankCate.getLocaleValue());
							}
						}

						break;
					case "currency":
						if (checkedResult.getDynamicObject("currency") != null) {
							details.put(fieldKey, checkedResult.getString("currency.name"));
							DynamicObject currency = checkedResult.getDynamicObject("currency");
							// The currency's amount precision is added to every entry row under
							// amtprecision; it stays 0 when the result has no currency.
							amtPrecision = currency.getInt("amtprecision");
						}
						break;
					case "checktype":
						/*
						 * 翻译值，针对枚举进行索引翻译
						 */
						String tempStr = checkedResult.getString("checktype");
						// Only byauto and byhand are translated; any other value is exported as
						// stored.
						if (StringUtils.equals(tempStr, "byauto")) {
							tempStr = ResManager.loadKDString("自动对账", "CheckResultPlugin_19",
									"fi-cas-formplugin", new Object[0]);
						} else if (StringUtils.equals(tempStr, "byhand")) {
							tempStr = ResManager.loadKDString("手工对账", "CheckResultPlugin_20",
									"fi-cas-formplugin", new Object[0]);
						}
						details.put(fieldKey, tempStr);
						break;
					default:
						details.put(fieldKey, checkedResult.get(fieldKey));
						break;
					}
				}
				Object res = null;
				for (DynamicObject resultEntry : dynamicObjectCollection) {
					int count;
					Map< String, Object> details1 = new LinkedHashMap<>(exportFieldSheet2.length);
					// Header values are copied while count runs from 0 to 8, that is at most nine
					// entries, then the copy stops.
					count = 0;
					for (Map.Entry<String, Object> entry : details.entrySet() ) {
						if (count++ > 8) {
							break;
						}
						details1.put(entry.getKey(), entry.getValue());
					}

					String tempStr = "";
					// Entry fields start at index 9 of exportFieldSheet2; a property missing from
					// the entry raises ORMDesignException and is exported as null.
					for (int i = 9; i < exportFieldSheet2.length; i++) {
						String str = exportFieldSheet2[i];
						try {
							res = resultEntry.get(str);
						} catch (ORMDesignException e) {
							// 属性不存在时置空
							res = null;
							logger.error(e);
						}

						// 需要翻译的枚举字段：bizobject、source
						switch (str) {
						// 业务对象
						case "bizobject":
							// 判断是否为null
							if (res == null) {
								details1.put(str, null);
							} else {
								tempStr = res.toString();
								if (StringUtils.equals(tempStr, "cas_bankstatement")) {
									tempStr = ResManager.loadKDString("银行对账单", "CheckResultPlugin_21",
											"fi-cas-formplugin", new Object[0]);
								} else if (StringUtils.equals(tempStr, "cas_bankjournal")) {
									tempStr = ResManager.loadKDString("银行日记账", "CheckResultPlugin_22",
											"fi-cas-formplugin", new Object[0]);
								}
								details1.put(str, tempStr);
							}
							break;
						// 来源
						case "source":
							// 判断是否为null
							if (res == null) {
								details1.put(str, null);
							} else {
								tempStr = res.toString();
								// A source value outside these eight enum values puts nothing
								// under this key for the row.
								if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())) {
									details1.put(str, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())) {
									details1.put(str, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())) {
									details1.put(str, CheckedResultSourceEnum.INTRODUCE_BYHAND.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ADD_BYHAND.getValue())) {
									details1.put(str, CheckedResultSourceEnum.ADD_BYHAND.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ENTER_BYHAND.getValue())) {
									details1.put(str, CheckedResultSourceEnum.ENTER_BYHAND.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BILL_PRODUCE.getValue())) {
									details1.put(str, CheckedResultSourceEnum.BILL_PRODUCE.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.STANDARD_IMPORT.getValue())) {
									details1.put(str, CheckedResultSourceEnum.STANDARD_IMPORT.getName());
								} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getValue())) {
									details1.put(str, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getName());
								}
							}

							break;
						case "matchcode":
							// The match code column holds the checked result's id, the same for
							// all entries of one result, so records checked together share it.
							details1.put(str, checkedResult.getLong("id") +"");
							break;
						default:
							details1.put(str, res);
							break;
						}
					}
					details1.put("amtprecision", amtPrecision);
					exportEntitySheet2.add(details1);
				}
			}

		}

		String fileUrl = null;
		CreateExcelUtil.createExcelFile(wb,
				ResManager.loadKDString("已对账结果", "CheckResultPlugin_23",
						"fi-cas-formplugin", new Object[0]),
				exportTitleSheet2, exportEntitySheet2);
		try {
			String excelName = ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[0]);

			// 获取一个临时的文件名
			excelName = CreateExcelUtil.getTempFilename1(excelName);

			fileUrl = CreateExcelUtil.writeFile(wb, excelName);

		} catch (KDException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
		this.getView().download(fileUrl);

	}

	/**
	 * 根据列表行查询已对账结果，返回结果ID集合
	 * @param dyObj
	 * @return
	 */

	private Set<Long> getCheckedFilter(DynamicObject dyObj) {
		DynamicObject org = dyObj.getDynamicObject("org");
		DynamicObject accountBank = dyObj.getDynamicObject("accountbank");
		DynamicObject currency = dyObj.getDynamicObject("currency");

		QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
		if (currency != null) {
			filter = filter.and("currency", "=", currency.getLong("id"));
		} else {
			// A row without currency matches results whose currency is 0.
			filter = filter.and("currency", "=", 0);
		}
		String endDateStr = getPageCache().get("endDate");
		String beginDateStr = getPageCache().get("beginDate");
		// The range on entry bizdate applies only when both cached dates exist; otherwise results
		// of any date for the account and currency match.
		if (StringUtils.isNotEmpty(endDateStr) && StringUtils.isNotEmpty(beginDateStr)) {
			Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			Date begin = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd HH:mm:ss");
			filter = filter.and("entry.bizdate", ">=", begin);
			filter = filter.and("entry.bizdate", "<=", end);
		}
		// Use orgs of the account come from AccountBankHelper; a row org among them sees the
		// entries of every org.
		List<Long> useCompanies = AccountBankHelper.getUseCompanies((Long) accountBank.getPkValue());

		long orgId = org.getLong("id");
		// 当前组织不是账户使用组织时，按分录组织过滤
		if(!useCompanies.contains(orgId)) {
			filter = filter.and("entry.org", "=", orgId);
		}
		logger.info("filter:{}", filter);
		// 根据过滤条件去需要对账的结果集
		DynamicObjectCollection coll = QueryServiceHelper.query("cas_checkedresult", "id", filter.toArray());
		Set<Long> idSet = new HashSet<>(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			idSet.add(coll.get(i).getLong("id"));
		}
		return idSet;
	}

	/**
	 * Reloads the selected rows by id with only the fields the actions need; returns null for no
	 * selection and fewer objects than ids when rows were removed meanwhile.
	 */
	private DynamicObject[] getSelectedData() {
		List<Long> idList = getSelectedIdList();
		if (idList != null && idList.size() != 0) {
			// 查询单据
			return BusinessDataServiceHelper.load("cas_bankvccheck",
					"org,accountbank,currency,verifystatus,bizdate,bizdateend,bankcgsetting",
					new QFilter[]{new QFilter("id", "in", idList)});
		}
		return null;
	}

	@Override
	protected String getAcctEntity() {
		return "bd_accountbanks";
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The app id is resolved through AppMetadataCache, defaulting to cas; the provider uses it
		// in getOrgIds when no org is filtered.
		String appId = this.getView().getFormShowParameter().getAppId();
		if(EmptyUtil.isNotEmpty(appId)){
			appId = AppMetadataCache.getAppInfo(appId).getId();
		}else{
			appId = AppMetadataCache.getAppInfo("cas").getId();
		}
		args.setListDataProvider(new BankVCCheckListProvider(appId));
	}


	public void billRefresh() {
		// isfirst is cleared first so the refresh counts as a fresh first load and the provider's
		// before() prepares the data again.
		getPageCache().put("isfirst", null);
		getView().invokeOperation("refresh");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Default hyperlink handling is cancelled for every field; only the verifystatus and
		// baladjust links do something.
		args.setCancel(true);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if ("verifystatus".equals(fieldName)) {
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			Object pkId = billList.getFocusRowPkId();
			DynamicObject obj = null;
			// The focused row is loaded again so a row removed since the grid was drawn leads to a
			// refresh instead of opening stale data.
			DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck", "id,org,accountbank,currency,bizdate,bizdateend,verifystatus", new QFilter[]{new QFilter("id", "=", pkId)});
			if (bankChecks != null && bankChecks.length > 0) {
				obj = bankChecks[0];
			}
			if (obj == null) {
				getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。","BankVCCheckList_13",
						"fi-cas-formplugin",new Object[0]));
				args.setCancel(true);
				billRefresh();
				return;
			}

			DynamicObject org = obj.getDynamicObject("org");
			// Same rule as manual check: a non-authority org opens results only when its cs099
			// parameter is true, then the manual-check permission decides.
			boolean authorityAccount = AccountBankHelper.isAuthorityAccount(obj.getDynamicObject("accountbank"), org);
			if (!authorityAccount) {
				boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
				if(!isCanCheck){
					this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。","BankVCCheckList_15",
							"fi-cas-formplugin",new Object[0]));
					return;
				}
			}
			String appId = this.getView().getFormShowParameter().getAppId();
	        boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, org.getLong("id"), "cas_bankvccheck", "4730fc9f000008ae");
			if (hasPermission) {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("cas_checkresult");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.getOpenStyle().setTargetKey("tabap");
				parameter.setCustomParam("orgid", obj.getLong("org.id"));
				parameter.setCustomParam("accountbankid", obj.getLong("accountbank.id"));
				parameter.setCustomParam("currencyid", obj.getLong("currency.id"));
				parameter.setCustomParam("bizdate", getStartDate());
				parameter.setCustomParam("bizdateend", getEndDate());
				parameter.setCustomParam("verifystatus", obj.getBoolean("verifystatus"));
				parameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
				getView().showForm(parameter);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("您没有“银行存款对账”的“手工对账”的功能权限，可能是没有赋予当前“组织对账”权限，请联系管理员。","BankVCCheckList_6",
						"fi-cas-formplugin",new Object[0]));
			}

		} else if("baladjust".equals(fieldName)){
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			Object pkId = billList.getFocusRowPkId();
			DynamicObject obj = null;
			DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck", "id,baladjust,org", new QFilter[]{new QFilter("id", "=", pkId)});

			if (bankChecks != null && bankChecks.length > 0) {
				obj = bankChecks[0];
			}
			if (obj == null) {
				getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。","BankVCCheckList_13",
						"fi-cas-formplugin",new Object[0]));
				args.setCancel(true);
				billRefresh();
				return;
			}
			DynamicObject org = obj.getDynamicObject("org");
			String appId = this.getView().getFormShowParameter().getAppId();
	        boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, org.getLong("id"), "cas_balanceadjust", "47150e89000000ac");
			if (hasPermission) {
				DynamicObject balanceAjust = null;
				// The row stores the adjustment bill number; the balance adjustment is looked up
				// by that number and the first match is opened.
				DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus", new QFilter[]{new QFilter("billno", "=", obj.getString("baladjust"))});
				if (balances != null && balances.length > 0) {
					balanceAjust = balances[0];
				}
				if (balanceAjust == null) {
					getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。","BankVCCheckList_13",
							"fi-cas-formplugin",new Object[0]));
					args.setCancel(true);
					billRefresh();
					return;
				}
				String billstatus = balanceAjust.getString("billstatus");
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("cas_balanceadjust");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setPkId(balanceAjust.getPkValue());
				// Submitted or audited adjustments open read-only; other statuses keep the form's
				// default status.
				if (BillStatusEnum.SUBMIT.getValue().equals(billstatus) || BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
					parameter.setStatus(OperationStatus.VIEW);
				}
				getView().showForm(parameter);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("没有该组织余额调节表的操作权限，不能打开链接。","BankVCCheckList_8",
						"fi-cas-formplugin",new Object[0]));
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// A new search drops cached account sets and balances, so balances fetched for the
		// previous range are not merged into the new rows.
		this.getPageCache().put(CACHE_KEY_ACCOUNTS,null);
		this.getPageCache().put(CACHE_KEY_ACCT_CRY,null);
		this.getPageCache().put(CACHE_KEY_HISTORY_JOURNAL,null);
		this.getPageCache().put(CACHE_KEY_HISTORY_STATEMENT,null);
		getPageCache().put("isfirst", null);

		String orgIdsStr = getPageCache().get("selectedOrgIdList");
		// '[""]' is the serialised form of a blank org choice and is treated like no choice; every
		// bank org the user is authorised for is then cached instead.
		if ("[\"\"]".equals(orgIdsStr) || EmptyUtil.isEmpty(orgIdsStr)) {
			ListShowParameter listParam = (ListShowParameter) getView().getFormShowParameter();
			String appId = this.getView().getFormShowParameter().getAppId();
			if(EmptyUtil.isNotEmpty(appId)){
				appId = AppMetadataCache.getAppInfo(appId).getId();
			}else{
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId( Long.valueOf(RequestContext.get().getUserId()), appId,
					listParam.getBillFormId(), "47150e89000000ac");
			// 缓存所选组织
			this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(orgIds));
		}
	}

	@Override
	protected void cacheFirstSelectedOrg(FilterContainerInitArgs args)
	{
		// Runs only while no org list is cached: the org.id filter's non-blank defaults win, else
		// the login org when it is among the choices, else the first choice.
		if ( null == getCachedOrgList())
		{
			String firstOrgId = null;
			for (FilterColumn filterColumn : args.getCommonFilterColumns())
			{
				if ("org.id".equals(filterColumn.getFieldName()))
				{
					List<Object> defaultValues = filterColumn.getDefaultValues();
					if ( null != defaultValues && defaultValues.size() > 0 )
					{
						// Blank default values are dropped. Example: defaults '' and '100' leave
						// only '100'.
						selectedOrgIdList = defaultValues.stream().filter(t->StringUtils.isNotEmpty(t.toString())).map(item -> item.toString()).collect(Collectors.toList());
					}
					if(selectedOrgIdList==null||selectedOrgIdList.size()==0){
						selectedOrgIdList = new ArrayList<>();
						String loginOrg = String.valueOf(RequestContext.get().getOrgId());
						CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
						List<ComboItem> orgItems = commonFilterColumn.getComboItems();
						Optional<ComboItem> any = orgItems.stream().filter(item -> item.getValue().equals(loginOrg)).findFirst();
						if ( any.isPresent() )
						{
						    firstOrgId = any.get().getValue();
						}else if(orgItems.size()>0){
							firstOrgId = orgItems.get(0).getValue();
						}
						if(firstOrgId!=null){
							selectedOrgIdList.add(firstOrgId);
							// The single fallback org is also cached under org.id.
							getPageCache().put("org.id", firstOrgId);
						}
					}
					cacheSelectedOrgIdList(selectedOrgIdList);
					break;
				}
			}
		}
	}

	@Override
	protected void initFilterItems( FilterContainerInitArgs args )
	{
		// With no org chosen, every visible org is used so that the account and currency choices
		// are built for all of them.
		if ( selectedOrgIdList.size() < 1 )
		{
			// 用户没选组织，所有可见组织
			selectedOrgIdList.addAll(getAllOrgIdList(args));
		}

		acctsShow = getAcctsShowByOrg(selectedOrgIdList);

		List<ComboItem> acctItems = getAcctItems();

		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns())
		{
			CommonFilterColumn commonFilterColumn = ( CommonFilterColumn ) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();

			// The account status column keeps its own choices.
			if( "accountbank.acctstatus".equals(fieldName) ){
				continue;
			}
			// 账户类
			if( isBankAccountFilterColumn(fieldName) )
			{
				// Bank account and cash account columns get the same account choices and lose any
				// default value.
				List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
				listComboItem.clear();
				commonFilterColumn.setComboItems(acctItems);
				commonFilterColumn.setDefValue("");
			}
			else if( fieldName.startsWith("accountcash.") )
			{
				List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
				listComboItem.clear();
				commonFilterColumn.setComboItems(acctItems);
				commonFilterColumn.setDefValue("");
			}// 币种
			else if( fieldName.startsWith("currency.") )
			{
				List<ComboItem> currencyItems = getCurrencyItems();
				List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
				listComboItem.clear();
				commonFilterColumn.setComboItems(currencyItems);
				commonFilterColumn.setDefValue("");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		OperationResult result = args.getOperationResult();
		switch (operateKey) {
			case "autocheck":
				doResultOp(result);
				break;
			case "viewadjust":
				// The preview opens only when the operation did not fail with validation errors;
				// its default message is then hidden.
				if (!result.isSuccess() && (result.getValidateResult().errorSize() != 0)) {
					break;
				}
				args.getOperationResult().setShowMessage(false);
				viewAdjust();
				break;
			case "balanceadjust":
				BillList billList = this.getControl("billlistap");
				// After balance adjustment the grid data is reloaded without clearing isfirst,
				// unlike billRefresh.
				billList.refreshData();
				break;
			default:
				break;
		}
	}
	// 判断是否可以新增余额调节表
	private Boolean isCreateAdjustBalance(DynamicObject bankVc) {
		// Preview needs a cas_rec_edc record for the org, and the cached end date must not fall
		// before the begin date of its reconciliation period; each failure shows an error and
		// gives false.
		DynamicObject org = bankVc.getDynamicObject("org");
		QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{filterRecEdc});
		if(EmptyUtil.isEmpty(dynamicObject)){
			String msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织未启用对账，无需预览余额调节表。"
					,
							"BankVCCheckList_24", "fi-cas-formplugin",
							new Object[0]),
					bankVc.getDynamicObject("accountbank").getString("number"),bankVc.getDynamicObject("currency").getString("name"));
			getView().showErrorNotification(msg);
			return false;
		}
		String endDateStr = getPageCache().get("endDate");
		// The end date is parsed from the cache; viewAdjust makes sure it is not empty before
		// calling here.
		Date dateEnd = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
		DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
		Date startPeriodBegin = startPeriod.getDate("begindate");

		if (dateEnd.compareTo(startPeriodBegin) < 0) {
			String msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织当前结束日期早于启用对账期间第一日，无需预览余额调节表。"
					,
							"BankVCCheckList_25", "fi-cas-formplugin",
							new Object[0]),
					bankVc.getDynamicObject("accountbank").getString("number"),bankVc.getDynamicObject("currency").getString("name"));
			getView().showErrorNotification(msg);
			return false;
		}
		return true;
	}
	private void viewAdjust(){
		// Runs after a successful viewadjust operation or on Yes in the closed-account
		// confirmation; it reads the grid selection again and checks it.
		DynamicObject[] selectedData = this.getSelectedData();
		if (selectedData != null && selectedData.length == 1) {
			DynamicObject bankVc = selectedData[0];
			DynamicObject org = bankVc.getDynamicObject("org");
			DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
			if (!AccountBankHelper.isAuthorityAccount(accountBank, org)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”不是账户“%2$s”的管理权组织，不允许预览账户余额调节表。"
						,
						"BankVCCheckList_14", "fi-cas-formplugin",
						new Object[0]),
						bankVc.getDynamicObject("org").getString("name"), bankVc.getDynamicObject("accountbank").getString("bankaccountnumber")), 10000);
				return;
			}
			String endDateStr = getPageCache().get("endDate");
			if (CasHelper.isEmpty(endDateStr)) {
				getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。","BankVCCheckList_20",
						"fi-cas-formplugin",new Object[0]), 2000);
				return;
			}
			//判断是否可以新增余额调节表
			boolean flag = isCreateAdjustBalance(bankVc);
			if(!flag){
				return;
			}
			Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId("cas_balanceadjust");
			parameter.setCustomParam("org", org.getLong("id"));
			parameter.setCustomParam("accountbank", accountBank.getLong("id"));
			parameter.setCustomParam("currency", bankVc.getDynamicObject("currency").getLong("id"));
			// The adjustment form gets ids and the end date passed through DateUtils.getBeforeDate
			// with the current time, and opens for editing in a new tab.
			parameter.setCustomParam("enddate", DateUtils.getBeforeDate(endDate, new Date()));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setStatus(OperationStatus.EDIT);
			getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。","BankVCCheckList_5_1",
					"fi-cas-formplugin",new Object[0]), 2000);
		}
	}

	/**
	 * 根据返回结果解析错误信息
	 * @param operationResult
	 * @return
	 */
	public static String decodeMultiErrorMsg(OperationResult operationResult) {
		// 按消息去重
		List<IOperateInfo> uniqueErrorInfos = (List<IOperateInfo>) operationResult
				.getAllErrorOrValidateInfo()
				.stream()
				.collect(Collectors.collectingAndThen(
						Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new)
				);
		// Messages were de-duplicated by text through a TreeSet, which also sorts them; at most
		// the first five in that order are joined with no separator, and an empty result becomes
		// the no-result message. Example: messages B, A, B give 'AB'.
		StringBuilder buf = new StringBuilder();
		int len = uniqueErrorInfos.size();
		for (int i = 0; i < 5 && i < len; i++) {
			buf.append(uniqueErrorInfos.get(i).getMessage());
		}
		String result = buf.toString();
		if ( StringUtils.isEmpty( result)) {
			result = ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。","BankVCCheckList_17", "fi-cas-formplugin", new Object[]{});
		}
		return result;
	}

	/**
	 * 获取用户选中数据的id列表
	 *
	 * @return
	 */
	protected List<Long> getSelectedIdList() {
		// Primary keys are cast to Long; an empty selection gives an empty list, which
		// getSelectedData turns into null.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		List<Long> idList = new ArrayList<Long>(selectedRows.size());
		for (ListSelectedRow listSelectedRowValue : selectedRows) {
			idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
		}
		return idList;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("checkresultclose".equalsIgnoreCase(e.getActionId())) {
			billRefresh();
		}
	}

	/**
	 * List data provider of this page: it stores the search bounds and pageId in the page cache,
	 * drops filters the base query is not given, and for each load fills balances, check status
	 * and the latest balance adjustment into the rows and writes them to t_cas_bankvccheck. It
	 * shares the page cache with the outer plugin through BankVCCheckList.this.
	 */
	class BankVCCheckListProvider extends BeforeQueryListDataProvider{

		/**
		 * Start of the last requested page; before() only prepares data while it is 0 or less.
		 */
		private int tempStart = 0;
		/**
		 * Replaced by the constructor with the app id resolved in beforeCreateListDataProvider.
		 */
		private String appId = "cas";

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// The cached balance maps are read on every page request, so values from getBalance
			// appear on any page.
			String hisJalStr = BankVCCheckList.this.getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
			Map<String, String > hisJarMap = EmptyUtil.isEmpty(hisJalStr)?new HashMap<String, String>():(Map<String, String>) SerializeUtils.fromJsonString(hisJalStr, Map.class);

			// orgPeriod is rebuilt on each request from the orgs cached for the page; isVery reads
			// it.
			orgPeriod = BankVCCheckList.this.getOrgPeriod();
			String hisSatStr = BankVCCheckList.this.getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
			Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr)?new HashMap<String, String>():(Map<String, String>) SerializeUtils.fromJsonString(hisSatStr, Map.class);

			tempStart = start;
			List<QFilter> filterList = getQFilters();
			List<QFilter> filterListNew = new ArrayList<>();
			if (filterList != null && !filterList.isEmpty()) {
				Iterator<QFilter> it = filterList.iterator();
				while (it.hasNext()) {
					QFilter singleFilter = it.next();
					String property = singleFilter.getProperty();
					// 去除银行名称、币别名称、组织编码的过滤条件
					if (!property.startsWith("accountbank.bank.name")
							&& !property.startsWith("currency.name")
							&& !property.startsWith("org.number")) {
						filterListNew.add(singleFilter);
					}
				}
			}
			super.setFilterList(filterListNew);
			super.setClazzName("BankVCCheckList");
			boolean isDynamicFilter = super.isDynamicFilter();
			// Exclusions based on cs099 are added to the filter list before either branch queries.
			preAddSearchFilter();
			if(!isDynamicFilter){
				// Without a dynamic filter only the requested page is loaded, completed by
				// modifyData and written back on a background thread, so the grid does not wait
				// for the update.
				DynamicObjectCollection data = super.getData(start,limit);
				if(data == null || data.size() == 0){ return data;}
				try{
					modifyData(hisJarMap,hisSatMap,data,true);
				} catch (Exception e){
					logger.error(e);
					throw new KDException(BosErrorCode.systemError,new Object[]{e});
				}
				return data;
			}else{
				// With a dynamic filter the filters are set aside and the whole matching set is
				// read as a DataSet, completed and written synchronously; then the filters are
				// restored and the page is read, so filtering on the stored balance and status
				// columns sees the new values.
				super.deleteQFilters();
				super.beforeGetData();
				DataSet data = null;
				try{
					ORM orm = ORM.create();
					data = orm.queryDataSet(BankVCCheckList.class.getName(), "cas_bankvccheck",
							"id,accountbank,currency,org,journalamt,stmtamtdesc,stmtamt,verifystatus,adjuststatus,baladjust,bizdate",
							getQFilters().toArray(new QFilter[]{}));
					modifyDataSet(hisJarMap,hisSatMap,data,false);
				} catch (Exception e){
					logger.error(e);
					throw new KDException(BosErrorCode.systemError,new Object[]{e});
				} finally {
					if(data != null){
						data.close();
					}
				}
				// 还原过滤条件
				super.backFilters();
				DynamicObjectCollection returnData = super.getData(start,limit);
				// modifyDataSet stores zero amounts as 0; here zero values on the returned page
				// are swapped for 1E-10, the same display value modifyData uses.
				BigDecimal smallAmt = new BigDecimal("0.0000000001");
				returnData.forEach(
						o->{
							BigDecimal journalAmt = o.getBigDecimal("journalamt");
							boolean isJournalAmtZero = journalAmt != null &&
									journalAmt.compareTo(BigDecimal.ZERO) == 0;
							if(isJournalAmtZero){
								o.set("journalamt",smallAmt);
							}
							BigDecimal stmtAmt = o.getBigDecimal("stmtamt");
							boolean isStateAmtZero = stmtAmt != null &&
									stmtAmt.compareTo(BigDecimal.ZERO) == 0;
							if(isStateAmtZero){
								o.set("stmtamt",smallAmt);
							}
						}
				);
				return returnData;
			}
		}
		private void preAddSearchFilter(){
			// Org ids come from the org filters; with none, the orgs of the rows matching the
			// other filters are used instead.
			List<Long> filterOrgIds = getQFiltersOrgIds();
			if( !filterOrgIds.isEmpty()){
				preAddSearchLimite(filterOrgIds);
			}else{
				preAddSearchUnlimite();
			}
		}

		/**
		 * 未指定组织时，取查询结果中的组织逐个判断
		 */
		private void preAddSearchUnlimite(){
			// Date and org conditions are removed so that every org in the remaining result is
			// considered.
			List<QFilter> qFilters = modifyQFilters();
			DynamicObjectCollection dataCollection = QueryServiceHelper
					.query("cas_bankvccheck", "id,org.id as orgid", qFilters.toArray(new QFilter[0]));
			if(dataCollection.isEmpty()){return;}
			Set<Long> orgIds = dataCollection.stream().map(o->o.getLong("orgid"))
					.collect(Collectors.toSet());
			List<Long> orgList = new ArrayList<>(orgIds);
			//逐个组织判断是否需要添加过滤条件
			preAddSearchLimite(orgList);
		}

		/**
		 * 对不允许账户使用权组织对账(cs099)的组织添加过滤条件
		 */
		private void preAddSearchLimite(List<Long> filterOrgIds){
			// Only orgs returned by this lookup get the extra exclusion; an empty set leaves the
			// filters as they are.
			Set<Long> disPermitOrgIds = SystemParameterHelper.loadBatchAppCS099ParameterByOrgIds(filterOrgIds);
			if(disPermitOrgIds.isEmpty()){return;}
			addCheckIdsToFilter(disPermitOrgIds);
		}

		/**
		 * 排除账户创建组织与资金组织不一致的记录
		 */
		private void addCheckIdsToFilter(Set<Long> disPermitOrgIds){
			// Rows of those orgs are searched without date or org limits, and each row whose
			// account create org differs from its org is excluded by id. Example: org 5 with one
			// account created by org 5 and one by org 9 keeps the first row and hides the second.
			List<QFilter> qFilters = modifyQFilters();
			QFilter orgFilter = new QFilter("org","in",disPermitOrgIds);
			qFilters.add(orgFilter);
			DynamicObjectCollection dataCollection = QueryServiceHelper
					.query("cas_bankvccheck",
							"id,accountbank.createorg as createorgid,org.id as orgid",
							qFilters.toArray(new QFilter[0]));

			List<Long> notInIds = new ArrayList<>(10);
			dataCollection.forEach(
					dCollection ->{
						Long orgId = dCollection.getLong("orgid");
						Long checkId = dCollection.getLong("id");
						Long createOrgId = dCollection.getLong("createorgid");
						if(!createOrgId.equals(orgId)){
							notInIds.add(checkId);
						}
					}
			);
			if(notInIds.size()>0){
				QFilter qFilter = new QFilter("id","not in",notInIds);
				// The not-in condition goes into the provider's live filter list, so the following
				// query applies it.
				getQFilters().add(qFilter);
			}
		}

		/**
		 * 从过滤条件中取组织ID，组织名称条件另行查询组织
		 * @return
		 */
		private List<Long> getQFiltersOrgIds(){
			// Works on a copy of the filters; an org condition's value is cast to a collection of
			// ids, and an org.name condition is resolved to ids through matching list rows.
			List<QFilter> qFilters = new ArrayList<>(getQFilters());
			List<Long> orgIds = new ArrayList<>(10);
			QFilter orgNameQFilter = null;
			for(QFilter qFilter : qFilters){
				String org = qFilter.getProperty();
				if("org".equals(org)){
					Collection<Long> value = (Collection<Long>) qFilter.getValue();
					orgIds.addAll(value);
				}
				if("org.name".equals(org)){ orgNameQFilter = qFilter;}
			}
			// 按组织名称查询组织
			if(orgNameQFilter != null){
				DynamicObjectCollection dataCollection = QueryServiceHelper
						.query("cas_bankvccheck", "id,org.id as orgid",
								new QFilter[]{orgNameQFilter});
				Set<Long> setOrgIds = dataCollection.stream().map(o->o.getLong("orgid")).collect(Collectors.toSet());
				orgIds.addAll(setOrgIds);
			}
			return orgIds;
		}

		/**
		 * 去除日期、组织相关的过滤条件
		 */
		private List<QFilter> modifyQFilters(){
			// Returns a copy without bizdate, org and org.name conditions; the provider's own list
			// is left as it is.
			List<QFilter> qFilters = new ArrayList<>(getQFilters());
			List<QFilter> rmFilter = new ArrayList<>(10);
			for(QFilter qFilter : qFilters){
				String property = qFilter.getProperty();
				// 移除 bizdate、org、org.name 过滤条件
				if("bizdate".equals(property)||"org".equals(property)||"org.name".equals(property)){
					rmFilter.add(qFilter);
				}
			}
			qFilters.removeAll(rmFilter);
			return qFilters;
		}



		/**
		 * 补充列表数据的余额及对账状态，并更新到数据库
		 * @param hisJarMap
		 * @param hisSatMap
		 * @param data
		 * @param isAsync 是否异步更新
		 */
		private void modifyData(Map<String, String> hisJarMap, Map<String, String> hisSatMap, DynamicObjectCollection data, boolean isAsync){
			// Dates come from the page cache, with defaults when no search stored them.
			Date endDate =  BankVCCheckList.this.getEndDate();
			Date beginDate = BankVCCheckList.this.getStartDate();
			HashSet<Long> accountIds = new HashSet<>();
			//获取待查询银企数据id
			data.forEach(
					o->{
						// Account ids of the page are collected first so the adjustment and status
						// maps are each built with one query for the whole page.
						if (o.containsProperty("accountbank")) {
							// 银行账号，在异步时需取id
							DynamicObject accountBank = o.getDynamicObject("accountbank");
							if(EmptyUtil.isNoEmpty(accountBank)){
								accountIds.add(accountBank.getLong("id"));
							} 
							else {
								long accountId = o.getLong("accountbank_id");
								accountIds.add(accountId);
							}
						} else if (o.containsProperty("accountbank_id")) {
							// 银行账号，在异步时需取id
							long accountId = o.getLong("accountbank_id");
							accountIds.add(accountId);
						}
					}
			);

			Iterator<DynamicObject> iterator = data.iterator();
			List<Object[]> batchParam = new ArrayList<>(64);
			BigDecimal smallAmt = new BigDecimal("0.0000000001");
			Map<String, Object> balanceAdjustMap = getBalanceAdjust(accountIds,beginDate, endDate);
			Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);
			Map<String, String> bankJournalStatusMap = getBankJournalStatus(accountIds, endDate);
			Set<Long> ids = new HashSet<>(data.size());
			while (iterator.hasNext()){
				DynamicObject row = iterator.next();
				// 判断币别对象是否存在
				DynamicObject currency = row.getDynamicObject("currency");
				// 使用账户id&币别id来记录余额
				if (!row.containsProperty("accountbank")) { continue; }
				String accountbankId = "";
				if (row.containsProperty("accountbank")) {
					// 银行账号，在异步时需取id
					DynamicObject accountBank = row.getDynamicObject("accountbank");
					if(EmptyUtil.isNoEmpty(accountBank)){
						Long accountId = accountBank.getLong("id");
						accountbankId = String.valueOf(accountId);
					}
				} else if (row.containsProperty("accountbank_id")) {
					// 银行账号，在异步时需取id
					Long accountId = row.getLong("accountbank_id");
					accountbankId = String.valueOf(accountId);
				}
				if("".equals(accountbankId)){ logger.info("accountbankId is null::id:{}",row.getLong("id")); continue; }
				if (currency == null) { continue; }
				// 获取组织
				DynamicObject org = row.getDynamicObject("org");
				Long orgId = org.getLong("id");
				String currencyid = currency.getString("id");
				String key = accountbankId + '-' + currencyid;
				//获取设置余额,针对于为0的情况，首次建立，不能与未计算或未建立对账初始的情况等同，或者计算出的余额本来就为0的情况，所以得让0， null，未设置判断的值不一样
				//日志余额
				BigDecimal journalAmt =  EmptyUtil.isEmpty(hisJarMap.get(key)) ? null : new BigDecimal(hisJarMap.get(key));
				boolean isZero = hisJarMap.containsKey(key) && journalAmt == null ||
						journalAmt != null && journalAmt.compareTo(BigDecimal.ZERO) == 0;
				if (isZero) {
					journalAmt = smallAmt;
				}
				row.set("journalamt",journalAmt );
				//回单余额
				BigDecimal statmAmt = EmptyUtil.isEmpty(hisSatMap.get(key)) ? null : new BigDecimal(hisSatMap.get(key));
				boolean isStatementZero = hisSatMap.containsKey(key) && statmAmt == null ||
						statmAmt != null && statmAmt.compareTo(BigDecimal.ZERO) == 0;
				String zeroDesc = "";
				if (isStatementZero) {
					// A zero statement balance also gets a text reason looked up in the statement
					// map.
					zeroDesc = getZeroDesc(hisSatMap, accountbankId, currencyid,org.getString("name"));
					statmAmt = smallAmt;
				}
				row.set("stmtamtdesc",zeroDesc);
				row.set("stmtamt", statmAmt);
				// True when any unchecked statement or journal record of the pair exists up to the
				// end date; isVery may still turn it false.
				boolean verifyStatus = bankStatementStatusMap.get(key) != null || bankJournalStatusMap.get(key) != null;
				row.set("verifystatus",isVery(orgId, verifyStatus, endDate));
				// adjuststatus is true when a balance adjustment of the pair falls in the search
				// range; baladjust gets its bill number and bizdate its date.
				row.set("adjuststatus", null != balanceAdjustMap.get(key));
				row.set("baladjust", balanceAdjustMap.get(key));
				String bizDateKey = key + "-bizdate";
				row.set("bizdate", balanceAdjustMap.get(bizDateKey));
				ids.add(row.getLong("id"));

				// Parameter order follows the UPDATE in updateData: journal, statement, verify
				// status, adjust status, adjustment number, zero reason, date, and the id last,
				// which updateData reads back. Null amounts are written as 0 and a missing
				// adjustment number as a space character.
				batchParam.add(
						new Object[]{
								journalAmt == null ? new BigDecimal("0"):journalAmt,
								statmAmt == null ? new BigDecimal("0"):statmAmt,
								isVery(orgId,verifyStatus,endDate),
								null != balanceAdjustMap.get(key),
								balanceAdjustMap.get(key) == null ? ' ':balanceAdjustMap.get(key),
								zeroDesc,
								balanceAdjustMap.get(bizDateKey),
								row.getLong("id")
						}
				);
			}
			if(batchParam.size() > 0){
				// 更新银企对账数据
				updateBankVc(batchParam, ids,isAsync);
			}
		}

		/**
		 * dataset 处理余额计算
		 * @param hisJarMap
		 * @param hisSatMap
		 * @param data
		 * @param isAsync
		 */
		private void modifyDataSet(Map<String, String> hisJarMap, Map<String, String> hisSatMap, DataSet data, boolean isAsync){
			Date endDate =  BankVCCheckList.this.getEndDate();
			Date beginDate = BankVCCheckList.this.getStartDate();
			HashSet<Long> accountIds = new HashSet<>(16);
			//组织ID
			Set<Long>  orgIds = new HashSet<>(16);
			// The rows are iterated again below, so this first pass runs over a copy of the
			// DataSet.
			for (Row row : data.copy()) {
				long accountId = row.getLong("accountbank");
				accountIds.add(accountId);
				orgIds.add(row.getLong("org"));
			}
			if(accountIds.size() == 0){
				return;
			}
			QFilter qFilter = new QFilter("id", "in", orgIds);
			// Org names are loaded once for the zero-balance reasons; an org missing from the
			// result simply gets no reason.
			Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name", new QFilter[]{qFilter});
			// Zero balances, and keys present without a value, are written as 0 in this path;
			// getData swaps in the display value afterwards.
			BigDecimal smallAmt = new BigDecimal("0");
			Map<String, Object> balanceAdjustMap = getBalanceAdjust(accountIds,beginDate, endDate);
			Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);
			Map<String, String> bankJournalStatusMap = getBankJournalStatus(accountIds, endDate);
			List<Object[]> batchParam = new ArrayList<>(64);
			Set<Long> ids = new HashSet<>(64);
			//DataSet查出来的
			for (Row row : data) {
				String accountbankId = String.valueOf(row.getLong("accountbank"));
				if (!StringUtils.isEmpty(accountbankId)) {
					String currencyId = String.valueOf(row.getLong("currency"));
					if (!StringUtils.isEmpty(currencyId)) {
						String key = accountbankId + '-' + currencyId;
						//获取设置余额,针对于为0的情况，首次建立，不能与未计算或未建立对账初始的情况等同，或者计算出的余额本来就为0的情况，所以得让0， null，未设置判断的值不一样
						//日志余额
						BigDecimal journalAmt =  EmptyUtil.isEmpty(hisJarMap.get(key)) ? null : new BigDecimal(hisJarMap.get(key));
						boolean isZero = hisJarMap.containsKey(key) && journalAmt == null ||
								journalAmt != null && journalAmt.compareTo(BigDecimal.ZERO) == 0;
						if (isZero) {
							journalAmt = smallAmt;
						}
						//回单余额
						BigDecimal statmAmt = EmptyUtil.isEmpty(hisSatMap.get(key)) ? null : new BigDecimal(hisSatMap.get(key));
						boolean isStatementZero = hisSatMap.containsKey(key) && statmAmt == null ||
								statmAmt != null && statmAmt.compareTo(BigDecimal.ZERO) == 0;
						String zeroDesc = "";
						long orgId = row.getLong("org");
						DynamicObject org = orgs.get(orgId);
						if (isStatementZero) {
							if(org != null) {
								zeroDesc = getZeroDesc(hisSatMap, accountbankId, currencyId,org.getString("name"));
							}
							statmAmt = smallAmt;
						}
						boolean verifyStatus = bankStatementStatusMap.get(key) != null || bankJournalStatusMap.get(key) != null;
						String bizDateKey = key + "-bizdate";
						ids.add(row.getLong("id"));

						// Unlike modifyData the rows themselves are not changed; only update
						// parameters are built, in the same order.
						batchParam.add(
								new Object[]{
										journalAmt == null ? new BigDecimal("0"):journalAmt,
										statmAmt == null ? new BigDecimal("0"):statmAmt,
										isVery(orgId,verifyStatus,endDate),
										null != balanceAdjustMap.get(key),
										balanceAdjustMap.get(key) == null ? ' ':balanceAdjustMap.get(key),
										zeroDesc == null ? ' ':zeroDesc,
										balanceAdjustMap.get(bizDateKey),
										row.getLong("id")
								}

						);
					}
				}
			}
			if(batchParam.size() > 0){
				// 同步更新银企对账数据
				updateBankVc(batchParam, ids,false);
			}

		}

		/**
		 * 对账单余额为0时,组装余额为0的原因；
		 * @param hisSatMap:存放余额的map
		 * @param accountBankId：账户ID
		 * @param currencyId：币种ID
		 * @param orgName：组织名称
		 * @return
		 */
		private String getZeroDesc(Map<String, String> hisSatMap, String accountBankId, String currencyId, String orgName){
			// Looks for an account-level reason under 'accountId-zeroDesc', then under
			// 'accountId-currencyId-zeroDesc'; codes 1, 2 and 3 become localized reasons naming
			// the org, any other value is returned as stored, and no entry gives null.
			String desc = "";
			//先获取账户维度的余额为0原因
			String  key = accountBankId + "-" + "zeroDesc";
			desc = hisSatMap.get(key);
			if(EmptyUtil.isEmpty(desc)){
				//获取账户+币种维度的原因
				key = accountBankId + "-" + currencyId + "-" + "zeroDesc";
				desc = hisSatMap.get(key);
			}
			if("1".equals(desc)){
				desc = String.format(ResManager.loadKDString("银行对账单余额为0的原因：“%s”未启用银企对账功能。"
						,
								"ZeroDesc_1", "fi-cas-formplugin",
								new Object[0]),orgName);
			}else if("2".equals(desc)){
				desc = String.format(ResManager.loadKDString("银行对账单余额为0的原因：“%s”的对账启用期间未进行对账初始化或者未结束对账初始化。"
						,
								"ZeroDesc_2", "fi-cas-formplugin",
								new Object[0]),orgName);
			}else if("3".equals(desc)){
				desc = String.format(ResManager.loadKDString("银行对账单余额为0的原因：“%s”当前查询日期范围未启用银企对账功能。"
						,
								"ZeroDesc_3", "fi-cas-formplugin",
								new Object[0]),orgName);
			}
			return desc;
		}

		/**
		 * 汇总时去除日期过滤条件
		 */
		public List<SummaryResult> getSummaryResults(){
			QueryBuilder queryBuilder = super.getQueryBuilder();
			// bizdate conditions are removed from the provider's own filter list, not a copy,
			// before the summary query is built from it.
			getQFilters().removeIf(o -> o.getProperty().equals("bizdate"));
			queryBuilder.setFilters(getQFilters().toArray(new QFilter[0]));
			return SumQuery.getSummaryResults(queryBuilder);
		}


		private boolean isVery(Long orgId, boolean verifyStatus, Date endDate){
			// Returns verifyStatus unchanged except in one case: it is true, the org has a period
			// in orgPeriod, and the end date is before that period's begin date, which gives
			// false. Example: an end date one day before the period begin with unchecked records
			// gives false.
			if(orgPeriod == null){
				return verifyStatus;
			}
			if(!orgPeriod.containsKey(orgId)){
				return verifyStatus;
			}
			if(!verifyStatus){
				return verifyStatus;
			}
			DynamicObject period = orgPeriod.get(orgId);
			if ( period == null || EmptyUtil.isEmpty(period)) {
				return verifyStatus;
			}
			Date pEndDate = period.getDate("begindate");
			if(endDate.getTime() < pEndDate.getTime()){
				//当期间早于对账启动期间，直接返回false,设置字段为未对账
				return false;
			}

			return verifyStatus;
		}

		/**
		 * 更新对账列表数据，可选异步
		 * @param batchParam
		 * @param ids
		 * @param isAsync
		 */
		private void updateBankVc(List<Object[]> batchParam, Set<Long> ids, boolean isAsync){
			// The async path runs once on a pool thread with the request context carried over, and
			// the caller does not wait; a failure there does not reach the user.
			if(isAsync){
				ThreadPools.executeOnceIncludeRequestContext("BankVcUpdate",
						() -> {BankVCCheckList.this.updateData(batchParam,ids);}
				);
			}else{
				BankVCCheckList.this.updateData(batchParam,ids);
			}
		}

		BankVCCheckListProvider(String appId){this.appId = appId;}

		@Override
		public void before() {
			// Preparation runs only for the first page of a fresh load, with tempStart 0 and no
			// isfirst in the page cache; pageId is stored once per page and later used by the list
			// export filter.
			if(tempStart <=0 && BankVCCheckList.this.getPageCache().get("isfirst") == null){
				if(BankVCCheckList.this.getPageCache().get("pageId") == null){
					BankVCCheckList.this.getPageCache().put("pageId",pageId);
				}
				super.before();
			}
		}

		@Override
		public void doProcess() {
			// Writes the resolved search bounds into the page cache as 'yyyy-MM-dd HH:mm:ss';
			// every other reader of endDate and beginDate depends on this step, and a null bound
			// leaves the earlier cached value in place.
			if(dateFilterEnd != null){
				BankVCCheckList.this.getPageCache().put("endDate",DateUtils.formatString(dateFilterEnd,"yyyy-MM-dd HH:mm:ss"));
			}
			if(dateFilterBegin != null){
				BankVCCheckList.this.getPageCache().put("beginDate", DateUtils.formatString(dateFilterBegin,"yyyy-MM-dd HH:mm:ss"));
			}

		}

		@Override
		protected List<Long> getOrgIds(QFilter filter){
			// Orgs from the filter are narrowed to those with finished cash management init; with
			// none in the filter every bank org the user may view is used. Narrowing can leave the
			// list empty.
			List<Long> orgIds = super.getOrgIds(filter);
			if(orgIds.size() > 0){
				DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id",
						new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("isfinishinit", "=","1")});
				orgIds.clear();
				orgIds.addAll(OrgHelper.getIdList(coll));
			}else{
				Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_bankvccheck", "47150e89000000ac");
				orgIds = new ArrayList<>(orgList);
			}
			return orgIds;
		}

		/**
		 获取银行对账单中存在未勾对记录的账户和币种
		 */
		private Map<String, String> getBankStatementStatus(HashSet<Long> accountBankIdList, Date endDate)  {
			Map<String, String> map = new HashMap<>();
			// nextDay is the start of the day after endDate, so '< nextDay' takes in the whole end
			// day whatever its time part.
			Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate),1);
			QFilter filter = new QFilter("accountbank", "in", accountBankIdList).and(new QFilter("ischeck", "=", "0"))
					.and(new QFilter("bizdate", "<", nextDay))
					.and(new QFilter("isbank", "=", "1"))
					.and(new QFilter("isvalid", "=", "1"));
			try(DataSet dataSet = ORM.create().queryDataSet("getBankStatementStatus",
					"cas_bankstatement", "accountbank,currency", filter.toArray(),
					null,-1, WithDistinctable.get())){
				for (Row row : dataSet) {
					String key = row.getString("accountbank") + '-' + row.getString("currency");
					map.put(key,"true");
				}
			}
			return map;
		}
		/**
		 获取银行日记账中存在未勾对记录的账户和币种
		 */
		private Map<String, String> getBankJournalStatus(HashSet<Long> accountBankIdList, Date endDate) {
			Map<String, String> map = new HashMap<>();
			// Same as the statement check but on journal bookdate, without the isbank condition.
			Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate),1);
			QFilter filter = new QFilter("accountbank", "in", accountBankIdList).and(new QFilter("ischeck", "=", "0"))
					.and(new QFilter("bookdate", "<", nextDay)).and(new QFilter("isvalid", "=", "1"));
			try(DataSet dataSet = ORM.create().queryDataSet("getBankJournalStatus",
					"cas_bankjournal", "accountbank,currency", filter.toArray(),
					null,-1, WithDistinctable.get())){
				for (Row row : dataSet) {
					String key = row.getString("accountbank") + '-' + row.getString("currency");
					map.put(key,"true");
				}
			}
			return map;
		}

		private Map<String, Object> getBalanceAdjust(HashSet<Long> accountBankIdList, Date beginDate, Date endDate) {
			QFilter qFilter = new QFilter("bankaccount", "in", accountBankIdList);
			// Adjustments with a non-zero period, dated from the begin date up to a bound derived
			// from the day after the end date, are read newest first.
			Date eDate = DateUtils.getDataFormat(DateUtils.getNextDay(endDate,1),true);
			qFilter.and(new QFilter("bizdate", "<", eDate).and("bizdate", ">=", beginDate)).and(new QFilter("period", "!=", 0));
			DynamicObjectCollection dataSet = QueryServiceHelper.query("cas_balanceadjust",
					"bankaccount,currency,billno,bizdate", qFilter.toArray(), "bizdate desc");
			Map<String, Object> map = new HashMap<>();
			if (dataSet != null && dataSet.size() > 0) {
				// 按账户-币种分组，取业务日期最新的一条
				Map<String, List<DynamicObject>> groupDataSet = dataSet.stream().collect(Collectors.groupingBy(o -> o.getString("bankaccount") + '-' + o.getString("currency")
				));
				groupDataSet.forEach((key, value) -> {
					map.put(key,value.get(0).getString("billno"));
					String bizDateKey = key + "-bizdate";
					map.put(bizDateKey,value.get(0).getDate("bizdate"));
				});
			}
			return map;
		}


		@Override
		protected String[] getDynamicFields() {
			// Fields the base provider treats as dynamic; they match columns written by
			// updateData.
			return BankVCCheckList.dynamicFields;
		}

		/**
		 * Org id to reconciliation period, filled in getData from getOrgPeriod and read by isVery.
		 */
		private Map<Long, DynamicObject> orgPeriod = new HashMap<>(16);

	}

	/**
	 * 批量更新银行存款对账数据
	 * @param batchParam
	 * @param ids
	 */
	private void updateData(List<Object[]> batchParam, Set<Long> ids){
		// Writes only ids not already being written by another request, as tracked in the shared
		// cache.
		if(ids.size() == 0){ return; }
		String strCacheIds = (String) cache.get(CACHE_BANK_CHECK_IDS);
		logger.info("=======before cache bank check ids:{}",strCacheIds);
		Set<Long> cacheIds = new HashSet<>(64);
		if(StringUtils.isNotEmpty(strCacheIds)){
			//先查询一下，不能删除正在更新的id
			cacheIds = JSONObject.parseObject(strCacheIds, Set.class);
		}
		boolean doAsync  = false;
		if(cacheIds.size() > 0){
			// 剔除其他请求正在更新的记录
			doAsync = ids.removeAll(cacheIds);
		}
		if(ids.size() > 0){
			try{
				// 只保留本次需要更新的参数
				List<Object[]> removeObjects = new ArrayList<>(batchParam.size());
				// Parameter rows are matched by their last element, the id, so rows for skipped
				// ids are dropped.
				for(Object[] objects : batchParam ){
					Long id = (Long) objects[objects.length-1];
					if(!ids.contains(id)){
						removeObjects.add(objects);
					}
				}
				batchParam.removeAll(removeObjects);
				cacheIds.addAll(ids);
				String newCacheIds = JSONArray.toJSONString(cacheIds);
				// 记录正在更新的id
				cache.put(CACHE_BANK_CHECK_IDS,newCacheIds,timeout);
				if(batchParam.size()>0){
					String sql = "UPDATE t_cas_bankvccheck SET fjournalamt = ?, fstmtamt = ?, " +
							"fverifystatus = ?, fadjuststatus = ?, fbaladjust = ?, fstmtamtdesc = ?, fbizdate = ? " +
							"WHERE fid = ?";
					DB.executeBatch(DBRouteConst.cas, sql, batchParam);
				}
			} catch(Exception e) {
				logger.error("update bank check table error:", e);
				throw new KDException(BosErrorCode.systemError,new Object[]{e});
			} finally {
				// The cache is read again because other requests may have changed it meanwhile;
				// only this request's ids are removed. Example: cache {1,2,3,9} after another
				// request added 9, minus {1,3}, gives {2,9}.
				strCacheIds = (String) cache.get(CACHE_BANK_CHECK_IDS);
				if(StringUtils.isNotEmpty(strCacheIds)){
					// 重新读取缓存后移除本次更新的id
					cacheIds = JSONObject.parseObject(strCacheIds, Set.class);
				}

				cacheIds.removeAll(ids);
				String jsonIds = JSONArray.toJSONString(cacheIds);

				cache.put(CACHE_BANK_CHECK_IDS,jsonIds,timeout);
			}
			logger.info("=======end cache bank check ids:{}",(Object) cache.get(CACHE_BANK_CHECK_IDS));
			if(doAsync){
				this.getView().showTipNotification(ResManager.loadKDString("并发下数据存在更新，请刷新界面获取最新数据。",
						"BankVCCheckList_28", "fi-cas-formplugin",new Object[0]));
			}
		}
	}
	/**
	 * 日记帐余额计算
	 * @param datas
	 * @return
	 */
	private Map<String,BigDecimal> getAccountBalance(DynamicObject[] datas, Date endDate) {
		// Returns null for no rows; getBalance then skips the journal merge.
		if (datas == null || datas.length == 0) { return null; }
		Map<String,BigDecimal> map = new HashMap<>();
		Set<Long> accountIds = new HashSet<>(16);
		for (DynamicObject data : datas) {
			DynamicObject accountBank = data.getDynamicObject("accountbank");
			DynamicObject currency = data.getDynamicObject("currency");
			if (accountBank == null || currency == null) { continue; }
			long accountBankId = accountBank.getLong("id");
			accountIds.add(accountBankId);
		}
		// Authority org sets are fetched once for all accounts, then each pair's journal balance
		// is computed on its own with that account's set.
		Map<Long, Set<Long>> userAuthorityAccountIds = AccountBankHelper.getUserAuthorityOrgsByAccIds(accountIds);
		for (DynamicObject data : datas) {
			DynamicObject accountBank = data.getDynamicObject("accountbank");
			DynamicObject currency = data.getDynamicObject("currency");
			if (accountBank == null || currency == null) { continue; }
			long accountBankId = accountBank.getLong("id");
			long currencyId = currency.getLong("id");
			// Same 'accountId-currencyId' key as the other balance maps.
			String acKey = String.valueOf(accountBankId) + '-' + currencyId;
			Set<Long> authorAccountIds = userAuthorityAccountIds.get(accountBankId);
			BigDecimal bankBalance = balanceCountService.getJournalBalanceByAccount(Long.valueOf(accountBankId), Long.valueOf(currencyId), endDate, authorAccountIds);
			map.put(acKey, bankBalance);
		}
		return map;
	}

	private Map<Long, DynamicObject>getOrgPeriod(){
		// 加入组织限制
		List<Object> orgIds = new ArrayList<>(16);
		// Org ids come from selectedOrgIdList and blank entries are skipped.
		if( EmptyUtil.isNoEmpty(getPageCache().get("selectedOrgIdList"))){
			orgIds = (List<Object>) SerializationUtils.fromJsonString(getPageCache().get("selectedOrgIdList"), List.class);
		}
		Set<Long> orgSet = new HashSet<>(orgIds.size());
		for (Object orgId : orgIds) {
			// 跳过空组织
			if(EmptyUtil.isNoEmpty(orgId) && EmptyUtil.isNoEmpty(orgId.toString())){
				orgSet.add(Long.valueOf(orgId.toString()));
			}
		}
		Map<Long, DynamicObject> orgPeriod = new HashMap<>(16);
		try{
			// Any failure is logged and an empty map returned, and isVery then keeps every status
			// as computed.
			orgPeriod = resetStatement(orgSet);
			logger.info("====BankVCCHeckList==org period size:{} orgIds:{} periodIds:{}",orgPeriod.size(),
					orgPeriod.keySet(),orgPeriod.values().stream().map(DataEntityBase::getPkValue));
		}catch (Exception e){
			logger.error("error:",e);
		}
		return orgPeriod;
	}
	private Map<Long, DynamicObject> resetStatement(Set<Long> orgIds) {
		// Maps org to its reconciliation period from cas_rec_edc, keeping it only when a finished
		// cas_rec_init of that org has the same initial period id. Example: org 3 with period 40
		// and a finished init on period 40 is kept; an init on period 41 drops it.
		Map<Long, DynamicObject> result = new HashMap<>(64);
		if(orgIds.size() == 0){ return result;}
		Map<Long, DynamicObject> orgPeriods = new HashMap<>(64);
		// 获取组织的对账启用期间
		DynamicObject[] initStates = BusinessDataServiceHelper.load("cas_rec_edc", "org, recperiod",
				new QFilter[]{new QFilter("org","in",orgIds)});
		for (DynamicObject initState : initStates) {
			DynamicObject org = initState.getDynamicObject("org");
			Long orgId = org.getLong("id");
			DynamicObject recPeriod = initState.getDynamicObject("recperiod");
			orgPeriods.put(orgId, recPeriod);
		}
		if(orgPeriods.size() == 0){ return result;}
		// 判断组织的账期与初始化账期是否一致
		DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
				"id, org, billno," +
						"initperiod, currentperiod," +
						"isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, "
						+ "entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
				new QFilter[]{new QFilter("org","in",orgPeriods.keySet()),
						new QFilter("isfinishinit","=","1")});

        for (DynamicObject row : casRecInit) {
			DynamicObject org = row.getDynamicObject("org");
			Long orgId = org.getLong("id");
			Long initPeriodId = row.getDynamicObject("initperiod").getLong("id");
			DynamicObject period = orgPeriods.get(orgId);
			if( period == null || EmptyUtil.isEmpty(period)){
				continue;
			}
			Long periodId = period.getLong("id");
			if(periodId.compareTo(initPeriodId) == 0){
				result.put(orgId,period);
            }
		}
		return result;
	}


	private Date getStartDate() {
		// Without a cached begin date it is derived from getEndDate through DateUtils.getLastDay.
		String startDateStr = getPageCache().get("beginDate");
		if (StringUtils.isEmpty(startDateStr)) {
			return DateUtils.getLastDay(getEndDate(), 1);
		}
		return DateUtils.stringToDate(startDateStr, "yyyy-MM-dd HH:mm:ss");
	}

	private Date getEndDate() {
		// Falls back to the current time when no search has stored an end date.
		Date endDate = null;
		String endDateStr = getPageCache().get("endDate");
		if (StringUtils.isEmpty(endDateStr)) {
			endDate = new Date();
		} else {
			endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
		}
		return endDate;
	}

	private Map<String,BigDecimal> queryByBalanceModel_new(BalanceType balanceType, DynamicObject[] datas, Date startDate, Date endDate) {
		// The request carries separate sets of org, account and currency ids rather than pairs;
		// result keys are built from what the service returns.
		Set<Long> orgIds = new HashSet<>(datas.length);
		Set<Long> acctIds = new HashSet<>(datas.length);
		Set<Long> currencyIds = new HashSet<>(datas.length);
		Map<String,BigDecimal> balanceMap = new HashMap<>(datas.length);
		for (DynamicObject data : datas) {
			DynamicObject org = data.getDynamicObject("org");
			DynamicObject accountBank = data.getDynamicObject("accountbank");
			DynamicObject currency = data.getDynamicObject("currency");
			if (EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(accountBank) || EmptyUtil.isEmpty(currency)) { continue; }
			long acctId = accountBank.getLong("id");
			// For statement balances, accounts failing BalanceAccHelper.validateRecInit at the end
			// date are left out.
			if (BalanceType.STATE.getValue().equals(balanceType.getValue())) {
				boolean isRecInit = BalanceAccHelper.validateRecInit(acctId, endDate);
				if (!isRecInit) { continue; }
			}
			orgIds.add(org.getLong("id"));
			acctIds.add(acctId);
			currencyIds.add(currency.getLong("id"));
		}
		RequestBalanceParameter param = new RequestBalanceParameter();		
		param.setOrgIds(orgIds);
		param.setAccountIds(acctIds);
		param.setCurrencyIds(currencyIds);
		param.setStartDate(startDate);
		param.setEndDate(DateUtils.getDataFormat(endDate,false));
		param.setType(balanceType.getValue());
		// With no usable rows an empty map is returned without calling the service.
		if (orgIds.size() == 0) {
			return balanceMap;
		}
		try {
			List<ResponseBalances> monthBalances = BalanceDataService.getInstance().getBalances(Collections.singletonList(param), BalanceQueryType.ENDDATE);
			for (ResponseBalances monthBalance : monthBalances) {
				Long acctId = monthBalance.getAccountId();
				Long curId = monthBalance.getCurrencyId();
				// The month-start figure of each response is added to any earlier figure with the
				// same key. Example: two responses for '7-1' with 100 and 50 give 150.
				BigDecimal balanceAmt = monthBalance.getBalance().getMonthStart();			
				String balanceKey =  acctId + "-" + curId;
				BigDecimal balance = balanceMap.get(balanceKey);
				if (balance == null) {
					balance = BigDecimal.ZERO;
				}
				balance = balance.add(balanceAmt);
				balanceMap.put(balanceKey,balance);
			}
		} catch (Exception e) {
			// Errors are logged and the map built so far is returned.
			logger.error("--->>> BankVCCheckList.queryByBalanceModel(),to getMonthBalances(),error:", e);
		}
		return balanceMap;
	}
	private void doResultOp(OperationResult result) {
		// Nothing is shown here when the operation failed with validation errors; the platform's
		// own message is kept.
		if (!result.isSuccess() && (result.getValidateResult().errorSize() != 0)) {
			return;
		}
		// 隐藏默认消息
		int count = result.getBillCount();
		result.setShowMessage(false);
		List<Object> successPkIds = result.getSuccessPkIds();
		// Ids of the selected rows are removed from the success list and the rest is reported as
		// the checked count. Example: success ids {1,5,6} with row 1 selected give 2.
		successPkIds.removeAll(getSelectedIdList());
		// 按消息去重的错误信息
		List<IOperateInfo> uniqueErrorInfos = (List<IOperateInfo>) result.getAllErrorOrValidateInfo().stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new));

		// Checked in order: no bills processed, then some successes, then neither successes nor
		// errors, and last only errors, shown through decodeMultiErrorMsg.
		if (count == 0) {
			getView()
					.showTipNotification(
							ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。",
									"BankVCCheckList_17", "fi-cas-formplugin", new Object[] {}),
							6000);
		} else if (!successPkIds.isEmpty()) {
			String tips = String.format(
					ResManager.loadKDString("自动对账成功，已勾对%s条数据。", "BankVCCheckList_11",
							"fi-cas-formplugin", new Object[] {}),
					successPkIds.size());
			getView().showSuccessNotification(tips, 6000);
		} else if ( successPkIds.isEmpty()  && uniqueErrorInfos.size() == 0) {
			getView()
					.showTipNotification(
							ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。",
									"BankVCCheckList_17", "fi-cas-formplugin", new Object[] {}),
							6000);
		} else {
			getView().showTipNotification(decodeMultiErrorMsg(result), 6000);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		if ("CONFIRM_VIEW_ADJUST_CALLBACK".equals(id)) {
			// Only Yes on the closed-account confirmation opens the preview; No and other
			// callbacks do nothing here.
			if (MessageBoxResult.Yes.equals(res)) {
				viewAdjust();
			}
		}
	}

	/**
	 * 组织对账期间开始日期
	 * @param datas
	 * @return
	 */
	private Map<String,Long> getOrgBeginDate(DynamicObject[] datas){
		// Maps org id as a string to the epoch milliseconds of its current period's begin date,
		// from finished cash init records; a null array gives an empty map.
		Map<String,Long> orgBeginDateMap = new HashMap<>(16);
		if(datas != null) {
			// 获取组织
			Set<Long> orgList = Arrays.stream(datas).map(d -> ((Long) d.getDynamicObject("org").getPkValue())).collect(Collectors.toSet());
			QFilter qFilter = new QFilter("isfinishinit", "=", "1");
			qFilter.and("org", "in", orgList);
			DynamicObject[] casHmgtInit = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,currentperiod",new QFilter[]{qFilter});
			// 获取组织当前期间开始日期
			for (DynamicObject casInit: casHmgtInit) {
				DynamicObject currentPeriod = casInit.getDynamicObject("currentperiod");
				if(currentPeriod != null){
					Long beginDate = currentPeriod.getDate("begindate").getTime();
					orgBeginDateMap.put(String.valueOf(casInit.getDynamicObject("org").getLong("id")),beginDate);
				}
			}
		}
		return orgBeginDateMap;
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

		String refEntityId = args.getRefEntityId();
		// 账户
		if ("bd_accountbanks".equals(refEntityId)||"cas_accountcash".equals(refEntityId)) {
			String orgIdsStr = getPageCache().get("selectedOrgIdList");
			if(orgIdsStr!=null&&!"[\"\"]".equals(orgIdsStr)&&"id".equals(args.getRefPropKey())){
				List<Object> orgIds = (List<Object>) SerializationUtils.fromJsonString(orgIdsStr, List.class);
				List<Long> orgIdList = orgIds.stream().map(orgId -> Long.parseLong(orgId.toString())).collect(Collectors.toList());
				QFilter qFilter = new QFilter("org", "in", orgIdList);
				args.getQfilters().add(qFilter);
			}else{
				ListShowParameter listParam = (ListShowParameter) getView().getFormShowParameter();
				String appId = this.getView().getFormShowParameter().getAppId();
				if (EmptyUtil.isNotEmpty(appId)) {
					appId = AppMetadataCache.getAppInfo(appId).getId();
				} else {
					appId = AppMetadataCache.getAppInfo("cas").getId();
				}
				List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(
						Long.valueOf(RequestContext.get().getUserId()), appId,
						listParam.getBillFormId(), "47150e89000000ac");
				if("id".equals(args.getRefPropKey())){
					QFilter filter = new QFilter("org", "in", orgIds);
					args.getQfilters().add(filter);
				}else{
					// For lookups by another property, ids of accounts whose usage org is among
					// the authorised orgs are read from t_bd_accountbanks_U on the sys route and
					// used as an id filter.
					String sql = "select fdataid from t_bd_accountbanks_U where fuseorgid in (" + org.apache.commons.lang3.StringUtils.join(orgIds.toArray(), ",") + ");";
					List<Long> dataIdList = DB.query(SYS, sql, resultSet -> {
                        List<Long> haveCount = new ArrayList<>(100);
                        while (resultSet.next()) {
                            haveCount.add(resultSet.getLong(1));
                        }
                        return haveCount;
                    });
					QFilter filter = new QFilter("id", "in", dataIdList);
					args.getQfilters().add(filter);
				}
			}

		}
		// 账户字段过滤虚拟户
		String fieldName = args.getFieldName();
		// Any field whose name starts with accountbank also gets the helper's filter that leaves
		// out virtual accounts.
		if(StringUtils.startsWith(fieldName,"accountbank")) {
			args.getQfilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
		}
	}
}
