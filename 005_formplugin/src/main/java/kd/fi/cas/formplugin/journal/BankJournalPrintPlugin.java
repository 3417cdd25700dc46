/*
 * Supplies print data for the bank journal report in two passes over one report list model. The
 * main dataset pass builds a single header row and caches the report rows in ThreadCache, keyed by
 * their fseq value. A later pass for other datasets reads that cache and turns each row into a
 * flat string-typed print row. The second pass relies on the first having run on the same thread.
 * The list model is taken from the thread cache, or else from the report view in the current
 * session.
 */
package kd.fi.cas.formplugin.journal;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>
 * 银行日记账打印插件
 * </p>
 *
 */
public class BankJournalPrintPlugin extends AbstractPrintServicePlugin {
	/**
	 * The cache key under which getListModel looks for a ReportListModel before falling back to
	 * the session view.
	 */
	private static Log logger = LogFactory.getLog(BankJournalPrintPlugin.class);
	private static final String DATACACHEKEY = "SubLedgerRptPrint";

	// 存储每行数据，key为排序号，value为数据列表
	private static final String ROWDATACACHEKEY = "SubLedgerRptPrint_RowDatas";

	@Override
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		List<DynamicObject> dyns = new ArrayList<DynamicObject>();

		ReportListModel listModel = null;
		// If no list model is found (no cached model and no view for the page id), nothing is set
		// on the event.
		if ((listModel = getListModel(e.getPageId())) == null) {
			return;
		}
		int count = listModel.getRowCount();
		// 如果是主数据
		if (e.isMainDs()) {
			ReportQueryParam param = listModel.getReportQueryParam();
			StringBuilder title = new StringBuilder();
			String datetype = (String) param.getFilter().getFilterItem("datetype").getValue();

			// Datetype "1" titles by period names; "2" titles by dates formatted yyyy/MM. Any
			// other value leaves only the localized suffix.
			if (StringUtils.equals("1", datetype)) {
				DynamicObject beginperiodDy = (DynamicObject) param.getFilter().getFilterItem("beginperiod").getValue();
				String beginperiodStr = beginperiodDy.getString("name");
				DynamicObject endperiodDy = (DynamicObject) param.getFilter().getFilterItem("endperiod").getValue();
				String endperiodStr = endperiodDy.getString("name");
				// 如果是同一月份 则取一个
				if (StringUtils.equals(beginperiodStr, endperiodStr)) {
					title.append(beginperiodStr);
				} else { // 不是同一月份则取一个-到一个
					title.append(beginperiodStr).append("-").append(endperiodStr);
				}

			} else if (StringUtils.equals("2", datetype)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
				// 开始年月
				Date beginDate = (Date) param.getFilter().getFilterItem("begindate").getValue();
				String beginString = sdf.format(beginDate);
				// 结束年月
				Date endDate = (Date) param.getFilter().getFilterItem("enddate").getValue();
				String endString = sdf.format(endDate);
				// 如果是同一月份 则取一个
				if (beginDate.compareTo(endDate) == 0) {
					title.append(beginString);
				} else { // 不是同一月份则取一个-到一个
					title.append(beginString).append("-").append(endString);
				}
			}

			title.append(ResManager.loadKDString("银行日记账", "BankJournalPrintPlugin_2", "fi-cas-formplugin", new Object[0]));
			DynamicObjectCollection ds = listModel.getRowData(0, count);
			DynamicObject d = getHeadFieldsValues(listModel, title.toString());
			dyns.add(d);
			Map<Integer, List<DynamicObject>> rowDatas = new HashMap<Integer, List<DynamicObject>>();
			for (DynamicObject dyo : ds) {
				// Rows are keyed by fseq, so a later row with the same fseq replaces the earlier
				// one in the map.
				int rowNo = dyo.getInt("fseq");
				List<DynamicObject> datas = new ArrayList<DynamicObject>();
				datas.add(dyo);
				rowDatas.put(rowNo, datas);
			}
			// The detail pass reads this entry back; without a prior main pass on this thread,
			// rowDatas there is null.
			ThreadCache.put(ROWDATACACHEKEY, rowDatas);
			e.setDataEntities(dyns);

		} else {// 不是主数据
				// 获取每行数据，放到id为r开头的dataentity中
			Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache
					.get(ROWDATACACHEKEY);
			dyns.clear();

			int seq = 1;
			// Rows come out in HashMap iteration order, and printed sequence numbers are given in
			// that order rather than taken from each row's fseq.
			for (Map.Entry<Integer, List<DynamicObject>> row : rowDatas.entrySet()) {

				List<DynamicObject> datas = row.getValue();
				// Every field is registered as a String, so dates are formatted and amounts
				// rounded before they are set.
				DynamicObjectType customDT = new DynamicObjectType();
				customDT.registerProperty("fseq", String.class, "", false);
				customDT.registerProperty("bizdate", String.class, "", false);
				customDT.registerProperty("bankno", String.class, "", false);
				customDT.registerProperty("bookdate", String.class, "", false);
				customDT.registerProperty("description", String.class, "", false);
				customDT.registerProperty("debitamount", String.class, "", false);
				customDT.registerProperty("creditamount", String.class, "", false);
				customDT.registerProperty("currencyfield", String.class, "", false);
				customDT.registerProperty("direction", String.class, "", false);
				customDT.registerProperty("actualbalance", String.class, "", false);
				customDT.registerProperty("oppunit", String.class, "", false);

				for (Iterator<DynamicObject> iterator = datas.iterator(); iterator.hasNext();) {
					DynamicObject d = iterator.next();

					// The list always holds one entry, so seq ends up as one more than the number
					// of rows printed.
					DynamicObject printRow = new DynamicObject(customDT);
					// The counter runs across all rows, so printed fseq values are sequential.
					printRow.set("fseq", seq);

					handelRow(d, printRow);

					dyns.add(printRow);
					seq++;
				}

			}

			e.setDataEntities(dyns);
		}

	}

	/**
	 * 处理每一行的数据
	 *
	 * @param d
	 * @param printRow
	 */
	private void handelRow(DynamicObject d, DynamicObject printRow) {
		// A null row leaves printRow with only its fseq set.
		if (d == null) {
			return;
		}
		// Any exception is logged and swallowed, so printRow keeps the fields set before the
		// failure and is still printed.
		try {
			String direction = "";
			Date date = d.getDate("bizdate");
			Date bookdate = d.getDate("bookdate");
			printRow.set("bizdate", CasHelper.isEmpty(date) ? "" : DateUtils.formatString(date, "yyyy-MM-dd"));
			printRow.set("bookdate", CasHelper.isEmpty(bookdate) ? "" : DateUtils.formatString(bookdate, "yyyy-MM-dd"));
			printRow.set("description", d.getString("description"));

			DynamicObject bankno = d.getDynamicObject("bankno");
			if (bankno != null) {
				printRow.set("bankno", bankno.getString("number"));
			}

			// Amounts are parsed from their string form and rounded half-up to two places; for
			// example 12.345 prints as 12.35 and 7 as 7.00.
			BigDecimal debitamount = new BigDecimal(d.getString("debitamount"));
			printRow.set("debitamount", debitamount.setScale(2, BigDecimal.ROUND_HALF_UP));
			BigDecimal creditamount = new BigDecimal(d.getString("creditamount"));
			printRow.set("creditamount", creditamount.setScale(2, BigDecimal.ROUND_HALF_UP));
			direction = d.getString("direction");
			// 1借；2贷；3平
			if (StringUtils.equals("1", direction)) {
				direction = ResManager.loadKDString("借", "BankJournalPrintPlugin_3", "fi-cas-formplugin", new Object[0]);
			} else if (StringUtils.equals("2", direction)) {
				direction = ResManager.loadKDString("贷", "BankJournalPrintPlugin_4", "fi-cas-formplugin", new Object[0]);
			} else if (StringUtils.equals("3", direction)) {
				direction = ResManager.loadKDString("平", "BankJournalPrintPlugin_5", "fi-cas-formplugin", new Object[0]);
			}

			printRow.set("direction", direction);
			BigDecimal actualbalance = new BigDecimal(d.getString("actualbalance"));
			printRow.set("actualbalance", actualbalance.setScale(2, BigDecimal.ROUND_HALF_UP));

			// Bank number and currency are left unset when the referenced object is null.
			DynamicObject curr = d.getDynamicObject("currencyfield");
			if (curr != null) {
				printRow.set("currencyfield", curr.getString("name"));
			}
			printRow.set("oppunit", d.getString("oppunit"));

		} catch (Exception e) {
			logger.error(e);
		}
	}

	private ReportListModel getListModel(String pageId) {
		ReportListModel listModel = null;
		// 取缓存中的list model
		if ((listModel = (ReportListModel) ThreadCache.get(DATACACHEKEY)) == null) {
			// 通过view获取
			ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
			if (view == null) {
				return listModel;
			}
			ReportList list = view.getReportList();
			listModel = (ReportListModel) list.getReportModel();
		}
		return listModel;
	}

	private DynamicObject getHeadFieldsValues(ReportListModel listModel, String title) {
		int count = listModel.getRowCount();
		DynamicObjectCollection ds = listModel.getRowData(0, count);

		String orgName = "";
		String accountBank = "";
		String currency = "";
		if (EmptyUtil.isNoEmpty(ds)) {
			// Rows with datatype "3" switch where the org name comes from: from the row itself
			// here, and from the report filter otherwise.
			Object[] objs = ds.stream().filter(o -> StringUtils.equals("3", o.getString("datatype"))).toArray();
            if (objs.length == 0) {
                // Without type-3 rows, the first row that has both a bank account and a currency
                // supplies them, and the org name comes from getOrgName.
                Optional<DynamicObject> opTitle = ds.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("bankno")) && EmptyUtil.isNoEmpty(o.getDynamicObject("currencyfield"))).findFirst();
                if (opTitle.isPresent()) {
                    DynamicObject dyTitle = opTitle.get();
                    orgName = getOrgName(listModel);
                    accountBank = dyTitle.getDynamicObject("bankno").getString("number");
                    currency = dyTitle.getDynamicObject("currencyfield").getString("name");
                }
            } else {
                // This filter skips rows missing bankno or currencyfield.
                Optional<DynamicObject> opTitle = ds.stream().filter(o -> !EmptyUtil.isEmpty(o.getString("orgname")) && o.getDynamicObject("bankno") != null && !EmptyUtil.isEmpty(o.getDynamicObject("bankno").getString("number")) && o.getDynamicObject("currencyfield") != null && !EmptyUtil.isEmpty(o.getDynamicObject("currencyfield").getString("name"))).limit(1).findFirst();
            	if (opTitle.isPresent()){
                    DynamicObject dyTitle = opTitle.get();
                    orgName = dyTitle.getString("orgname");
                    accountBank = dyTitle.getDynamicObject("bankno").getString("number");
                    currency = dyTitle.getDynamicObject("currencyfield").getString("name");
				}
            }
        }

		// The header is a one-row entity whose "datetype" field carries the built title; any value
		// not found stays an empty string.
		DynamicObjectType customDT = new DynamicObjectType();
		customDT.registerProperty("datetype", String.class, "", false);
		customDT.registerProperty("orgname", String.class, "", false);
		customDT.registerProperty("accountbank", String.class, "", false);
		customDT.registerProperty("currency", String.class, "", false);

		DynamicObject d = new DynamicObject(customDT);
		d.set("datetype", title);
		d.set("orgname", orgName);
		d.set("accountbank", accountBank);
		d.set("currency", currency);

		return d;
	}

	private String getOrgName(ReportListModel listModel) {
		ReportQueryParam param = listModel.getReportQueryParam();
		// The selected node is read from the page cache as a dash-separated string. For "a-b-100",
		// org id 100 is used; with fewer than three parts the id stays 0.
		String selNode = listModel.getView().getPageCache().get("printselnode");
		if (selNode == null) {
			selNode = "";
		}
		Long orgId = 0L;
		// 选中节点的第三段为组织ID
		String[] selectNodeArray = selNode.split("-");
		if (selectNodeArray.length >= 3){
			orgId = Long.valueOf(selectNodeArray[2]);
		}
		DynamicObject orgObj = null;
		Object orgObjTemp = param.getFilter().getFilterItem("org").getValue();
		if (orgObjTemp instanceof DynamicObjectCollection) {
			DynamicObjectCollection orgCols = (DynamicObjectCollection) orgObjTemp;
			for (DynamicObject orgCol : orgCols) {
				// An id of 0 picks the first org in the report's org filter; otherwise the org
				// whose id matches is used. If no org matches, the name is empty.
				if (0 == orgId) {
					orgObj = orgCol;
					break;
				} else if (orgId.compareTo(orgCol.getLong("id")) == 0) {
					orgObj = orgCol;
					break;
				}
			}
		}
		return orgObj == null ? "" : orgObj.getString("name");
	}

}
