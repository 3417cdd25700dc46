/*
 * Prints the cash or bank journal report one organization at a time, driven by ticks of a progress
 * bar. A toolbar click checks rights, any running job and the default print template, then records
 * status CREATE in the page cache and starts the bar. Each tick of onProgress advances a status
 * machine kept in the page cache: it splits the cached multi-org report result into one cached
 * data set per org, then polls a cached queue of org ids and opens a print progress form for each.
 * closedCallBack marks each org done so the next tick moves on, and an empty queue ends the run.
 * Status, the per-org cache ids and counts, and the remaining queue all live in the page cache,
 * and org2CacheID is rebuilt from it on demand.
 */
package kd.fi.cas.formplugin.journalprintall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.formplugin.BankJournalFormRpt;
import kd.fi.cas.formplugin.CashJournalFormRpt;
import kd.fi.cas.helper.PermissionHelper;

/**
 * Registers itself as a listener on the progress bar so that each tick calls onProgress.
 */
public class JournalPrintFormPlugin extends AbstractFormPlugin implements ProgresssListener {
	protected static final String REPORT_LIST_AP = "reportlistap";

	/**
	 * Holds report task results and query params keyed by page id, and by control id for results.
	 */
	private final IReportCache reportCache = ReportCacheManager.getInstance().getCache();
	protected static final Log log = LogFactory.getLog(JournalPrintFormPlugin.class);
	/**
	 * Maps org id to that org's cached data set id and row count; loaded lazily from the page
	 * cache key "org2dataset".
	 */
	private Map<Long, RowDataInfo> org2CacheID;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		this.getProgressBar().addProgressListener(this);
	}

	private ProgressBar getProgressBar() {
		return (ProgressBar) this.getControl("multiorgsprint_bar");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("printbar".equalsIgnoreCase(key)) {
			// isPrintAll is true only when the key is exactly "printbar", so a match in a
			// different case takes the selected-tree-node path in doSingleOrgResultInit.
			this.doMultiOrgPrint("printbar".equals(key), getView().getEntityId());
		}
		if ("clearprintstatus".equalsIgnoreCase(key)) {
			// Setting ALL_DONE releases isPrintJobWorking, and the next tick stops the bar.
			this.changePrintStatus(PrintStatus.ALL_DONE);
		}
	}

	private HasPermOrgResult getAllPermOrgs(String entityId, String permType) {
		String appId = AppMetadataCache.getAppInfo("cas").getId();
		return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "10", appId, entityId, permType);
	}

	/**
	 * Removes the permitted orgs from selectOrgs in place, so the caller passes a copy; whatever
	 * is left lacks the right. Example: selected {1,2,3} and permitted {1,3} leaves {2}, so its
	 * name is shown and false is returned. A user with rights on all orgs passes without a query.
	 */
	private boolean checkOrgsPerm(String formId, Set<Long> selectOrgs) {
		HasPermOrgResult allPermOrgs = this.getAllPermOrgs(formId, "4730fc9e000000ac");
		if (!allPermOrgs.hasAllOrgPerm()) {
			Set<Long> permOrgs = new HashSet(allPermOrgs.getHasPermOrgs());
			selectOrgs.removeAll(permOrgs);
			if (selectOrgs.size() > 0) {
				String orgNameStr = QueryServiceHelper
						.query("bos_org", "name", new QFilter("id", "in", selectOrgs).toArray()).stream()
						.map(dyo -> dyo.getString("name")).collect(Collectors.joining(", "));
				this.getView()
						.showErrorNotification(String.format(
								ResManager.loadKDString("无组织%s“日记账”的“打印”权限，请联系管理员。",
										"JournalPrintFormPlugin_01", "fi-cas-formplugin", new Object[0]),
								orgNameStr));
				return false;
			}
		}
		return true;
	}

	/**
	 * The second table is consulted only when the first reports false.
	 */
	private boolean checkIsNewTemplate(Object templateId) {
		boolean exists = this.exists("bos_manageprinttpl", templateId);
		if (!exists) {
			exists = this.exists("bas_manageprinttpl", templateId);
		}
		return exists;
	}

	/**
	 * Returns true when no row exists for the template, or when the found row has type "B" in any
	 * case.
	 */
	private boolean exists(String formId, Object templateId) {
		QFilter qf = new QFilter("printtplid", "=", templateId);
		DynamicObject defaultObj = QueryServiceHelper.queryOne(formId, "type", qf.toArray());
		if (defaultObj != null) {
			return "B".equalsIgnoreCase(defaultObj.getString("type"));
		} else {
			return true;
		}
	}

	private void doMultiOrgPrint(Boolean isPrintAll, String formId) {
		try {
			List<Long> orgValue = this.getOrgValue();

			String appId = this.getView().getFormShowParameter().getAppId();
			// The "print all" right is checked on the first selected org, the print right on each
			// selected org. If no org is selected, get(0) throws and the catch resets the status.
			boolean hasPermission = PermissionHelper.checkPermission(
					Long.valueOf(RequestContext.get().getCurrUserId()), orgValue.get(0), appId, formId, "4FSLZMX5JTT1");
			if (!hasPermission) {
				String caption = this.getView().getFormShowParameter().getCaption();
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("无“%s”的“打印所有”权限，请联系管理员。", "JournalPrintFormPlugin_08",
								"fi-cas-formplugin", new Object[0]),
						caption));
			} else if (!this.checkOrgsPerm(formId, new HashSet<>(orgValue))) {
				return;
			} else if (this.isPrintJobWorking()) {
				this.getView().showTipNotification(ResManager.loadKDString("打印任务正在进行中，请稍后。",
						"JournalPrintFormPlugin_03", "fi-cas-formplugin", new Object[0]));
			} else {
				Object defaultTemplateId = JournalPrintHelper.getDefaultTemplateId(formId);
				if (!this.checkIsNewTemplate(defaultTemplateId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请在打印设置中选择新打印模板，再使用打印所有功能。",
							"JournalPrintFormPlugin_04", "fi-cas-formplugin", new Object[0]));
				} else if (ObjectUtils.isEmpty(defaultTemplateId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板",
							"JournalPrintFormPlugin_05", "fi-cas-formplugin", new Object[0]));
				} else {
					log.info("JournalPrintFormPlugin.doMultiOrgPrint.templateId:{}.", defaultTemplateId.toString());
					// Stored because doSingleOrgResultInit reads it in a later tick, not in this
					// request.
					this.getReportPageCache().put("isprintall", isPrintAll.toString());
					this.changePrintStatus(PrintStatus.CREATE);
					// Starting the bar makes ticks arrive; the first one finds status CREATE.
					this.getProgressBar().start();
				}
			}
		} catch (Exception e) {
			// Resetting to ALL_DONE before rethrowing keeps a failed start from leaving the job
			// marked as working.
			this.changePrintStatus(PrintStatus.ALL_DONE);
			throw e;
		}
	}

	/**
	 * Returns the selected org ids in collection order. The bank journal report may switch the
	 * field to "openorg" according to its query org type; the cash journal always reads "org".
	 */
	private List<Long> getOrgValue() {
		String orgField = "org";

		String orgType = "";
		if ("cas_bankjournalformrpt".equalsIgnoreCase(this.getView().getEntityId())) {
			orgType = this.getModel().getValue("queryorgtype").toString();
		}

		if ("openorg".equalsIgnoreCase(orgType)) {
			orgField = "openorg";
		}

		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(orgField);
		return (List) orgs.stream().map((x) -> {
			return x.getLong("fbasedataid_id");
		}).collect(Collectors.toList());
	}

	/**
	 * Advances one step per tick. PRINTING has no case, so ticks do nothing while a print form is
	 * open, until closedCallBack sets SINGLE_DONE.
	 */
	public void onProgress(ProgressEvent progressEvent) {
		try {
			switch (this.printStatus()) {
			case CREATE:
				// With -1 counts no notification is shown; only the pending form actions are sent
				// for this page.
				this.showOrgProgress(this.getView().getPageId(), -1, -1, null);
				this.changePrintStatus(PrintStatus.WAITING_INIT);
				break;
			case WAITING_INIT:
				initAllSingleOrgDS();
				this.changePrintStatus(PrintStatus.DONE_INIT);
				break;
			case DONE_INIT:
			case SINGLE_DONE:
				moveToNextOrg();
				break;
			case ALL_DONE:
				this.getProgressBar().stop();
				break;
			default:
			}
		} catch (Exception e) {
			this.changePrintStatus(PrintStatus.ALL_DONE);
			throw e;
		}
	}

	/**
	 * doneNum is zero-based, hence the +1. Example: with 3 orgs and the first being printed, the
	 * message reads 1 of 3.
	 */
	private void showOrgProgress(String printPageID, int totalNum, int doneNum, String orgName) {
		Integer duration = 5000;
		IFormView printView = this.getView().getView(printPageID);
		if (totalNum != -1) {
			printView.showSuccessNotification(String.format(
					ResManager.loadKDString("正在打印%1$s组织的日记账（第%2$s家/共%3$s家）。", "JournalPrintFormPlugin_06",
							"fi-cas-formplugin", new Object[0]),
					orgName, doneNum + 1, totalNum), duration.intValue());
		}
		this.getView().sendFormAction(printView);
	}

	private Map<Long, RowDataInfo> getAllSingleOrgDS() {
		if (this.org2CacheID == null) {
			this.org2CacheID = (Map) JSON.parseObject(this.getReportPageCache().get("org2dataset"),
					new TypeReference<Map<Long, RowDataInfo>>() {
					}, new Feature[0]);
		}
		return this.org2CacheID;

	}

	private Map<Long, RowDataInfo> initAllSingleOrgDS() {
		org2CacheID = doSingleOrgResultInit();
		// Saved as JSON so that getAllSingleOrgDS can reload the map in later ticks.
		this.getReportPageCache().put("org2dataset", SerializationUtils.toJsonString(org2CacheID));
		return org2CacheID;
	}

	private Map<Long, RowDataInfo> doSingleOrgResultInit() {
		ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
		ReportListModel reportModel = (ReportListModel) reportList.getReportModel();

		// Print-all re-queries every account node; otherwise the current list result is used,
		// except that a first selected tree node with id "0" ends the run with a no-data error.
		if (Boolean.parseBoolean(this.getReportPageCache().get("isprintall"))) {
			reportModel = getExportAllReportModel(reportList);
		} else {
			TreeView reportTree = (TreeView) this.getView().getControl("reporttreeap");
			if (reportTree != null) {
				List<String> ids = reportTree.getTreeState().getSelectedNodeId();
				if (!ids.isEmpty() && ids.get(0).equals("0")) {
					this.changePrintStatus(PrintStatus.ALL_DONE);
					throw new KDBizException(ResManager.loadKDString("没有需要打印的数据", "JournalPrintFormPlugin_07",
							"fi-cas-formplugin", new Object[0]));
				}
			}
		}

		// For print-all this reads the result under the temporary page id set by
		// getExportAllReportModel.
		ReportTaskResult multiOrgResult = reportCache.getReportTaskResult(reportModel.getPageId(),
				reportModel.getCtrlId());
		return splitToSingleOrgDS(multiOrgResult);
	}

	// Splits the cached multi-org result into one cached data set per run of consecutive rows with the same orgid.
	private Map<Long, RowDataInfo> splitToSingleOrgDS(ReportTaskResult multiOrgResult) {
		// Rows of one org must be consecutive: a later run of an org already seen replaces its
		// earlier map entry. Example: orgids 5,5,7 give {5: two rows, 7: one row}.
		if (multiOrgResult != null) {
			DataSet multiOrgDS = Algo.getCacheDataSet(multiOrgResult.getResultId())
					.toDataSet(Algo.create(this.getClass().getSimpleName() + "#getMultiOrgResult"), false);
			if (multiOrgDS.hasNext()) {
				Map<Long, RowDataInfo> res = new HashMap<>();
				Long curOrg = -1L;
				int count = 0;

				CachedDataSetBuilder builder = new CachedDataSetBuilder(multiOrgDS.getRowMeta(),
						CacheHint.getDefault());
				for (Row row : multiOrgDS) {
					Long nextOrg = row.getLong("orgid");
					// -1 marks that no row has been read yet, so the first row sets the current
					// org without closing a run.
					if (curOrg == -1) {
						curOrg = nextOrg;
					}

					if (!curOrg.equals(nextOrg)) {
						res.put(curOrg, getRowDataInfo(builder.build().getCacheId(), count));
						builder = new CachedDataSetBuilder(multiOrgDS.getRowMeta(), CacheHint.getDefault());
						curOrg = nextOrg;
						count = 0;
					}
					builder.append(((AbstractRow) row).persist());
					count++;
				}
				// The last run is never closed inside the loop, because no org change follows it,
				// so it is stored here.
				res.put(curOrg, getRowDataInfo(builder.build().getCacheId(), count));
				return res;
			}

		}
		// Reached when there is no cached result or it has no rows.
		this.changePrintStatus(PrintStatus.ALL_DONE);
		throw new KDBizException(ResManager.loadKDString("没有需要打印的数据", "JournalPrintFormPlugin_07",
				"fi-cas-formplugin", new Object[0]));
	}

	private RowDataInfo getRowDataInfo(String cacheId, Integer count) {
		RowDataInfo dataInfo = new RowDataInfo();
		dataInfo.setCacheId(cacheId);
		dataInfo.setCount(count);
		return dataInfo;
	}

	/**
	 * Takes account node ids from the cache, or else builds them through the cash or bank report
	 * class. It submits an asynchronous query under a fresh page id and repoints the list's own
	 * model to that id. A blank id string returns a new, empty model.
	 */
	private ReportListModel getExportAllReportModel(ReportList reportList) {
		ReportQueryParam queryParam = reportList.getReportModel().getReportQueryParam();
		ReportList list = (ReportList) getControl("reportlistap");
		String acctIds = JournalPrintHelper.getLeftNodesFromCache(queryParam, "print");
		if ("cas_cashjournalformrpt".equalsIgnoreCase(getView().getEntityId()) && StringUtils.isBlank(acctIds)) {
			acctIds = new CashJournalFormRpt().buildNodeIdStr(queryParam);
		}
		if ("cas_bankjournalformrpt".equalsIgnoreCase(getView().getEntityId()) && StringUtils.isBlank(acctIds)) {
			acctIds = new BankJournalFormRpt().buildNodeIdStr(queryParam);
		}
		if (StringUtils.isBlank(acctIds)) {
			return new ReportListModel();
		}
		String tempPageId = Uuid16.create().toString();
		reportCache.setReportQueryParam(tempPageId, queryParam);
		ReportListModel reportModel = (ReportListModel) list.getReportModel();
		reportModel.setPageId(tempPageId);
		list.setAsynQuery(true);
		list.submitTask(queryParam, acctIds);
		return reportModel;
	}

	private IPageCache getReportPageCache() {
		return this.getPageCache();
	}

	/**
	 * On the first move after DONE_INIT the queue is built from the map's key order, not the
	 * selection order, and cached; later moves read the remaining queue back from the page cache.
	 */
	private Queue<Long> getOrgQueue(Map<Long, RowDataInfo> allSingleOrgDS) {
		Queue<Long> orgQueue;
		if (this.printStatus() == PrintStatus.DONE_INIT) {
			orgQueue = new LinkedList(allSingleOrgDS.keySet());
			getReportPageCache().put("orgsReadyForPrint", SerializationUtils.serializeToBase64(orgQueue));
		} else {
			String orgQueueStr = getReportPageCache().get("orgsReadyForPrint");
			orgQueue = (Queue) SerializationUtils.deSerializeFromBase64(orgQueueStr);
		}
		return orgQueue;
	}

	private void cacheOrgQueue(Queue<Long> queue) {
		getReportPageCache().put("orgsReadyForPrint", SerializationUtils.serializeToBase64(queue));
	}

	private void moveToNextOrg() {
		Map<Long, RowDataInfo> allSingleOrgDS = getAllSingleOrgDS();
		Queue<Long> orgQueue = getOrgQueue(allSingleOrgDS);
		if (!allSingleOrgDS.isEmpty() && !orgQueue.isEmpty()) {
			Long nextOrg = orgQueue.poll();
			// The shortened queue is cached before printing, so the next tick continues with the
			// following org.
			this.cacheOrgQueue(orgQueue);
			DynamicObject orgDyo = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name",
					new QFilter("id", "=", nextOrg).toArray());
			String orgName = orgDyo.getLocaleString("name").getLocaleValue();

			String printPageID = this.executePrint(orgDyo);
			// doneNum is the total minus the remaining minus one. Example: 3 orgs and 2 left after
			// the poll give 0, shown as the first.
			this.showOrgProgress(printPageID, allSingleOrgDS.size(), allSingleOrgDS.size() - orgQueue.size() - 1,
					orgName);
			// Keeps ticks idle until the print form closes.
			this.changePrintStatus(PrintStatus.PRINTING);
		} else {
			this.changePrintStatus(PrintStatus.ALL_DONE);
		}
	}

	/**
	 * Builds a temporary page id whose query param has its org filter set to this org. Its task
	 * result points at the org's cached data set and reuses the main list's columns. The print
	 * form receives that page id in extParam and the org's row count for its progress.
	 */
	private String executePrint(DynamicObject orgDyo) {

		RowDataInfo dataInfo = getAllSingleOrgDS().get(orgDyo.getLong("id"));
		Integer rowCount = dataInfo.getCount();
		String formId = this.getView().getEntityId();
		Object defaultTemplateId = JournalPrintHelper.getDefaultTemplateId(formId);
		ReportView reportView = (ReportView) this.getView();
		String reportPageID = reportView.getPageId();
		IReportCache cache = ReportCacheManager.getInstance().getCache();

		String tmpModelPageID = Uuid16.create().toString();
		ReportQueryParam tmpParam = reportView.getQueryParam();
		// This sets the org filter on the view's query param; closedCallBack stores the view's
		// query param under the page id after each print form closes.
		tmpParam.getFilter().getFilterItem("org").setValue(orgDyo);

		cache.setReportQueryParam(tmpModelPageID, tmpParam);

		String cacheID = dataInfo.getCacheId();
		List<AbstractReportColumn> exportColumns = cache
				.getReportTaskResult(reportPageID, REPORT_LIST_AP).getReportColumns();
		cache.setReportTaskResult(tmpModelPageID, REPORT_LIST_AP, new ReportTaskResult(cacheID, exportColumns));
		JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageIDForPrint", tmpModelPageID)
				.registerContext("printAll", true).getSource();
		getReportPageCache().put("extParam", extParam.toJSONString());
		return ShowBosPrintingProgress.showProgressFormV2(rowCount, formId, reportPageID, defaultTemplateId, "",
				reportView, extParam, this);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the print form's close action moves the run on; SINGLE_DONE makes the next tick
		// print the next org.
		if ("printFormClose".equals(e.getActionId())) {
			this.changePrintStatus(PrintStatus.SINGLE_DONE);
			ReportQueryParam queryParam = ((ReportView) getView()).getQueryParam();
			ReportCacheManager.getInstance().getCache().setReportQueryParam(this.getView().getPageId(), queryParam);
		}
	}

	private void changePrintStatus(PrintStatus status) {
		getReportPageCache().put("printstatus", status.name());
	}

	private PrintStatus printStatus() {
		// Enum valueOf throws when no status is stored, which is why isPrintJobWorking checks for
		// null first.
		return PrintStatus.valueOf(getReportPageCache().get("printstatus"));
	}

	private Boolean isPrintJobWorking() {
		return this.getReportPageCache().get("printstatus") != null
				&& this.printStatus() != PrintStatus.ALL_DONE;
	}

	/**
	 * Serialized as JSON in the page cache: the id of one org's cached data set and its number of
	 * rows.
	 */
	static class RowDataInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String cacheId;
		private Integer count;

		public String getCacheId() {
			return cacheId;
		}

		public void setCacheId(String cacheId) {
			this.cacheId = cacheId;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

	}

	/**
	 * Order within a run: CREATE, WAITING_INIT, DONE_INIT, then PRINTING and SINGLE_DONE once per
	 * org, then ALL_DONE.
	 */
	private enum PrintStatus {
		CREATE, WAITING_INIT, DONE_INIT, PRINTING, SINGLE_DONE, ALL_DONE;

		private PrintStatus() {
		}
	}
}
