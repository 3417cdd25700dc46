/*
 * Runs a bank reconciliation page that shows three lists for one organisation, bank account and
 * currency taken from the form's custom parameters: checked results, unchecked bank statements and
 * unchecked bank journal entries. Opening the page requests a mutex keyed by org_account_currency,
 * and every toolbar click first confirms that this session still holds that lock. Each list's
 * filter is rebuilt from the model values, from search strings kept in the page cache and from the
 * list's own filter parameters, and refresh() re-applies all three. Toolbar items run manual,
 * difference and one-sided checking, reversal, balance-adjustment actions and Excel exports. Row
 * selections write debit and credit totals into summary fields. The lock is released on close or
 * page release, but only when the page was not opened read-only.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.check.CheckByHandHelper;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.helper.StatementToJournalHelper;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Registers itself as the set-filter listener of all three lists, so its setFilter adds this
 * page's criteria whenever one of them loads data. It also handles item clicks, confirm callbacks
 * and the operation events of the hosting form.
 */
public class CheckResultPlugin extends AbstractFormPlugin implements ListRowClickListener, SetFilterListener {


	private static final Log logger = LogFactory.getLog(CheckResultPlugin.class);

	/**
	 * Header-level fields copied onto every exported row. The first nine entries of
	 * exportFieldSheet2 repeat these nine keys, and exportExcelFile depends on that: it copies the
	 * first nine header values and reads entry fields only from index 9 onward.
	 */
	protected static final String[] exportFieldSheet1 = {"company.number","company.name","accountbank","accountbank.name",
            "accountbank.bankaccountnumber","currency","checktype","checkdate","batchno"};

	/**
	 * Row keys of the checked-result export. There are 31 of them in the same order as the 31
	 * titles from getExportHeadTitle, so index 9 "bizobject" lines up with title 9, and so on.
	 * Keep both arrays in step when adding a column.
	 */
	protected static final String[] exportFieldSheet2 = {"company.number","company.name","accountbank","accountbank.name",
            "accountbank.bankaccountnumber","currency","checktype","checkdate","batchno" ,"bizobject","bizdate","debitamount",
            "creditamount","oppunit","description","bankcheckflag","matchcode","settlementnumber","vouchernumber",
            "pddate","avddate","sysdate","settlementtype.name","oppacctnumber","balanceamt",
			"sourcebillnumber","tradenumber","bankvouvherno","ischeck", "source", "cashier.name"};

	/**
	 * Item key of the unchecked-record export. It is registered in registerListener and matched as
	 * a case in itemClick.
	 */
	private static final String EXPORT_UNCHECK = "exportuncheck";

	/**
	 * Instance-level service used for the statement and journal balance queries in
	 * afterCreateNewData and in the three-argument getBalance.
	 */
	private BalanceCountService balanceCountService = new BalanceCountService();
	/**
	 * Confirm-callback id of the "open read-only?" prompt. The same id with "Lock" appended marks
	 * the prompt that offers to force out a stale lock held by the same user.
	 */
	private static final String CAS_CHECK_RESULT_CALLBACK = "CasCheckResultCallBack";
	/**
	 * Operation key passed with entity "cas_checkresult" to every MutexServiceHelper request,
	 * query and release, so every lock call in this class targets the same mutex.
	 */
	private static final String CHECK_RESULT_LOCK_OP = "CheckResultPage";
	/**
	 * Page-cache key. It is set to "true" when the user accepts read-only opening and to "false"
	 * just before closing after a refused prompt. Lock release in beforeClosed and pageRelease
	 * only happens while this key is still empty.
	 */
	private static final String PAGE_CACHE_VIEW = "ViewCheckResult";
	/**
	 * 分隔符_
	 */
	private static final String SPLIT_STRING = "_";

	/**
	 * Key of the filter container whose search clicks drive both unchecked lists through
	 * quickSearchC.
	 */
	public static final String FILTER_CONTAINER = "filtercontainerap";
		
	/**
	 * Sets the default sort order of the three lists and prepares the filter container. After the
	 * container binds, its initial client filter is translated into statement and journal
	 * criteria, and both lists pick these up through the cached search strings.
	 */
	@Override
	public void initialize() {
		super.initialize();
		
		BillList checkedBillList = this.getControl("billlistap_checked");
		checkedBillList.setOrderBy("checkdate");
        //未对账的银行对账单
        BillList stateBillList = this.getControl("billlistap_state");
		stateBillList.setOrderBy("bizdate,creditamount,debitamount");
        //未对账日记账记录
        BillList journalBillList = this.getControl("billlistap_journal");
        journalBillList.setOrderBy("bizdate,creditamount,debitamount,bookdate");

		FilterContainer filterContainer = this.getControl(FILTER_CONTAINER);
		// When the page is not hosted in a list view, the container is bound to the
		// "filter_entity" form so that its fields come from that form.
		if (!(this.getView() instanceof ListView)) {
			filterContainer.setBillFormId("filter_entity");
		}
		filterContainer.addAfterBindDataListener(new AfterBindDataListener() {
			@Override
			public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
				FilterContainer args = (FilterContainer)afterBindDataEvent.getSource();
				// Reads the filter the client already holds after binding. When it is empty or has
				// no QFilters, nothing is cached and the lists keep their default filters.
				FilterParameter filterParameter = args.getContext().getClientQueryFilterParameter();
				if (EmptyUtil.isNoEmpty(filterParameter)){
					List<QFilter> qFilters = filterParameter.getQFilters();
					if (EmptyUtil.isNoEmpty(qFilters)){
						List<QFilter> stateQFilters = new ArrayList<>(16);
						List<QFilter> journalQFilters = new ArrayList<>(16);
						// Each side maps its own copy of the filters, under the "statement" or
						// "journal" mapping, so the two translations are done on separate lists.
						stateQFilters = StatementToJournalHelper.getMappingQFilters(StatementToJournalHelper.copyListQFilters(qFilters),"statement");
						journalQFilters = StatementToJournalHelper.getMappingQFilters(StatementToJournalHelper.copyListQFilters(qFilters),"journal");
						if (EmptyUtil.isNoEmpty(stateQFilters)) {
							// The mapped filters are cached as a string because getBankStateFilter
							// rebuilds them from "statesearch" every time it runs. The list filter
							// is then reset so the cached criteria take effect.
							getPageCache().put("statesearch", StatementToJournalHelper.qFilersToString(stateQFilters));
							stateBillList.setFilter(getBankStateFilter());
						}
						if (EmptyUtil.isNoEmpty(journalQFilters)) {
							getPageCache().put("journalsearch", StatementToJournalHelper.qFilersToString(journalQFilters));
							journalBillList.setFilter(getJournalFilter());
						}
					}
				}

			}
		});
	}
	
    /**
     * Wires up every control listener. The hyperlink opens source bills, row clicks and select-all
     * or clear events keep the debit and credit totals current, the tab switch controls which
     * buttons are visible, and the two search controls filter the lists.
     */
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("tabpageap_unchecked","tabpageap_checked", "showdetail", "filtercontainerap");
		this.addItemClickListeners("refresh","check","uncheck","checkset","toolbarap", "showdetail",EXPORT_UNCHECK);
		BillList bankaccbilllistap = (BillList)this.getControl("billlistap_journal");
		// Only the "sourcebillnumber" column of the journal list reacts. It loads the focused
		// journal and opens its source bill read-only in a new main tab.
		bankaccbilllistap.addHyperClickListener(new HyperLinkClickListener() {
			
			@Override
			public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
				String fieldName = hyperLinkClickEvent.getFieldName();
				if (StringUtils.equals(fieldName, "sourcebillnumber")) {
					Object focusRowPkId = ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
					DynamicObject bankJournal = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_bankjournal");
					String sourceBillType = (String) bankJournal.get("sourcebilltype");
					Object sourceBillId = bankJournal.get("sourcebillid");
					BaseShowParameter showParameter = new BaseShowParameter();
					// Manually entered journals ("cas_manualbankjournal") have no separate source
					// bill, so the journal itself is opened by its own id. Any other source type
					// opens that form with the stored source id.
					if ("cas_manualbankjournal".equals(sourceBillType)){
						showParameter.setFormId("cas_bankjournal");
						showParameter.setPkId(focusRowPkId);
					} else {
						showParameter.setFormId(sourceBillType);
						showParameter.setPkId(sourceBillId);
					}
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.VIEW);
					getView().showForm(showParameter);
				}
			}
		});


		BillList checkBilllist = this.getControl("billlistap_checked");
		
		checkBilllist.addListRowClickListener(new ListRowClickListener() {

			@Override
			public void listRowClick(ListRowClickEvent evt) {
				ListRowClickListener.super.listRowClick(evt);
				// The clicked row index is remembered so that refresh() can put focus back on this
				// row after reloading.
				getPageCache().put("checkRowIndex", String.valueOf(evt.getRow()));
			}
		});
		
		BillList statmBilllist = this.getControl("billlistap_state");
		
		statmBilllist.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {
				ListRowClickListener.super.listRowClick(evt);
                ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
                // Recomputes the statement debit and credit totals from the rows selected after
                // this click, then remembers the row index for refocusing.
                getCountByClick(listSelectedRowCollection, "cas_bankstatement");
				getPageCache().put("stateRowIndex", String.valueOf(evt.getRow()));
			}
		});
		statmBilllist.addClearSelectionListener(new Consumer<EventObject>() {

			@Override
			public void accept(EventObject t) {
				// A null filter makes getCountBySelectAll skip its query and write zeros, so
				// clearing the selection resets the statement totals.
				getCountBySelectAll(null, "cas_bankstatement");
			}
		});
		
		
		statmBilllist.addListRowSelectAllListeners(new  Consumer<ListRowSelectAllEvent>() {

			@Override
			public void accept(ListRowSelectAllEvent evt) {
				// Select-all limits the sum to the selected keys, still within the list's current
				// statement filter, so the totals match what is ticked.
				Object[] pkValues = statmBilllist.getSelectedRows().getPrimaryKeyValues();
				QFilter qFilter = getBankStateFilter().and(new QFilter("id", QCP.in, pkValues));
				getCountBySelectAll(qFilter, "cas_bankstatement");
			}
		});

		BillList journalBilllist = this.getControl("billlistap_journal");
		
		journalBilllist.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);
                ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
                // Same total and refocus handling as the statement list, but it writes the journal
                // summary fields.
                getCountByClick(listSelectedRowCollection, "cas_bankjournal");
                getPageCache().put("journalRowIndex", String.valueOf(evt.getRow()));
			}
		});
		
		journalBilllist.addListRowSelectAllListeners(new  Consumer<ListRowSelectAllEvent>() {

			@Override
			public void accept(ListRowSelectAllEvent evt) {
				Object[] pkValues = journalBilllist.getSelectedRows().getPrimaryKeyValues();
				QFilter qFilter = getJournalFilter().and(new QFilter("id", QCP.in, pkValues));
				getCountBySelectAll(qFilter, "cas_bankjournal");
			}
		});
		journalBilllist.addClearSelectionListener(new Consumer<EventObject>() {

			@Override
			public void accept(EventObject t) {
				getCountBySelectAll(null, "cas_bankjournal");
			}
		});
		Tab tab = this.getControl("tabap");
		// Read once here, when the listeners are registered; the tab listener below uses this
		// captured value rather than reading the cache again.
		String isView = getPageCache().get(PAGE_CACHE_VIEW);
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent event) {
				// Any tab switch forgets the remembered row indexes, so the next refresh() does
				// not refocus rows.
				getPageCache().remove("journalRowIndex");
				getPageCache().remove("stateRowIndex");
				getPageCache().remove("checkRowIndex");
				// When the lock belongs to another user, or the page is read-only, every action
				// button is hidden on both tabs. Otherwise the checked tab shows uncheck and
				// export, and the unchecked tab shows check, autocheck and more.
				if (!checkVisibleForDiffUser() && !"true".equals(isView)) {
					if("tabpageap_checked".equals(event.getTabKey())) {
						getView().setVisible(false, new String[]{"check","autocheck","more"});
						getView().setVisible(true, new String[]{"uncheck", "exportexcel"});
					}else {
						getView().setVisible(true, new String[]{"check", "autocheck", "more"});
						getView().setVisible(false, new String[]{"uncheck", "exportexcel"});
					}
				} else {
					getView().setVisible(false, new String[]{"check", "autocheck", "uncheck", "newbalance", "exportexcel", "refresh", "more"});
				}
			}
		});

		BillList checkedBillList = this.getControl("billlistap_checked");
		// All three lists report their set-filter events to this plugin, whose setFilter appends
		// the matching criteria.
		checkedBillList.addSetFilterListener(this);
		//未对账的银行对账单
		BillList stateBillList = this.getControl("billlistap_state");
		stateBillList.addSetFilterListener(this);
		//未对账日记账记录
		BillList journalBillList = this.getControl("billlistap_journal");
		journalBillList.addSetFilterListener(this);

		FilterContainer filterContainer = this.getControl(FILTER_CONTAINER);
		filterContainer.addSearchClickListener(searchClickEvent -> quickSearchC(stateBillList, journalBillList, searchClickEvent));

		Search search_result = this.getControl("searchap_result");
		// Searching the checked list clears the stored search first. An empty search restores the
		// plain checked filter. Otherwise every entered value becomes a filter, and these filters
		// are OR-ed together and resolved to checked-result ids.
		search_result.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				getPageCache().put("checksearch","");
				getPageCache().put("checkfieldname","");
				List<Map<String, Object>> fields = event.getSearchFields();
				if (fields == null){
					checkedBillList.setFilter(getCheckedFilter());
					checkedBillList.clearSelection();
					checkedBillList.refresh();
				}else {
					QFilter filter = null;
					String searchStr = "";
					for (Map<String, Object> field : fields){
						List<String> fieldName = (List<String>)field.get("fieldName");
						List<Object> fieldValue = (List <Object>)field.get("value");
						// Overwritten on each field, so after the loop only the last field's
						// values, as JSON, are stored under "checksearch".
						searchStr = SerializationUtils.toJsonString(fieldValue);
						for (Object value : fieldValue){
							QFilter subFilter = null;
							// When a single field is searched, only that column is matched; amount
							// columns skip null values. When several fields are searched, each
							// non-null value is tried against the counterparty, both amount
							// columns and the batch number.
							if (fieldName.size() == 1){
								if ("creditamount".equals(fieldName.get(0)) && value != null){
									subFilter = getSearchFilter("entry.creditamount", String.valueOf(value), subFilter);
								} else if ("debitamount".equals(fieldName.get(0)) && value != null){
									subFilter = getSearchFilter("entry.debitamount", String.valueOf(value), subFilter);
								} else if ("oppunit".equals(fieldName.get(0))){
									subFilter = getSearchFilter("entry.oppunit", String.valueOf(value), subFilter);
								} else if ("batchno".equals(fieldName.get(0))){
									subFilter = getSearchFilter("batchno", String.valueOf(value), subFilter);
								}
							} else {
								if (value != null){
									subFilter = getSearchFilter("entry.oppunit", String.valueOf(value), subFilter);
									subFilter = getSearchFilter("entry.creditamount", String.valueOf(value), subFilter);
									subFilter = getSearchFilter("entry.debitamount", String.valueOf(value), subFilter);
									subFilter = getSearchFilter("batchno", String.valueOf(value), subFilter);
								}
							}
							// The first value's filter becomes the base filter, and each later one
							// is OR-ed onto it.
							if (filter == null){
								filter = subFilter;
							} else {
								filter.or(subFilter);
							}
						}
					}

					getPageCache().put("checksearch",searchStr);
					// Limits the checked criteria to the search hits, with -1 passed as the limit,
					// and then filters the list by the matching primary keys.
					List<Object> pks = QueryServiceHelper.queryPrimaryKeys("queryid_checkedresult", "cas_checkedresult", getCheckedFilter().and(filter).toArray(), null, -1);
					checkedBillList.setFilter(new QFilter("id", QCP.in, pks));
					checkedBillList.clearSelection();
					checkedBillList.refresh();
				}
			}
		});
    }
    /**
     * Applies a filter-container search to both unchecked lists. Both cached search strings are
     * cleared first, so an empty search removes earlier criteria. The normal and fast filters are
     * each mapped to statement and journal criteria, cached, and the two lists are re-filtered and
     * reloaded.
     */
    public void quickSearchC(BillList stateBill,BillList journalBill,SearchClickEvent searchClickEvent){
		List<QFilter> qFilters = new ArrayList<>(16);
		List<QFilter> fastqFilters = new ArrayList<>(16);
		getPageCache().put("journalsearch","");
		getPageCache().put("statesearch","");
		if (EmptyUtil.isNoEmpty(searchClickEvent.getFilterParameter())){
			qFilters = searchClickEvent.getFilterParameter().getQFilters();
		}
		if (EmptyUtil.isNoEmpty((Object) searchClickEvent.getFastQFilters())){
			fastqFilters = searchClickEvent.getFastQFilters();
		}
		if (!EmptyUtil.isEmpty(qFilters) || !EmptyUtil.isEmpty(fastqFilters)){
			List<QFilter> stateQFilters = new ArrayList<>(16);
			List<QFilter> journalQFilters = new ArrayList<>(16);
			stateQFilters = StatementToJournalHelper.getMappingQFilters(StatementToJournalHelper.copyListQFilters(qFilters),"statement");
			journalQFilters = StatementToJournalHelper.getMappingQFilters(StatementToJournalHelper.copyListQFilters(qFilters),"journal");
			// Fast filters use their own mapping helper, and their results are added to the ones
			// from the normal filter parameter.
			stateQFilters.addAll(StatementToJournalHelper.getMappingFastQFilters(StatementToJournalHelper.copyListQFilters(fastqFilters),"statement"));
			journalQFilters.addAll(StatementToJournalHelper.getMappingFastQFilters(StatementToJournalHelper.copyListQFilters(fastqFilters),"journal"));

			if (EmptyUtil.isNoEmpty(stateQFilters)) {
				getPageCache().put("statesearch", StatementToJournalHelper.qFilersToString(stateQFilters));
			}
			if (EmptyUtil.isNoEmpty(journalQFilters)) {
				getPageCache().put("journalsearch", StatementToJournalHelper.qFilersToString(journalQFilters));
			}
		}
		stateBill.setFilter(getBankStateFilter());
		journalBill.setFilter(getJournalFilter());
		stateBill.refresh();
		journalBill.refresh();
    }
	/**
	 * Initialises the page from its custom parameters "orgid", "accountbankid", "currencyid",
	 * "verifystatus", "bizdate" and "bizdateend". The first three are parsed with toString, so
	 * each must be present. It then requests the page lock, fills the model, chooses the starting
	 * tab and button set, loads the balances and finally calls refresh().
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		long orgId = Long.parseLong(customParams.get("orgid").toString());
		long accountBankId = Long.parseLong(customParams.get("accountbankid").toString());
		long currencyId = Long.parseLong(customParams.get("currencyid").toString());
		boolean verifyStatus = (boolean)customParams.get("verifystatus");
		// 校验互斥锁，检查当前是否已被锁定。
		checkSyncOpen(kd.fi.cas.util.StringUtils.joinKeyString(SPLIT_STRING, orgId, accountBankId, currencyId));
		model.setValue("org", orgId);
		model.setValue("accountbank", accountBankId);
		model.setValue("currency", currencyId);
		model.setValue("verifystatus", verifyStatus);
        // The begin and end dates arrive as "yyyy-MM-dd HH:mm:ss" strings; a missing parameter
        // leaves the date null, which removes that bound from the filters.
        Date beginDate = customParams.get("bizdate")!= null ? DateUtils.stringToDate(customParams.get("bizdate").toString(), "yyyy-MM-dd HH:mm:ss") : null;
        Date endDate = customParams.get("bizdateend")!= null ? DateUtils.stringToDate(customParams.get("bizdateend").toString(), "yyyy-MM-dd HH:mm:ss") : null;
		model.setValue("begindate", beginDate);
		model.setValue("enddate", endDate);
		Tab tab = this.getControl("tabap");
		// With verifystatus false the checked tab opens with uncheck visible; otherwise the
		// unchecked tab opens with the check actions visible.
		if (!verifyStatus) {
			tab.activeTab("tabpageap_checked");
			view.setVisible(false, new String[]{"check","autocheck","more"});
			view.setVisible(true, new String[]{"uncheck"});
		} else {
			tab.activeTab("tabpageap_unchecked");
			view.setVisible(true, new String[]{"check","autocheck","more"});
			view.setVisible(false, new String[]{"uncheck"});
		}
		Object org = model.getValue("org");
		Object accountBank = model.getValue("accountbank");
		// When the account does not count as an authority account for this organisation, the
		// button that generates a balance adjustment is hidden.
		if (org != null && accountBank != null) {
			boolean authorityAccount = AccountBankHelper.isAuthorityAccount((DynamicObject)accountBank, (DynamicObject)org);
			if (!authorityAccount) {
				view.setVisible(false, new String[]{"newbalance"});
			}
		}
		// The same "bizdateend" parameter is parsed again as "yyyy-MM-dd", so the balance end date
		// is a plain date, unlike "enddate".
		Date balanceEndDate = customParams.get("bizdateend")!= null ? DateUtils.stringToDate(customParams.get("bizdateend").toString(), "yyyy-MM-dd") : null;
		model.setValue("bizdateend",balanceEndDate);

		//获取余额
		try{
			// Without the balance model, the balances are computed up to the end date only. With
			// it, the journal and statement balances are queried for the begin-to-end range. Any
			// failure is logged and reported as a KDBizException, which stops the page from
			// loading.
			boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
			if (!useBalanceModel){
				getBalance(balanceEndDate, accountBankId, currencyId);
			} else {
				BigDecimal journalMontBalance = balanceCountService.queryByBalanceModel(BalanceType.JOURNAL, orgId, accountBankId, currencyId, beginDate, endDate);
				BigDecimal stateMonthBalance = balanceCountService.queryByBalanceModel(BalanceType.STATE, orgId, accountBankId, currencyId, beginDate, endDate);
				this.getModel().setValue("stmtamt", stateMonthBalance);
				this.getModel().setValue("journalamt", journalMontBalance);
			}
		}catch (Exception e1){
			logger.error("error:",e1);
			throw new KDBizException("Check Result Error");
		}

		refresh();
	}

	/**
	 * Tries to take the page lock for the given key. On failure it looks up the holder and shows
	 * one of two confirmations: an offer to force out the lock when the current user holds it and
	 * it has passed the timeout, or an offer to open read-only in every other case.
	 */
	private void checkSyncOpen(String pkId) {
		boolean locked = MutexServiceHelper.request(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
		if (!locked) {
			String userName="";
			String number="";
			String time="0";
			Long userid=null;
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
			if (lockInfo != null && lockInfo.size() > 0) {
				 userid = Long.valueOf(lockInfo.get("userid"));
				 time=lockInfo.get("lockedTime");
				DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
				if (userObj != null) {
					userName = userObj.getString("name");
					number = userObj.getString("number");
				}
			}
			String msg ="";
			String callBackId="";
			// The force-out branch needs a request context and a known holder id equal to the
			// current user.
			if(null!=RequestContext.get()&&userid!=null&&RequestContext.get().getCurrUserId()==userid) {
				// Lock age in milliseconds. The timeout defaults to 15 * 60 * 1000 = 900000 ms
				// unless the "CheckResultOutTime" config supplies another millisecond value. For
				// example, a lock taken 20 minutes ago gives 1200000 > 900000, so the force-out
				// prompt appears.
				long timeLong = System.currentTimeMillis() - Long.parseLong(time);
				DynamicObject config = ExtendConfigHelper.getExtendConfig("CheckResultOutTime");
				//默认15分钟
				long outTime = 15* 60 * 1000;
				if(null!=config) {
					outTime=Long.parseLong(config.getString("configvalue"));
				}
				if(timeLong>outTime) {
					msg=String.format(ResManager.loadKDString("当前手工对账界面已被用户%1$s（工号：%2$s）占用，是否强制踢出？", "CheckResultPlugin_38", "fi-cas-formplugin",new Object[0]), userName,number);
					callBackId=CAS_CHECK_RESULT_CALLBACK + "Lock";
				}else {
					msg=String.format(ResManager.loadKDString("当前手工对账界面已被用户%1$s（工号：%2$s）占用，是否以查看方式打开？", "CheckResultPlugin_34", "fi-cas-formplugin",new Object[0]), userName,number);
					callBackId=CAS_CHECK_RESULT_CALLBACK;
				}

			}else {
				// When the holder's user record could not be loaded, the prompt omits the name and
				// employee number.
				if(EmptyUtil.isNoEmpty(userName)) {
					msg = String.format(ResManager.loadKDString("当前手工对账界面已被用户%1$s（工号：%2$s）占用，是否以查看方式打开？", "CheckResultPlugin_34", "fi-cas-formplugin",new Object[0]), userName,number);
				}else {
					msg = ResManager.loadKDString("当前手工对账界面已被他人占用，是否以查看方式打开？", "CheckResultPlugin_33", "fi-cas-formplugin",new Object[0]);
				}
				callBackId=CAS_CHECK_RESULT_CALLBACK;
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
		}
	}

	/**
	 * Clicking the "showdetail" label opens the detail form of the checked result that currently
	 * has focus, as a modal dialog.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof Label) {
			Label label = (Label) evt.getSource();
			if ("showdetail".equalsIgnoreCase(label.getKey())) {
				BillList billList = this.getControl("billlistap_checked");
				ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("cas_showcheckeddetail");
				parameter.setCustomParam("billId",selectedRow.getPrimaryKeyValue());
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(parameter);
			}
		}
	}
	
	/**
	 * Only a change of "unreachdata" triggers a reload. That flag decides whether the begin date
	 * is used as a lower bound in the statement and journal filters.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // A reference comparison: identical objects, such as the same Boolean instance, skip the
        // reload.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
        case "unreachdata":
        	refresh();
            break;
        default:
            break;
        }
    }
    
	/**
	 * Before any toolbar action, the page lock must still exist and belong to this global session;
	 * otherwise the page closes. A read-only viewer fails this test, so any toolbar click closes
	 * that page too.
	 */
	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
		String pkId = getPKFlag();
		Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
		if (lockInfo == null) {
			getView().close();
			return;
		}
		if (!RequestContext.get().getGlobalSessionId().equals(lockInfo.get("GLOBALSESSION"))) {
			getView().close();
			return;
		}
        String key = evt.getItemKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
		String appId = this.getView().getFormShowParameter().getAppId();
        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        boolean hasPermission = false;
        switch (key) {
            case "check":
                // The checkType codes go to CheckByHandHelper: "1" is manual checking and "2" is
                // difference checking, as the success messages show; one-sided checking uses "3"
                // through handCheckSingle.
                boolean checkSuccess = handCheck("1");
                if (checkSuccess) {
                	refresh();
                	getView().showSuccessNotification(ResManager.loadKDString("手工勾对成功。", "CheckResultPlugin_0", "fi-cas-formplugin", new Object[0]));
                }
                // On failure, a reload happens only when the page cache holds "needRefresh" =
                // "true". This class only reads and removes that key.
                doNeedRefresh(checkSuccess);
                break;
            case "difcheck":
            	checkSuccess = handCheck("2");
                if (checkSuccess) {
                	refresh();
                	getView().showSuccessNotification(ResManager.loadKDString("差额勾对成功。", "CheckResultPlugin_5", "fi-cas-formplugin", new Object[0]));
                }
                doNeedRefresh(checkSuccess);
                break;
            case "sglcheck":
            	checkSuccess = handCheckSingle();
                if (checkSuccess) {
                	refresh();
                	getView().showSuccessNotification(ResManager.loadKDString("单边勾对成功。", "CheckResultPlugin_7", "fi-cas-formplugin", new Object[0]));
                }
                doNeedRefresh(checkSuccess);
                break;
            // Reverses the selected checked results. reverseCheck returns ids grouped under
            // "Voucher" and "Balance"; the messages show the first group is blocked by locked
            // vouchers and the second by submitted or approved balance adjustments. The steps
            // below pick one message from these groups.
            case "uncheck":
				IFormView view = getView();

				BillList checkedBillList = this.getControl("billlistap_checked");
				ListSelectedRowCollection checkedBillRows = checkedBillList.getSelectedRows();
				if (checkedBillRows.size() == 0){
					view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckResultPlugin_4", "fi-cas-formplugin", new Object[0]));
					return;
				}

				int billCount = checkedBillRows.getPrimaryKeyValues().length;
				Set<Long> checkedBillIds = new HashSet<>();
				for (ListSelectedRow checkedBillRow : checkedBillRows){
					Long checkedBillId = (Long) checkedBillRow.getPrimaryKeyValue();
					checkedBillIds.add(checkedBillId);
				}
				//勾兑记录单据ids
				//拆分余额调节表的勾兑记录
				Map<String, Set<Long>> unCheckId = CheckByHandHelper.reverseCheck(checkedBillIds,true, view, null);
				// Either set may be absent, so both are null-checked before being merged into
				// allUnCheckId.
				Set<Long> unCheckIdByVoucher = unCheckId.get("Voucher");
				Set<Long> unCheckIdByBalance = unCheckId.get("Balance");
				boolean balanceNoEmpty = EmptyUtil.isNoEmpty(unCheckIdByBalance);
				Set<Long> allUnCheckId = new HashSet<>(billCount);
				if(EmptyUtil.isNoEmpty(unCheckIdByVoucher)) {
					allUnCheckId.addAll(unCheckIdByVoucher);
				}
				if(balanceNoEmpty) {
					allUnCheckId.addAll(unCheckIdByBalance);
				}
				
				// Bill numbers for the voucher message are read from the page cache; this class
				// never writes that key.
				String sourceBillNumbers = view.getPageCache().get("sourceBillNumbers");
				if (EmptyUtil.isNoEmpty(unCheckIdByVoucher)){
					view.showTipNotification(
							ResManager.loadKDString("单据号“%s”对应的上游凭证当前正在编辑锁定中，不允许撤销对账，若需撤销对账请先完成凭证复核。", "CheckByHandHelper_7", "fi-cas-formplugin", new Object[]{sourceBillNumbers}));
					return;
				}
				// When fewer ids were held back than were selected, some reversals went through,
				// so the lists are reloaded before any further prompt.
				if(allUnCheckId.size()!=billCount) {
					// 反勾兑后刷新页面
					refresh();
				}
				
				boolean checkAdjustByDate = CheckByHandHelper.checkAdjustByDate(orgId);
				// With date-based adjustment checking on, the held-back balance ids are saved and
				// the user may confirm reversing them anyway; CONFIRM_CHECKADJUST_CALLBACK
				// completes the reversal.
				if(checkAdjustByDate && balanceNoEmpty) {
                	
                	StringBuilder str = new StringBuilder();
                    // Joins the ids with commas and drops the trailing comma, for example 11, 12
                    // becomes "11,12"; confirmCallBack splits this string again.
                    unCheckIdByBalance.forEach((c)->{str.append(c).append(",");});
                    String strIds = str.toString();
                    if(CasHelper.isNotEmpty(strIds) && strIds.length()>=1) {
                    	strIds = strIds.substring(0, strIds.length()-1);
                    }
                    this.getPageCache().put("uncheckid", strIds);
                    
                    getView().showConfirm(ResManager.loadKDString("已生成非暂存状态的余额调节表，继续反勾对可能导致原余额调节表中调整后余额不准确。是否继续？", "CheckResultPlugin_18", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CHECKADJUST_CALLBACK", this));
                    return;
                } 
				
				String billStatus = getPageCache().get("billstatus");
				// A single blocked row gets a status-specific tip: "billstatus" equal to SUBMIT
				// picks the submitted wording, and any other value picks the approved wording.
				if (billCount == 1 && balanceNoEmpty && unCheckIdByBalance.size() == billCount){
					getView().showTipNotification(String.format(ResManager.loadKDString("余额调节表%s，不允许撤销对账。","CheckByHandHelper_17", "fi-cas-formplugin",new Object[0]), BillStatusEnum.SUBMIT.getValue().equals(billStatus) ?
							ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin", new Object[]{}) :
							ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin", new Object[]{})));
					return;
				}else if (balanceNoEmpty && billCount - unCheckIdByBalance.size() >= 0){
					getView().showMessage(
							String.format(ResManager.loadKDString("已撤销勾对%1$s条记录，成功%2$s条，失败%3$s条。",
									"CheckResultPlugin_1", "fi-cas-formplugin", new Object[0]), billCount,
									billCount - unCheckIdByBalance.size(), unCheckIdByBalance.size()),
							ResManager.loadKDString("余额调节表已提交/已审批，不允许撤销对账。",
									"CheckResultPlugin_28", "fi-cas-formplugin", new Object[0]),
							null);
					return;
				}

				// The success count is shown only when nothing was held back under either key.
				if (allUnCheckId.size() == 0){
					getView().showSuccessNotification(String.format(ResManager.loadKDString("成功撤销对账%s条记录。","CheckResultPlugin_16", "fi-cas-formplugin", new Object[]{}), billCount));
				}
                break;
            case "unchechkrule":
            	if(unCheckByRule()) {
            		refresh();
            		getView().showSuccessNotification(ResManager.loadKDString("撤销对账成功。", "CheckResultPlugin_3", "fi-cas-formplugin", new Object[0]));
            	}
                break;
            case "refresh":
                refresh();
                break;
            case "newbalance":
            	// Generating a balance adjustment requires the permission, an end date, a finished
            	// cashier initialisation or a start period, reconciliation being enabled for the
            	// organisation, and an end date not before the first day of the reconciliation
            	// period.
            	boolean hasNewPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankvccheck", "0QEETXG4R41/");
        		if (hasNewPerm) {
    				//判断结束日期是否为空
        			if(this.getModel().getValue("enddate") == null) {
        				getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "CheckResultPlugin_8", "fi-cas-formplugin", new Object[]{}));
        				return;
        			}
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
					boolean isFinished = initObj.getBoolean("isfinishinit");
					DynamicObject startperiod = initObj.getDynamicObject("startperiod");

					if(!isFinished && (startperiod==null || EmptyUtil.isEmpty(startperiod))){
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("组织“%1$s”未进行出纳初始化。", "BankVcAdjustValidator_2", "fi-cas-opplugin", new Object[0]),
								org.getString("name")));
						return;
					}
					// 查询 资金组织启用对账
					QFilter filterRecEdc = new QFilter("org", QCP.equals, org.getPkValue());
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] { filterRecEdc });

					if(EmptyUtil.isEmpty(dynamicObject)){
						getView().showTipNotification(ResManager.loadKDString("资金组织未启用对账，无需生成余额调节表。", "CheckResultPlugin_29", "fi-cas-formplugin", new Object[0]));
						return;
					}

					//结束日期不能小于 启用对账期间第一日
					Date dateEnd = (Date)this.getModel().getValue("enddate");
					DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
					Date startPeriodBegin = startPeriod.getDate("begindate");
					if(dateEnd.compareTo(startPeriodBegin) < 0){
						getView().showTipNotification(ResManager.loadKDString("资金组织当前结束日期小于启用对账期间第一日，无需生成余额调节表。", "CheckResultPlugin_31", "fi-cas-formplugin", new Object[0]));
						return;
					}

					
        			String balance = getBalance();
        			// getBalance returns a yyyy-MM-dd date when a saved adjustment exists, and
        			// that date is longer than one character, so the user confirms overwriting it.
        			// Status codes are compared below only when the string is at most one
        			// character long.
        			if(!CasHelper.isEmpty(balance) && balance.length()>1) {
        				getView().showConfirm(String.format(ResManager.loadKDString("是否继续操作？此次操作将覆盖%s的余额调节表。", "CheckResultPlugin_9", "fi-cas-formplugin", new Object[0]), balance), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_BALANCE_CALLBACK", this));
        				return;
        			}else {
        				if(BillStatusEnum.SUBMIT.getValue().equals(balance)) {
        					getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已提交。", "CheckResultPlugin_10", "fi-cas-formplugin", new Object[0]));
        					return;
        				}
    					
        				if(BillStatusEnum.AUDIT.getValue().equals(balance)) {
        					getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已审批。", "CheckResultPlugin_11", "fi-cas-formplugin", new Object[0]));
        					return;
        				}
        				// No conflicting adjustment was found, so the "balance" operation runs
        				// directly. The confirmed path runs the same operation from
        				// confirmCallBack.
        				this.getView().invokeOperation("balance");
        			}
        		}  else {
        			getView().showErrorNotification(ResManager.loadKDString("您没有“手工对账”的操作“生成余额调节表”的功能权限，请联系管理员。", "CheckResultPlugin_12", "fi-cas-formplugin", new Object[0]));
        		}
                break;
			// Preview of the balance adjustment: reconciliation must be enabled and the view
			// permission granted. The form opens in edit status with this page's org, account,
			// currency and an end date from DateUtils.getBeforeDate.
			case "lookbalance":
				// 查询 资金组织启用对账
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				QFilter filterRecEdc = new QFilter("org", QCP.equals, org.getPkValue());
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] { filterRecEdc });

				if(EmptyUtil.isEmpty(dynamicObject)){
					this.getView().showTipNotification(ResManager.loadKDString("所选资金组织未启用对账，无需预览余额调节表。", "CheckResultPlugin_30", "fi-cas-formplugin", new Object[0]));
					return;
				}

				//预览余额调节表
				boolean hasViewPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankvccheck", "0QEEW5JO7058");
				if (hasViewPerm) {
					BillShowParameter parameter = new BillShowParameter();
					parameter.setFormId("cas_balanceadjust");
					
					parameter.setCustomParam("org", orgId);
					parameter.setCustomParam("accountbank", dataEntity.getDynamicObject("accountbank").getLong("id"));
					parameter.setCustomParam("currency", dataEntity.getDynamicObject("currency").getLong("id"));
					parameter.setCustomParam("enddate", DateUtils.getBeforeDate(dataEntity.getDate("enddate"),new Date()));
					ShowType showType = null;
					ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
					// When this page is modal, the preview is modal too. Otherwise it uses the
					// form's configured show type inside the "tabap" target.
					if (parentshowType == ShowType.Modal){
						showType = ShowType.Modal;
					}else{
						showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
						parameter.getOpenStyle().setTargetKey("tabap");
					}
					parameter.getOpenStyle().setShowType(showType);
					parameter.setStatus(OperationStatus.EDIT);
					this.getView().showForm(parameter);
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“手工对账”的“预览余额调节表”的功能权限，可能是没有赋予当前“组织预览余额调节表”权限,请联系管理员。", "CheckResultPlugin_13", "fi-cas-formplugin", new Object[0]));
				}
            	break;
            case "checkset":
            	boolean hasPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankvccheck", "0C4GTWNOP=IC");
        		if (hasPerm) {
        			List<Object> orgIdList = new ArrayList<>();
        			orgIdList.add(this.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
        			BillShowParameter parameterSet = new BillShowParameter();
        			parameterSet.setFormId("cas_reconciliationrule");
        			parameterSet.getOpenStyle().setShowType(ShowType.Modal);
        			parameterSet.setCloseCallBack(new CloseCallBack(this,"checkset"));
        	    	// The rule form receives a list holding just this page's organisation id, and
        	    	// closing it reports back under the "checkset" key.
        	    	parameterSet.setCustomParam("orgList", orgIdList.stream().distinct().collect(Collectors.toList()));
        			this.getView().showForm(parameterSet);
        		}else {
        			getView().showErrorNotification(ResManager.loadKDString("您没有“手工对账”的操作“对账规则设置”的功能权限，请联系管理员。", "CheckResultPlugin_15", "fi-cas-formplugin", new Object[0]));
        		}
            	break;
			case "exportexcel":
				hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_bankvccheck", "4FT13VAN74HJ");
				if (!hasPermission){
					getView().showErrorNotification(ResManager.loadKDString("无“银行存款对账”的“已对账结果导出”权限，请联系管理员。", "CheckResultPlugin_36", "fi-cas-formplugin", new Object[0]));
				}else {
					// With no rows selected, all rows of the checked list are selected only to
					// collect their ids. The list is then cleared and reloaded so the user's view
					// is unchanged.
					Set<Long> selectedIdList = getSelectedIdList();
					if (selectedIdList == null || selectedIdList.size() == 0){
						BillList s = (BillList)this.getView().getControl("billlistap_checked");
						s.selectAllRows();
						selectedIdList = getSelectedIdList();
						s.clearSelection();
						s.refresh();
						if(selectedIdList == null || selectedIdList.size() == 0){
							getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。", "ExportExcelErrorCode_0",
									"fi-cas-formplugin", new Object[0]));
						}else {
							exportExcelFile(selectedIdList);
						}
					}else {
						exportExcelFile(selectedIdList);
					}
				}
				break;
			case EXPORT_UNCHECK:
				hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_bankvccheck", "4FT19/GI92BJ");
				if (!hasPermission){
					getView().showErrorNotification(ResManager.loadKDString("无“银行存款对账”的“未对账结果导出”权限，请联系管理员。", "CheckResultPlugin_37", "fi-cas-formplugin", new Object[0]));
				} else {
					exportUnCheck();
				}
				break;
            default:
                break;
        }
    }

	/**
	 * Refreshes after a failed check only when the page cache flag "needRefresh" is "true", and
	 * clears the flag so the reload happens once.
	 */
	private void doNeedRefresh(boolean checkSuccess) {
		if (!checkSuccess && "true".equals(getPageCache().get("needRefresh"))) {
			refresh();
			getPageCache().remove("needRefresh");
		}
	}

	/**
	 * Exports unchecked statements and journals, using the selected rows of each list or all its
	 * rows when none are selected. Rows are built by UnCheckExportHelper per source key and
	 * written to a temporary workbook that is then downloaded. A write failure is only logged; the
	 * user sees no message.
	 */
	private void exportUnCheck() {
		Map<String, DynamicObject[]> unCheckSelectedIdMapSet = new HashMap<>(4);
		int size = getUnCheckSelectedObjectMapArr(unCheckSelectedIdMapSet);
		if (size == 0){
			getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。", "ExportExcelErrorCode_0",
					"fi-cas-formplugin", new Object[0]));
			return;
		}
		UnCheckExportHelper unCheckExportHelper = UnCheckExportHelper.getInstance();
		String[] exportTitleSheet = UnCheckExportHelper.getExportUnCheckHeadTitle();
		// -1 turns off the row-window flushing of the streaming workbook, so all rows stay in
		// memory until it is written.
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
		List<Map<String, Object>> exportEntitySheet = new ArrayList<>(size);
		for(Map.Entry<String,DynamicObject[]> entry : unCheckSelectedIdMapSet.entrySet()){
			unCheckExportHelper.doExprotUnCheckBatch(exportEntitySheet, entry.getKey(),entry.getValue());
		}
		String excelName = ResManager.loadKDString("未对账记录", "BankVCCheckList_22", "fi-cas-formplugin", new Object[0]);
		CreateExcelUtil.createExcelFile(wb,excelName,exportTitleSheet,exportEntitySheet);
		try {
			excelName = CreateExcelUtil.getTempFilename1(excelName);
			String fileUrl = CreateExcelUtil.writeFile(wb, excelName);
			getView().download(fileUrl);
		} catch (Exception e){
			logger.error(e);
		}
	}

	/**
	 * Loads the statements and journals to export into the map under "bankcheck" and "bankdaily";
	 * a side with no ids is stored as null. Returns the number of loaded objects, and 0 makes the
	 * caller show "no data".
	 */
	private int getUnCheckSelectedObjectMapArr(Map<String, DynamicObject[]> map) {
		Set<Long> billlistap_state = getAllIdSetIfUncheck("billlistap_state");
		Set<Long> billlistap_journal = getAllIdSetIfUncheck("billlistap_journal");
		DynamicObject[] bankCheck = null;
		DynamicObject[] bankDaily = null;
		if (!CollectionUtils.isEmpty(billlistap_state)){
			bankCheck = BusinessDataServiceHelper.load(billlistap_state.toArray(), EntityMetadataCache.getDataEntityType("cas_bankstatement"));
		}
		if (!CollectionUtils.isEmpty(billlistap_journal)){
			bankDaily = BusinessDataServiceHelper.load(billlistap_journal.toArray(), EntityMetadataCache.getDataEntityType("cas_bankjournal"));
		}
		int size = 0;
		if (bankCheck != null && EmptyUtil.isNoEmpty(bankCheck)){
			size +=bankCheck.length;
		}
		if (bankDaily != null && EmptyUtil.isNoEmpty(bankDaily)){
			size +=bankDaily.length;
		}
		map.put("bankcheck", bankCheck);
		map.put("bankdaily", bankDaily);
		return size;
	}

	/**
	 * Returns the selected primary keys of the given list. With nothing selected it selects all
	 * rows to read their keys, then clears the selection and reloads, so the list looks unchanged.
	 * Returns an empty set when the list has no rows.
	 */
	private Set<Long> getAllIdSetIfUncheck(String control) {
		BillList billList = this.getControl(control);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if(CollectionUtils.isEmpty(selectedRows)){
			billList.selectAllRows();
			selectedRows = billList.getSelectedRows();
			billList.clearSelection();
			billList.refresh();
			if(CollectionUtils.isEmpty(selectedRows)){
				return new HashSet<>(2);
			} else {
				return selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toSet());
			}
		} else {
			return selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toSet());
		}
	}

	/**
	 * 	@description 获取对账结果明细导出字段 头信息
	 *
	 */
	protected static String[] getExportHeadTitle() {
		// Titles of the checked-result export, one per entry of exportFieldSheet2 and in the same
		// index order.
		String[] exportHeadTitle = new String[31];
		exportHeadTitle[0] = ResManager.loadKDString("组织编码", "CheckResultPlugin_ExportExcelH_0", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[1] = ResManager.loadKDString("组织名称", "CheckResultPlugin_ExportExcelH_1", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[2] = ResManager.loadKDString("银行类别", "CheckResultPlugin_ExportExcelH_2", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[3] = ResManager.loadKDString("银行名称", "CheckResultPlugin_ExportExcelH_3", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[4] = ResManager.loadKDString("银行账号", "CheckResultPlugin_ExportExcelH_4", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[5] = ResManager.loadKDString("币种", "CheckResultPlugin_ExportExcelH_5", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[6] =ResManager.loadKDString("对账方式", "CheckResultPlugin_ExportExcelH_6", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[7] = ResManager.loadKDString("对账日期", "CheckResultPlugin_ExportExcelH_7", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[8] = ResManager.loadKDString("对账批次号", "CheckResultPlugin_ExportExcelH_8", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[9] = ResManager.loadKDString("业务对象", "CheckResultPlugin_ExportExcelH_9", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[10] = ResManager.loadKDString("日期", "CheckResultPlugin_ExportExcelH_10", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[11] = ResManager.loadKDString("借方金额", "CheckResultPlugin_ExportExcelH_11", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[12] = ResManager.loadKDString("贷方金额", "CheckResultPlugin_ExportExcelH_12", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[13] =ResManager.loadKDString("对方户名", "CheckResultPlugin_ExportExcelH_13", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[14] = ResManager.loadKDString("摘要", "CheckResultPlugin_ExportExcelH_14", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[15] = ResManager.loadKDString("对账标识码", "CheckResultPlugin_ExportExcelH_15", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[16] = ResManager.loadKDString("匹配码", "CheckResultPlugin_ExportExcelH_16", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[17] = ResManager.loadKDString("结算号", "CheckResultPlugin_ExportExcelH_17", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[18] =ResManager.loadKDString("凭证号", "CheckResultPlugin_ExportExcelH_18", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[19] =ResManager.loadKDString("付款日期", "CheckResultPlugin_ExportExcelH_19", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[20] =ResManager.loadKDString("期望付款日期", "CheckResultPlugin_ExportExcelH_20", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[21] =ResManager.loadKDString("系统日期", "CheckResultPlugin_ExportExcelH_21", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[22] =ResManager.loadKDString("结算方式", "CheckResultPlugin_ExportExcelH_22", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[23] =ResManager.loadKDString("对方账号", "CheckResultPlugin_ExportExcelH_23", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[24] = ResManager.loadKDString("余额", "CheckResultPlugin_ExportExcelH_24", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[25] = ResManager.loadKDString("单据号", "CheckResultPlugin_ExportExcelH_25", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[26] =ResManager.loadKDString("业务参考号", "CheckResultPlugin_ExportExcelH_26", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[27] =ResManager.loadKDString("银行流水号", "CheckResultPlugin_ExportExcelH_27", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[28] =ResManager.loadKDString("是否勾对", "CheckResultPlugin_ExportExcelH_28", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[29] =ResManager.loadKDString("来源", "CheckResultPlugin_ExportExcelH_29", "fi-cas-formplugin", new Object[0]);
		exportHeadTitle[30] =ResManager.loadKDString("出纳", "CheckResultPlugin_ExportExcelH_30", "fi-cas-formplugin", new Object[0]);
		return exportHeadTitle;
	}

	/**
	 * 导出已对账表格
	 * @param selectedData 多选选择的 数据id集合
	 */
	public void exportExcelFile(Set<Long> selectedData) {
		// Builds one export row per entry of every chosen checked result. Header values are
		// gathered once per result, the first nine are copied onto each of its entry rows, and the
		// entry fields from index 9 on are added. The finished workbook is written and downloaded,
		// and failures are only logged.
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
		DynamicObject exportDetail = null;
		String[] exportTitleSheet2 = getExportHeadTitle();
		List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.size());

		for (Long id :selectedData){
			DynamicObject checkedResult = BusinessDataServiceHelper.loadSingle(id,"cas_checkedresult");
			DynamicObjectCollection dynamicObjectCollection = checkedResult.getDynamicObjectCollection("entry");
			Map<String,Object> details  = new LinkedHashMap<>(exportFieldSheet1.length);
			//精度长度 默认为0
			int amtPrecision = 0;
			for(String str : exportFieldSheet1){
				switch (str) {
					case "accountbank":
						if (checkedResult.getDynamicObject("accountbank")!=null) {
							// 获取 银行类别
							DynamicObject tempDyn = BusinessDataServiceHelper.loadSingle(checkedResult.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
							// The account column is not the account itself but its bank category
							// name, loaded from bd_accountbanks. When there is no category, the
							// key is left out of the row.
							if (null != tempDyn.get("bank.bank_cate")) {
								details.put(str, ((OrmLocaleValue) tempDyn.get("bank.bank_cate.name")).getLocaleValue());

							}
						}
						break;
					case "currency":
						if (checkedResult.getDynamicObject("currency")!=null) {
							details.put(str, checkedResult.getString("currency.name"));
							DynamicObject currency = checkedResult.getDynamicObject("currency");
							amtPrecision = currency.getInt("amtprecision");
						}
						break;
					case "checktype":
						String tempStr = checkedResult.getString("checktype");
						if (StringUtils.equals(tempStr,"byauto")){
							tempStr=ResManager.loadKDString("自动对账", "CheckResultPlugin_19", "fi-cas-formplugin", new Object[0]);
						} else if (StringUtils.equals(tempStr,"byhand")){
							tempStr=ResManager.loadKDString("手工对账", "CheckResultPlugin_20", "fi-cas-formplugin", new Object[0]);
						}
						details.put(str, tempStr);
						break;
					default:
						details.put(str, checkedResult.get(str));
				}
			}
			Object res = null;
			for (DynamicObject resultEntry : dynamicObjectCollection){
				Map<String,Object> details1  = new LinkedHashMap<>(exportFieldSheet2.length);
				int count = 0;
				for (Map.Entry<String,Object> entry : details.entrySet()){
					// count++ > 8 breaks on the tenth pass, so only the first nine header entries
					// (indexes 0–8) are copied to the entry row.
					if (count++ > 8) break;
					details1.put(entry.getKey(),entry.getValue());
				}
				String tempStr = "";
				for (int i = 9; i < exportFieldSheet2.length ; i++){
					String str = exportFieldSheet2[i];
					// Some listed fields do not exist on the entry type; the lookup then throws
					// ORMDesignException and the cell is left null rather than aborting the
					// export.
					try {
						res = resultEntry.get(str);
					} catch (ORMDesignException e) {
						res = null;
					}

					switch (str){
						case "bizobject":
							if (res == null) {
								details1.put(str, null);
							} else {
								tempStr = res.toString();
								if (StringUtils.equals(tempStr, "cas_bankstatement")) {
									tempStr = ResManager.loadKDString("银行对账单", "CheckResultPlugin_21", "fi-cas-formplugin", new Object[0]);
								} else if (StringUtils.equals(tempStr, "cas_bankjournal")) {
									tempStr = ResManager.loadKDString("银行日记账", "CheckResultPlugin_22", "fi-cas-formplugin", new Object[0]);
								}
								details1.put(str, tempStr);
							}
							break;
						case "source":
							if (res == null) {
								details1.put(str, null);
							} else {
								tempStr = res.toString();
								// Source codes are replaced by the enum's display name. A code
								// that matches none of the eight listed values puts no "source"
								// key in the row.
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
							// 匹配码
							details1.put(str, checkedResult.getLong("id") + "");
							break;
						default:
							details1.put(str, res);
					}
				}
				details1.put("amtprecision", amtPrecision);
				exportEntitySheet2.add(details1);
			}
		}
		String fileUrl = null;
		CreateExcelUtil.createExcelFile(wb,ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[0]), exportTitleSheet2,exportEntitySheet2);
		try {
			String excelName = ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[0]);
			excelName = CreateExcelUtil.getTempFilename1(excelName);
			fileUrl = CreateExcelUtil.writeFile(wb, excelName);
			getView().download(fileUrl);
		} catch (KDException e) {
			logger.error(e);
		}catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * 获取 已选中的数据id集合
	 */
	protected Set<Long> getSelectedIdList(){
		BillList billList = this.getControl("billlistap_checked");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Set<Long> idSet = new HashSet<>(selectedRows.size());
		for(ListSelectedRow listSelectedRowValue :selectedRows){
			idSet.add( (Long)listSelectedRowValue.getPrimaryKeyValue() );
		}
		return idSet;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		// Automatic checking reads the page's date range from operation variables, so both dates
		// are formatted as "yyyy-MM-dd HH:mm:ss" before it runs.
		if("autocheck".equals(key)) {
			//自动对账，传递参数
			op.getOption().setVariableValue("bizdate", DateUtils.formatString((Date)getModel().getValue("begindate"),"yyyy-MM-dd HH:mm:ss"));
			op.getOption().setVariableValue("bizdateend", DateUtils.formatString((Date)getModel().getValue("enddate"),"yyyy-MM-dd HH:mm:ss"));
			
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = args.getOperationResult();

        // Only autocheck results are handled. A bill count of 0 means nothing matched the rules.
        // Otherwise the non-null success ids decide between a reload with a success count and a
        // summary of the errors.
        if("autocheck".equalsIgnoreCase(operateKey)) {
        	
			int count = result.getBillCount();
			if (count == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("自动对账结果为空，可能是因为对账规则不适用，或未找到符合规则的数据。", "CheckResultPlugin_27",
								"fi-cas-formplugin", new Object[0]), Integer.valueOf(6000));
				return;
			}
        	
			List<Object> successPkIds = result.getSuccessPkIds();
			logger.info("----->>> autocheck,count={},successPkIds.size()={}", count, successPkIds.size());
			// Null ids are removed before counting, so only real successes are reported.
			successPkIds.removeIf(Objects::isNull);
			logger.info("----->>> autocheck,after remove null,successPkIds.size()={}", successPkIds.size());
        	if (!successPkIds.isEmpty()){

                this.refresh();
                int sucCount = successPkIds.size();
	            String tips = String.format(ResManager.loadKDString("自动对账成功，已勾对%s条数据。","CheckResultPlugin_25", "fi-cas-formplugin", new Object[0]),sucCount);
	            this.getView().showSuccessNotification(tips,Integer.valueOf(6000));
	        }else{
				//只显示前5条错误信息
	            this.getView().showTipNotification(decodeMultiErrorMsg(result),Integer.valueOf(6000));
	        }
        }
    }
	/**
	 *  抽取错误信息：按信息内容去重后，只取前五条报错
	 *  @param operationResult 操作结果
	 *  @return 拼接后的错误信息
	 */
	public static String decodeMultiErrorMsg (OperationResult operationResult) {
		//只提示5条错误信息
		List<IOperateInfo> uniqueErrorInfos = operationResult.getAllErrorOrValidateInfo().stream()
				.collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage)))
						, ArrayList::new));

		StringBuilder buf = new StringBuilder();
		int len = uniqueErrorInfos.size();
		for (int i = 0; i < 5 && i < len; i++) {
			buf.append(uniqueErrorInfos.get(i).getMessage());
		}

		return buf.toString();
	}
	/**
	 * Routes the answers of this page's confirm prompts: overwriting a balance adjustment,
	 * reversing records held back by a balance adjustment, opening read-only, and forcing out a
	 * stale lock.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
	{
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res=messageBoxClosedEvent.getResult();
		if ("CONFIRM_BALANCE_CALLBACK".equals(callBackId) && MessageBoxResult.Yes.equals(res))
		{
			this.getView().invokeOperation("balance");
		}else if("CONFIRM_CHECKADJUST_CALLBACK".equals(callBackId) && MessageBoxResult.Yes.equals(res))
		{
			
			String unCheckId = this.getPageCache().get("uncheckid");
			
			if (!CasHelper.isEmpty(unCheckId)) {
    			// Rebuilds the held-back ids from the comma-separated "uncheckid" string saved by
    			// the uncheck action.
    			Set<Long> unCheckSets = Arrays.stream(unCheckId.split(",")).map(Long::parseLong).collect(Collectors.toSet());
    			// Passes these ids to reverseCheck again, this time with false as its second
    			// argument, then reloads and reports their count as reversed.
    			CheckByHandHelper.reverseCheck(unCheckSets, false,getView(), null);
    			
    			refresh();
    			getView().showSuccessNotification(String.format(ResManager.loadKDString("成功撤销对账%s条记录。","CheckResultPlugin_16", "fi-cas-formplugin", new Object[]{}), unCheckSets.size()));
    			
            }
			
			
		}else if (CAS_CHECK_RESULT_CALLBACK.equals(callBackId)){
			// Yes stores read-only mode and hides every action button; No marks the page "false"
			// and closes it.
			if (MessageBoxResult.Yes.equals(res)){
				this.getPageCache().put(PAGE_CACHE_VIEW, "true");
				getView().setVisible(false, new String[]{"check","autocheck","uncheck", "newbalance","exportexcel","refresh","more"});
			}else{
				this.getPageCache().put(PAGE_CACHE_VIEW, "false");
				getView().close();
			}
		} else if ((CAS_CHECK_RESULT_CALLBACK + "Lock").equals(callBackId)) {
			// Forcing out releases the stale lock and requests it again for this session. Only
			// when both calls succeed does the page stay open and editable; otherwise it closes.
			if (MessageBoxResult.Yes.equals(res)) {
				String pkId = getPKFlag();
				boolean releaseLock = MutexServiceHelper.release(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
				if (releaseLock) {
					boolean locked = MutexServiceHelper.request(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
					if (locked) {
						return;
					}
				}
			}
			this.getPageCache().put(PAGE_CACHE_VIEW, "false");
			getView().close();
		}
	}

	/**
	 * Releases the page lock before closing, but only when read-only mode was never stored and the
	 * lock belongs to this global session. When the release fails, the close is cancelled and an
	 * error is shown, so the lock is never left held by a closed page.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String pkId = getPKFlag();
		String viewPage = getPageCache().get(PAGE_CACHE_VIEW);
		// This holds only when the cache key is unset or empty; any stored value, including
		// "false", skips the release.
		if (kd.fi.cas.util.StringUtils.isEmpty(viewPage) && !"true".equals(viewPage)) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
			if (lockInfo != null && RequestContext.get().getGlobalSessionId().equals(lockInfo.get("GLOBALSESSION"))) {
				boolean releaseLock = MutexServiceHelper.release(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
				if (!releaseLock) {
					logger.error("银行存款对账，用工对账界面释放锁失败，锁ID：{}", pkId);
					String tip =
							String.format(ResManager.loadKDString("当前界面释放锁失败。锁：%s。", "CheckResultPlugin_32", "fi-cas-formplugin", new Object[0]), CHECK_RESULT_LOCK_OP);
					this.getView().showErrorNotification(tip);
					e.setCancel(true);
				}
			}
		}
	}

	/**
	 * 勾兑两边数据
	 * @param checkType 勾兑类型 1\2\3
	 * @return 勾兑结果
	 */
	private boolean handCheck(String checkType){
		IFormView view = this.getView();
		
		BillList stateBillList = this.getControl("billlistap_state");
        ListSelectedRowCollection stateBillRows = stateBillList.getSelectedRows();
        
        BillList journalBillList = this.getControl("billlistap_journal");
        ListSelectedRowCollection journalBillRows = journalBillList.getSelectedRows();
        
        if (stateBillRows.size() == 0 || journalBillRows.size() == 0) {
        	view.showTipNotification(ResManager.loadKDString("请在两个列表中分别选中需要对账的数据。", "CheckResultPlugin_2", "fi-cas-formplugin", new Object[0]));
        	return false;
        }
        
		return CheckByHandHelper.checkByHand(getBillIdsFomRow(stateBillRows), getBillIdsFomRow(journalBillRows), checkType, view, null);
	}

	/**
	 * 单边勾对
	 * @return 勾兑结果
	 */
	private boolean handCheckSingle(){
		IFormView view = this.getView();
		BillList stateBillList = this.getControl("billlistap_state");
        ListSelectedRowCollection stateBillRows = stateBillList.getSelectedRows();
        
        BillList journalBillList = this.getControl("billlistap_journal");
        ListSelectedRowCollection journalBillRows = journalBillList.getSelectedRows();
        
        if ((stateBillRows.size() == 0 && journalBillRows.size() == 0) || (stateBillRows.size() > 0 && journalBillRows.size() > 0)) {
        	view.showTipNotification(ResManager.loadKDString("请选择需要对账的日记账或对账单数据。", "CheckResultPlugin_6", "fi-cas-formplugin", new Object[0]));
        	return false;
        }
        
		return CheckByHandHelper.checkByHand(getBillIdsFomRow(stateBillRows), getBillIdsFomRow(journalBillRows), "3", view, null);
	}

	/**
	 * 按规则撤销勾兑
	 */
	private boolean unCheckByRule(){
		try(TXHandle h = TX.required("checkresult_uncheckByrule")) {
			try {
				Set<Long> stateIdset = new HashSet<>(16);
				Set<Long> journalIdset = new HashSet<>(16);
				String userId = RequestContext.get().getUserId();
				QFilter filter = new QFilter("creator", QCP.equals, userId).and("batchno", QCP.equals, "1");
				
				DynamicObjectCollection checkResult = QueryServiceHelper.query("cas_checkedresult", "id,entry.bizobject,entry.bizobjectid", new QFilter[] { filter });
				if (checkResult != null && checkResult.size() > 0) {
					for (DynamicObject result : checkResult) {
						if ("cas_bankstatement".equals(result.getString("entry.bizobject"))) {
							stateIdset.add(result.getLong("entry.bizobjectid"));
						} else {
							journalIdset.add(result.getLong("entry.bizobjectid"));
						}
					}
				}
				// Both sides must have at least one id. Otherwise nothing is deleted and the "no
				// automatic records" tip is shown.
				if (stateIdset.size() == 0 || journalIdset.size() == 0) {
					getView().showTipNotification(ResManager.loadKDString("无法撤销。系统中无自动对账记录。", "CheckResultPlugin_14", "fi-cas-formplugin", new Object[0]));
					return false;
				}
				
				DeleteServiceHelper.delete("cas_checkedresult", new QFilter[] { filter });
				
				String stateSql = "update t_cas_bankstatement set fischeck=0 where fid in " + kd.fi.cas.util.StringUtils.setToString(stateIdset);
				DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[0]);
				
				String journalSql = "update t_cas_bankjournal set fischeck=0 where fid in " + kd.fi.cas.util.StringUtils.setToString(journalIdset);
				DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[0]);
			} catch (Exception e) {
				h.markRollback();
				logger.error("按规则撤销对账抛异常：", e);
				throw new KDException(e,BosErrorCode.systemError);
			}
		}
		return true;
		
	}

	/**
	 * 刷新界面
	 */
	private void refresh() {
		BillList checkedBillList = this.getControl("billlistap_checked");
		checkedBillList.setFilter(getCheckedFilter());
		checkedBillList.clearSelection();
		checkedBillList.refresh();
		String checkRowIndex = getPageCache().get("checkRowIndex");
		if(CasHelper.isNotEmpty(checkRowIndex)){
			int pageRow = checkedBillList.getListModel().getDataCount()-1;
			Integer rowIndex = Integer.valueOf(checkRowIndex);
			rowIndex = rowIndex > pageRow ? pageRow : rowIndex;
			checkedBillList.focusCell(rowIndex, "bizdate");
		}

		BillList stateBillList = this.getControl("billlistap_state");
        stateBillList.setFilter(getBankStateFilter());
        stateBillList.clearSelection();
        stateBillList.refresh();
		String stateRowIndex = getPageCache().get("stateRowIndex");
		if(CasHelper.isNotEmpty(stateRowIndex)){
			int pageRow = stateBillList.getListModel().getDataCount() -1;
			Integer rowIndex = Integer.valueOf(stateRowIndex);
			// For the unchecked lists, indexes above 15 move 5 rows further before the cap. For
			// example, index 20 becomes 25 and, with 22 loaded rows, is capped at row 21.
			rowIndex = rowIndex > 15 ? rowIndex + 5 : rowIndex ;
			rowIndex = rowIndex > pageRow ? pageRow : rowIndex;
			stateBillList.focusCell(rowIndex, "");
		}

        BillList journalBillList = this.getControl("billlistap_journal");
        journalBillList.setFilter(getJournalFilter());
		IListModel journalModel = journalBillList.getListModel();
		// The journal list gets a fresh JournalListDataProvider before each reload, so voucher
		// numbers replace source bill numbers again.
		journalModel.setProvider(new JournalListDataProvider());
		journalBillList.clearSelection();
        journalBillList.refresh();
		String journalRowIndex = getPageCache().get("journalRowIndex");
		if(CasHelper.isNotEmpty(journalRowIndex)){
			int pageRow = journalBillList.getListModel().getDataCount() - 1;
			Integer rowIndex = Integer.valueOf(journalRowIndex);
			rowIndex = rowIndex > 15 ? rowIndex + 5 : rowIndex ;
			rowIndex = rowIndex > pageRow ? pageRow : rowIndex;
			journalBillList.focusCell(rowIndex, "");
		}

		this.getModel().setValue("desumcount", BigDecimal.ZERO);
		this.getModel().setValue("cesumcount", BigDecimal.ZERO);
		this.getModel().setValue("journaldecount", BigDecimal.ZERO);
		this.getModel().setValue("journalcecount", BigDecimal.ZERO);

	}

	/**
	 * 获取银行对账单过滤条件
	 * @return filter
	 */
	private QFilter getBankStateFilter() {
		DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        QFilter filter = new QFilter("accountbank", QCP.equals, accountBank.getLong("id"));
        filter = filter.and("currency", QCP.equals, EmptyUtil.isEmpty(currency)? null:currency.getLong("id"));
		filter = filter.and("ischeck", QCP.equals, "0");
		if (this.getModel().getValue("begindate") != null && !(boolean)this.getModel().getValue("unreachdata")) {
			filter = filter.and("bizdate", ">=", this.getModel().getValue("begindate"));
		}
        if (this.getModel().getValue("begindate") != null && this.getModel().getValue("enddate") != null) {
        	filter = filter.and("bizdate", "<=", this.getModel().getValue("enddate"));
		}
		String statesearch = getPageCache().get("statesearch");
		if (EmptyUtil.isNoEmpty(statesearch)){
			List<QFilter> qFilters = StatementToJournalHelper.qFilersFromString(statesearch);
			StatementToJournalHelper.qFilterAddListFilters(filter, qFilters);
		}
		BillList billList = this.getControl("billlistap_state");
		List<QFilter> rowFilters = billList.getFilterParameter().getQFilters();
		if (EmptyUtil.isNoEmpty(rowFilters)){
			StatementToJournalHelper.qFilterAddListFilters(filter, rowFilters);
		}
		filter.and(new QFilter("isbank", QCP.equals, "1"));
		filter.and(new QFilter("isvalid", QCP.equals, "1"));
		return filter;
	}

	/**
	 * 获取银行日记账过滤条件
	 * @return filter
	 */
	private QFilter getJournalFilter() {
		DynamicObject mainOrg = (DynamicObject) this.getModel().getValue("org");
		DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        QFilter filter = new QFilter("accountbank", QCP.equals, accountBank.getLong("id"));
        if(mainOrg != null && mainOrg.getLong("id") != accountBank.getDynamicObject("createorg").getLong("id")){
        	filter.and(new QFilter("org",QCP.in,mainOrg.getPkValue()));
        }
        filter = filter.and("currency", QCP.equals, EmptyUtil.isEmpty(currency)? null:currency.getLong("id"));
        filter = filter.and("ischeck", QCP.equals, "0");
		filter = filter.and("isvalid", QCP.equals, "1");
        if (this.getModel().getValue("begindate") != null && !(boolean)this.getModel().getValue("unreachdata")) {
        	filter = filter.and("bookdate", ">=", this.getModel().getValue("begindate"));
		}
        if (this.getModel().getValue("enddate") != null) {
        	filter = filter.and("bookdate", "<=", this.getModel().getValue("enddate"));
        }
		String journalsearch = getPageCache().get("journalsearch");
		if (EmptyUtil.isNoEmpty(journalsearch)){
			List<QFilter> qFilters = StatementToJournalHelper.qFilersFromString(journalsearch);
			StatementToJournalHelper.qFilterAddListFilters(filter, qFilters);
		}
		BillList billList = this.getControl("billlistap_journal");
		List<QFilter> rowFilters = billList.getFilterParameter().getQFilters();
		if (EmptyUtil.isNoEmpty(rowFilters)){
			StatementToJournalHelper.qFilterAddListFilters(filter, rowFilters);
		}
		return filter;
	}

	/**
	 * 获取已对账列表过滤条件
	 * @return filter
	 */
	private QFilter getCheckedFilter() {
		DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
		DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		QFilter filter = new QFilter("accountbank", QCP.equals, accountBank.getLong("id"));
		if (currency != null){
			filter = filter.and("currency", QCP.equals, currency.getLong("id"));
		}

		// For a non-authority account, only results with entries of this page's organisation are
		// kept.
		if(!AccountBankHelper.isAuthorityAccount(accountBank, orgObj)) {
			filter.and(new QFilter("entry.org", QCP.equals, orgObj.getPkValue()));
		}
        if (this.getModel().getValue("begindate") != null && this.getModel().getValue("enddate") != null) {
        	filter = filter.and("entry.bizdate", ">=", this.getModel().getValue("begindate"));
        	filter = filter.and("entry.bizdate", "<=",  this.getModel().getValue("enddate"));
		}
		Object checksearch = getPageCache().get("checksearch");
		Object checkfieldName = getPageCache().get("checkfieldname");
		// With both a stored field name and a search value, only that column is searched. With
		// only a value, the counterparty and both amount columns are all tried.
		if (EmptyUtil.isNoEmpty(checkfieldName) && EmptyUtil.isNoEmpty(checksearch)){
			if ("creditamount".equals(checkfieldName)){
				filter = getSearchFilter("entry.creditamount", String.valueOf(checksearch), filter);
			}else if ("debitamount".equals(checkfieldName)){
				filter = getSearchFilter("entry.debitamount", String.valueOf(checksearch), filter);
			}else if ("oppunit".equals(checkfieldName)){
				filter = getSearchFilter("entry.oppunit", String.valueOf(checksearch), filter);
			}
		}else {
			if (EmptyUtil.isNoEmpty(checksearch)){
				filter = getSearchFilter("entry.oppunit", String.valueOf(checksearch), filter);
				filter = getSearchFilter("entry.creditamount", String.valueOf(checksearch), filter);
				filter = getSearchFilter("entry.debitamount", String.valueOf(checksearch), filter);
			}
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("cas_checkedresult", "id", filter.toArray());
		Set<Long> idSet = new HashSet<>(coll.size());
		for (DynamicObject dynamicObject : coll){
			idSet.add( dynamicObject.getLong("id"));
		}
		return new QFilter("id", QCP.in, idSet );
	}

	/**
	 * Looks for balance adjustments of this org, account and currency from the first day of the
	 * starting period up to the end date. It returns the date of the first saved one found, or the
	 * status of one dated on the end date, capped at today. It returns "" when the organisation is
	 * not initialised or nothing matches.
	 */
	public String getBalance() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
		if(initObj!=null && initObj.getBoolean("isfinishinit")) {
			DynamicObject startperiod = initObj.getDynamicObject("startperiod");
			Date date = (Date) this.getModel().getValue("enddate");
			QFilter filter = getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"),true)).and(new QFilter("bizdate","<=",DateUtils.getDataFormat(date,false)));

			DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter});
			if(balances!=null && balances.length!=0) {
				// A future end date is replaced by today, so only an adjustment dated today can
				// give its status.
				if (date.after(DateUtils.getCurrentDate())) {
					date = DateUtils.getCurrentDate();
				}
				for (DynamicObject balance : balances) {
					if (BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus"))) {
						return DateUtils.formatString(balance.getDate("bizdate"), "yyyy-MM-dd");
					}
					if(DateUtils.isSameDay(balance.getDate("bizdate"), date)) {
						return balance.getString("billstatus");
					}
				}
				return "";
			} else {
				return "";
			}
		} else {
			logger.info("组织：【{}】未进行初始化......", org.getLong("id"));
			return "";
		}
	}
	
	/**
	 * 获取公共过滤字段
	 * @return filter
	 */
	private QFilter getBaseQfilter() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

		QFilter filter = new QFilter("bankaccount",QCP.equals,accountBank.getLong("id"));
		filter = filter.and("org",QCP.equals,org.getPkValue()).and("currency",QCP.equals,currency.getLong("id")).and("period",QCP.not_equals,0);
		return filter;
	}

	/**
	 * 求和
	 * @param listSelects
	 * @param entityName
	 */
	private void getCountByClick(ListSelectedRowCollection listSelects,String entityName) {

		BigDecimal debitamount = BigDecimal.ZERO;
		BigDecimal creditamount = BigDecimal.ZERO;
		if (listSelects!= null && listSelects.size() > 0){
			List<Long> ids = new ArrayList<>(listSelects.size());
			listSelects.forEach(listSelect -> ids.add((Long) listSelect.getPrimaryKeyValue()));
			QFilter filter = new QFilter("id",QCP.in, ids);
			try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CheckResultPlugin.class.getName() + "."+ entityName,entityName, "debitamount,creditamount", new QFilter[]{filter}, null);
				 DataSet finalJournalDataSet = balanceRawDataSet.groupBy().sum("debitamount").sum("creditamount").finish();) {
				for (Row next : finalJournalDataSet) {
					debitamount = next.getBigDecimal("debitamount");
					creditamount = next.getBigDecimal("creditamount");
				}
			}
		}
		this.getModel().setValue("cas_bankstatement".equals(entityName)?"desumcount":"journaldecount", debitamount);
		this.getModel().setValue("cas_bankstatement".equals(entityName)?"cesumcount":"journalcecount", creditamount);
	}
	/**
	 * 求和
	 * @param filter
	 * @param entityName
	 */
	private void getCountBySelectAll(QFilter filter,String entityName) {

		BigDecimal debitamount = BigDecimal.ZERO;
		BigDecimal creditamount = BigDecimal.ZERO;
		if (filter!= null){
			try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CheckResultPlugin.class.getName() + "."+ entityName,entityName, "debitamount,creditamount", new QFilter[]{filter}, null);
				 DataSet finalJournalDataSet = balanceRawDataSet.groupBy().sum("debitamount").sum("creditamount").finish();) {
				for (Row next : finalJournalDataSet) {
					debitamount = next.getBigDecimal("debitamount");
					creditamount = next.getBigDecimal("creditamount");
				}
			}
		}
		this.getModel().setValue("cas_bankstatement".equals(entityName)?"desumcount":"journaldecount", debitamount);
		this.getModel().setValue("cas_bankstatement".equals(entityName)?"cesumcount":"journalcecount", creditamount);
	}
	/**
	 * Accepts signed integers such as "+12" and decimals such as "-.5" or "3.14". "1." and "1e3"
	 * are rejected.
	 */
	public boolean isBigDecimal(String str) {
		return isInteger(str) || isDouble(str);
	}
	public boolean isInteger(String str) {
		if(null == str || "".equals(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
		return pattern.matcher(str).matches();
	}
	public boolean isDouble(String str) {
		if(null == str || "".equals(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[-\\+]?\\d*[.]\\d+$");
		return pattern.matcher(str).matches();
	}
	/**
	 * Adds OR terms for each space-separated word of the value to the filter passed in, or to an
	 * "id = null" seed when none is given. Text columns use a contains-like match, and amount
	 * columns use equality for numeric words and ignore the rest. For example, "100 abc" on
	 * entry.creditamount adds only creditamount = 100. An empty value returns the filter
	 * unchanged.
	 */
	private QFilter getSearchFilter(String propName, String value, QFilter filter) {
		if (EmptyUtil.isEmpty(value)){
			return filter;
		}
		String[] valueSplit = value.split(" ");
		QFilter searchFilter = filter == null ? new QFilter("id", QCP.equals, null) : filter;
		for (String str : valueSplit){
			if ("oppunit".equals(propName) || "entry.oppunit".equals(propName) || "batchno".equals(propName)){
				searchFilter.or(propName, QCP.like, "%"+str+"%");
			} else if (isBigDecimal(str)){
				searchFilter.or(propName, QCP.equals, new BigDecimal(str));
			}
		}
		logger.info("getSearchFilter searchFilter:{}", searchFilter);
		return searchFilter;
	}

	/**
	 * Sets journalamt to the journal balance up to the end date and stmtamt to the latest
	 * statement balance, looked up under "accountId-currencyId". A missing input skips both, and
	 * stmtamt is left unchanged when no statement balance exists.
	 */
	private void getBalance(Date endDate, Long accountBankId, Long currencyId) {
		logger.info("endDate：{}，accountBankId：{}，currencyId：{}", endDate, accountBankId, currencyId);
		if (endDate == null || accountBankId == null || currencyId == null){
			return;
		}

		BigDecimal bankBalance = balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
		this.getModel().setValue("journalamt", bankBalance);

		//查询对账单最新同步余额
		Set<Long> accounts = new HashSet<>(1);
		accounts.add(accountBankId);
		Map<Long, Set<Long>> acctToCnyMap =  new HashMap<>(2);
		acctToCnyMap.put(accountBankId,Collections.singleton(currencyId));
		Map<String, BigDecimal> statmBalanceMap = balanceCountService.getStatmBalanceBatch(accounts,acctToCnyMap,endDate);
		String key = accountBankId + "-" + currencyId;
		if (statmBalanceMap != null && statmBalanceMap.get(key) != null){
			this.getModel().setValue("stmtamt", statmBalanceMap.get(key));
		}
	}

	/**
	 * Installs the voucher-number data provider on the journal list before the first binding, so
	 * the very first page already shows converted numbers.
	 */
	@Override
	public void beforeBindData(EventObject e)
	{
		//为日记账列表设置数据提供者并清除选中状态
		BillList journalBillList = this.getControl("billlistap_journal");
		IListModel journalModel = journalBillList.getListModel();
		journalModel.setProvider(new JournalListDataProvider());
		journalBillList.clearSelection();
		journalBillList.refresh();
	}

    /**
     * Adds this page's criteria to whichever of the three lists is loading, chosen by the list
     * key; other sources are ignored.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent)
	{
		BillList billList = (BillList) setFilterEvent.getSource();
		switch (billList.getKey())
		{
			case "billlistap_checked":
				setFilterEvent.getQFilters().add(getCheckedFilter());
				break;
			case "billlistap_state":
				setFilterEvent.getQFilters().add(getBankStateFilter());
				break;
			case "billlistap_journal":
				setFilterEvent.getQFilters().add(getJournalFilter());
				break;
			default:
				break;
		}
    }
    
    /**
     * Data provider for the journal list. After each page of rows loads, rows whose source is a
     * general-ledger voucher show the voucher number, looked up by VoucherBookService for that
     * page, instead of the source bill number.
     */
    static class JournalListDataProvider extends ListDataProvider {
    	@Override
    	public DynamicObjectCollection getData(int start, int limit) {
    		DynamicObjectCollection  rows = super.getData(start, limit);
    		Map<DynamicObject, SourceNumber> voucherNoCache = new VoucherBookService().getSourceNumbers(rows, "cas_bankjournal");
			rows.forEach(d -> {
				if ("gl_voucher".equals(d.getString("sourcebilltype"))) {
					SourceNumber sourceNumber = voucherNoCache.get(d);
					d.set("sourcebillnumber", sourceNumber.getVoucherNo());
				}
			});
    		return rows;
    	}
    }

    /**
     * Collects the primary keys of the given rows into a set, which also removes duplicates. A
     * null or empty collection gives an empty set.
     */
    private Set<Long> getBillIdsFomRow(ListSelectedRowCollection rows) {

		Set<Long> billIds = new HashSet<>();
		if (rows != null && rows.size() > 0){
			for (ListSelectedRow row : rows){
				Long stateBillId = (Long)row.getPrimaryKeyValue();
				billIds.add(stateBillId);
			}
		}

		return billIds;
	}

	/**
	 * Releases the page lock when the page is released, but only when the lock holder is the
	 * current user, read-only mode was never stored, and the lock belongs to this global session.
	 * A missing lock is only logged.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		String pkId = getPKFlag();
		Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
		RequestContext requestContext = RequestContext.get();
		String currentUserID = requestContext.getUserId();
		if (lockInfo != null && lockInfo.size() != 0) {
			if (currentUserID == null || kd.fi.cas.util.StringUtils.isEmpty(currentUserID)) {
				return;
			}
			String lockUserId = lockInfo.get("userid");
			if (lockUserId == null || kd.fi.cas.util.StringUtils.isEmpty(lockUserId)) {
				return;
			}
			String viewPage = getPageCache().get(PAGE_CACHE_VIEW);
			if (currentUserID.equals(lockUserId) && kd.fi.cas.util.StringUtils.isEmpty(viewPage) && !"true".equals(viewPage)) {
				if (RequestContext.get().getGlobalSessionId().equals(lockInfo.get("GLOBALSESSION"))) {
					MutexServiceHelper.release(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
				}
			}
		} else {
			logger.info("页面退出释放锁时，锁{}信息为空(可能正常退出，锁已经释放)。", pkId);
		}
	}

	/**
	 * 返回当前页面互斥锁的标识（组织_银行账户_币种）
     */
	private String getPKFlag() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		long orgId = Long.parseLong(customParams.get("orgid").toString());
		long accountBankId = Long.parseLong(customParams.get("accountbankid").toString());
		long currencyId = Long.parseLong(customParams.get("currencyid").toString());
		return kd.fi.cas.util.StringUtils.joinKeyString(SPLIT_STRING, orgId, accountBankId, currencyId);
	}

	/**
	 * 判断当前页面的互斥锁是否被其他用户占用
	 */
	private boolean checkVisibleForDiffUser() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		long orgId = Long.parseLong(customParams.get("orgid").toString());
		long accountBankId = Long.parseLong(customParams.get("accountbankid").toString());
		long currencyId = Long.parseLong(customParams.get("currencyid").toString());
		String pkId = kd.fi.cas.util.StringUtils.joinKeyString(SPLIT_STRING, orgId, accountBankId, currencyId);
		Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId, "cas_checkresult", CHECK_RESULT_LOCK_OP);
		if (EmptyUtil.isNoEmpty(lockInfo)) {
			long userid = Long.parseLong(lockInfo.get("userid"));
			long currUserId = RequestContext.get().getCurrUserId();
			return userid != 0 && currUserId != 0 && userid != currUserId;
		}
		return false;
	}

}
