/*
 * Splits a cash journal report into one printed page per account-and-currency group and fills each
 * page's title and list data sources from that grouping. afterLoadData runs first. It reads every
 * report row, groups the rows with getPageKey and emits one main data row per group with a numeric
 * id. It also stores the grouped rows and the group keys in ThreadCache under that same id.
 * loadCustomData then runs once per page and its data source: it parses the page's pk id back to
 * that integer and reads both cached maps, so it depends on afterLoadData having filled them on
 * the same thread. getListModel resolves the report model for both steps.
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
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class CashJournalPrintPluginNew extends AbstractPrintPlugin {
    private static final String pageHeadCacheKey = "SubLedgerRptPrint_PageHead";
    private static Log logger = LogFactory.getLog(CashJournalPrintPluginNew.class);
    /**
     * Same value as the ThreadCache key that getListModel checks first for a ready report model.
     */
    private static final String DATACACHEKEY = "SubLedgerRptPrint";
    private static final String ROWDATACACHEKEY = "SubLedgerRptPrint_RowDatas";

    /**
     * Replaces the printer's main rows with one row per page group and caches the rows and key of
     * each group by page id.
     */
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);
        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            ReportListModel listModel = this.getListModel(((MainDataSource)dataSource).getPageId());
            if (listModel == null) {
                return;
            }
            // Reads the full result, from row 0 up to the row count, not just the visible page.
            DynamicObjectCollection ds = listModel.getRowData(0, listModel.getRowCount());
            Map<Integer, List<DynamicObject>> rowDatas = new HashMap(1);
            Map<Integer, String> pageHeadAccount = new HashMap(1);
            int key = 1;
            // Rows in each group keep their report order, but the grouping map gives no order
            // guarantee, so page order need not follow row order. For example, rows for account A
            // in currency 1, account B in currency 1 and account A in currency 2 produce three
            // pages.
            Map<String, List<DynamicObject>> pages = (Map)ds.stream().collect(Collectors.groupingBy((o2) -> {
                return this.getPageKey(o2);
            }));
            List<DataRowSet> dataRowSets = e.getDataRowSets();
            List<DataRowSet> dataRows = new ArrayList(1);
            Iterator<Map.Entry<String, List<DynamicObject>>> pageIterator = pages.entrySet().iterator();

            while(pageIterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> page = pageIterator.next();
                DataRowSet printRow = new DataRowSet();
                // Ids start at 1 as strings; loadCustomData parses the page's pk id with
                // Integer.parseInt and uses it as the key into both cached maps.
                printRow.add("id", new TextField(key + ""));
                // Copies the reportEntry field from the first original row so every page row still
                // carries it.
                if (dataRowSets.size() > 0 && dataRowSets.get(0).containerKey("reportEntry")) {
                    printRow.put("reportEntry", dataRowSets.get(0).getField("reportEntry"));
                }

                dataRows.add(printRow);
                pageHeadAccount.put(key, page.getKey());
                List<DynamicObject> rows = (List)page.getValue();
                rowDatas.put(key, rows);
                ++key;
            }

            // After this the printer produces one page per group instead of one per original row.
            e.setDataRowSets(dataRows);
            ThreadCache.put("SubLedgerRptPrint_RowDatas", rowDatas);
            ThreadCache.put("SubLedgerRptPrint_PageHead", pageHeadAccount);
        }

    }

    /**
     * Fills the two custom data sources for one page; data sources with other names are left
     * untouched.
     */
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String dataSourceName = dataSource.getDsName();
        List<DataRowSet> dyns = evt.getCustomDataRows();
        ReportListModel listModel;
        if ((listModel = this.getListModel(dataSource.getPageId())) == null) {
            return;
        }
        listModel.getRowCount();
        if ("reporttitle".equals(dataSourceName)) {
            ReportQueryParam param = listModel.getReportQueryParam();
            StringBuilder title = new StringBuilder();
            // A datetype of "1" builds the prefix from period names and "2" builds it from dates;
            // any other value leaves only the localized suffix.
            String datetype = (String)param.getFilter().getFilterItem("datetype").getValue();
            if (StringUtils.equals("1", datetype)) {
                DynamicObject beginperiodDy = (DynamicObject)param.getFilter().getFilterItem("beginperiod").getValue();
                String beginperiodStr = beginperiodDy.getString("name");
                DynamicObject endperiodDy = (DynamicObject)param.getFilter().getFilterItem("endperiod").getValue();
                String endperiodStr = endperiodDy.getString("name");
                // Equal period names print once; otherwise they print as "begin-end".
                if (StringUtils.equals(beginperiodStr, endperiodStr)) {
                    title.append(beginperiodStr);
                } else {
                    title.append(beginperiodStr).append("-").append(endperiodStr);
                }
            } else if (StringUtils.equals("2", datetype)) {
                // Dates print as year and month only, and the single form is used only when both
                // Date values are exactly equal.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
                Date beginDate = (Date)param.getFilter().getFilterItem("begindate").getValue();
                String beginString = sdf.format(beginDate);
                Date endDate = (Date)param.getFilter().getFilterItem("enddate").getValue();
                String endString = sdf.format(endDate);
                if (beginDate.compareTo(endDate) == 0) {
                    title.append(beginString);
                } else {
                    title.append(beginString).append("-").append(endString);
                }
            }

            title.append(ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin", new Object[0]));
            Map<Integer, String> pageHeadAccounts = (Map)ThreadCache.get("SubLedgerRptPrint_PageHead");
            // The page's pk id selects the account-and-currency key cached for this page, which
            // decides the header when printing all or empty accounts.
            String pageKey = pageHeadAccounts.get(Integer.parseInt(dataSource.getPkId().toString()));
            DataRowSet d = this.getHeadFielsValues(listModel, pageKey);
            d.put("datetype", new TextField(title.toString()));
            dyns.add(d);
        } else if ("reportlist".equals(dataSourceName)) {
            Map<Integer, List<DynamicObject>> rowDatas = (Map)ThreadCache.get("SubLedgerRptPrint_RowDatas");
            // Existing rows are discarded so the list holds only this page's rows.
            dyns.clear();
            int index = Integer.parseInt(dataSource.getPkId().toString());
            List<DynamicObject> datas = (List)rowDatas.get(index);
            List<String> fieldList = dataSource.getQueryField();
            // Row numbers restart at 1 on every page.
            int seq = 1;

            for(Iterator<DynamicObject> iterator = datas.iterator(); iterator.hasNext(); ++seq) {
                DynamicObject d = iterator.next();
                DataRowSet printRow = new DataRowSet();
                printRow.put("fseq", new IntegerField(seq));
                // handelRow must run before defaultRow, because defaultRow only fills keys that
                // are still absent and would otherwise put raw values where formatted ones belong.
                this.handelRow(d, printRow);
                this.defaultRow(fieldList, printRow, d);
                dyns.add(printRow);
            }
        }

    }

    /**
     * Copies each queried field the printer asked for as a raw value, skipping any key already
     * set, so formatted fields win.
     */
    private void defaultRow(List<String> fieldList, DataRowSet printRow, DynamicObject d) {
        Iterator<String> iterator = fieldList.iterator();

        while(iterator.hasNext()) {
            String field = iterator.next();
            if (!printRow.containerKey(field)) {
                printRow.put(field, new ObjectField(d.get(field)));
            }
        }

    }

    /**
     * Puts formatted print values for one report row. Any exception is logged and the fields
     * already put are kept, and defaultRow later fills the rest with raw values.
     */
    private void handelRow(DynamicObject d, DataRowSet printRow) {
        if (d != null) {
            try {
                String direction = "";
                Date date = d.getDate("bizdate");
                Date bookdate = d.getDate("bookdate");
                // An empty date prints as an empty string rather than failing.
                printRow.put("bizdate", new TextField(CasHelper.isEmpty(date) ? "" : DateUtils.formatString(date, "yyyy-MM-dd")));
                printRow.put("bookdate", new TextField(CasHelper.isEmpty(bookdate) ? "" : DateUtils.formatString(bookdate, "yyyy-MM-dd")));
                printRow.put("description", new TextField(d.getString("description")));
                printRow.put("acctname", new TextField(d.getString("acctname")));
                printRow.put("acctnumber", new TextField(((DynamicObject)d.get("cashacct")).getString("number")));
                // Amounts are parsed from their string form and rounded to two places with mode 4
                // (ROUND_HALF_UP), so 12.345 prints as 12.35. A missing amount makes the
                // constructor throw, which the catch below logs.
                BigDecimal debitamount = new BigDecimal(d.getString("debitamount"));
                printRow.put("debitamount", new DecimalField(debitamount.setScale(2, 4)));
                BigDecimal creditamount = new BigDecimal(d.getString("creditamount"));
                printRow.put("creditamount", new DecimalField(creditamount.setScale(2, 4)));
                direction = d.getString("direction");
                // Direction codes "1", "2" and "3" become localized labels; any other value prints
                // unchanged.
                if (StringUtils.equals("1", direction)) {
                    direction = ResManager.loadKDString("借", "BankJournalPrintPlugin_3", "fi-cas-formplugin", new Object[0]);
                } else if (StringUtils.equals("2", direction)) {
                    direction = ResManager.loadKDString("贷", "BankJournalPrintPlugin_4", "fi-cas-formplugin", new Object[0]);
                } else if (StringUtils.equals("3", direction)) {
                    direction = ResManager.loadKDString("平", "BankJournalPrintPlugin_5", "fi-cas-formplugin", new Object[0]);
                }

                printRow.put("direction", new TextField(direction));
                BigDecimal actualbalance = new BigDecimal(d.getString("actualbalance"));
                printRow.put("actualbalance", new DecimalField(actualbalance.setScale(2, 4)));
                DynamicObject curr = d.getDynamicObject("currencyfield");
                // Without a currency object, the field is left for defaultRow to fill with the raw
                // value.
                if (curr != null) {
                    printRow.put("currencyfield", new TextField(curr.getString("name")));
                }

                printRow.put("oppunit", new TextField(d.getString("oppunit")));
            } catch (Exception e) {
                logger.error("打印报错", e);
            }

        }
    }

    /**
     * Returns the report model cached in ThreadCache or, failing that, the one behind the
     * session's report view. It returns null only when neither exists.
     */
    private ReportListModel getListModel(String pageId) {
        ReportListModel listModel;
        if ((listModel = (ReportListModel)ThreadCache.get("SubLedgerRptPrint")) == null) {
            ReportView view = (ReportView)SessionManager.getCurrent().getView(pageId);
            if (view == null) {
                return listModel;
            }

            ReportList list = view.getReportList();
            listModel = (ReportListModel)list.getReportModel();
        }

        Object param = this.getExtParam().get("pageIDForPrint");
        // When the print request names a page id, the model is rebound to the task result of that
        // page's "reportlistap" control. This changes the model object itself, including a cached
        // one, on each call.
        if (param != null) {
            String pageIDForPrint = param.toString();
            listModel.setReportTaskResult(listModel.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
            listModel.setPageId(pageIDForPrint);
        }

        return listModel;
    }

    /**
     * Picks the organization name for the header from the org filter, using the org id held in the
     * page cache's "printselnode" value.
     */
    private String getOrgName(ReportListModel listModel) {
        ReportQueryParam param = listModel.getReportQueryParam();
        String selNode = listModel.getView().getPageCache().get("printselnode");
        if (selNode == null) {
            selNode = "";
        }

        Long orgId = 0L;
        String[] sel_node = selNode.split("-");
        // the org id is the third part of the selected node
        if (sel_node.length > 2) {
            // For example, a node "x-y-100" gives org id 100. A non-numeric third part makes
            // Long.valueOf throw.
            orgId = Long.valueOf(sel_node[2]);
        }

        Object orgObj = null;
        Object orgObjTemp = param.getFilter().getFilterItem("org").getValue();
        DynamicObjectCollection orgCols;
        Iterator iterator;
        DynamicObject orgCol;
        // The org filter may hold a single object, used directly, or a collection searched below.
        if (orgObjTemp instanceof DynamicObject) {
            orgObj = orgObjTemp;
        }

        if (orgObjTemp instanceof DynamicObjectCollection) {
            orgCols = (DynamicObjectCollection)orgObjTemp;
            iterator = orgCols.iterator();

            while(iterator.hasNext()) {
                orgCol = (DynamicObject)iterator.next();
                // With no selected node (id 0), the first org in the collection is taken;
                // otherwise only an org whose id matches is used. An empty string is returned when
                // nothing matches.
                if (0L == orgId) {
                    orgObj = orgCol;
                    break;
                }

                if (orgId.compareTo(orgCol.getLong("id")) == 0) {
                    orgObj = orgCol;
                    break;
                }
            }
        }

        return orgObj == null ? "" : ((DynamicObject)orgObj).getString("name");
    }

    /**
     * Builds the header fields (org, account name, account number, currency) for one page.
     */
    private DataRowSet getHeadFielsValues(ReportListModel listModel, String pageKey) {
        ReportQueryParam param = listModel.getReportQueryParam();
        int count = listModel.getRowCount();
        DynamicObjectCollection ds = listModel.getRowData(0, count);
        String orgname = "";
        String accountbank = "";
        String currency = "";
        String acctnumber = "";
        Boolean isPrintNull = (Boolean)param.getFilter().getFilterItem("isprintnull").getValue();
        // Both flags default to false when absent, so by default the header is built from the data
        // rather than from the page key.
        Boolean isPrintAll = (Boolean)this.getExtParam().get("printAll");
        if (isPrintNull == null) {
            isPrintNull = false;
        }

        if (isPrintAll == null) {
            isPrintAll = false;
        }

        // In the default case the header is the same on every page: it comes from the first row
        // with org, account and currency names, and only if some row has datatype "3". Otherwise
        // all four fields stay empty.
        if (!isPrintNull && !isPrintAll) {
            Object[] objs = ds.stream().filter((o) -> {
                return StringUtils.equals("3", o.getString("datatype"));
            }).toArray();
            if (objs.length != 0) {
                Optional<DynamicObject> opTitle = ds.stream().filter((o) -> {
                    // Rows without a currency object are skipped.
                    return !EmptyUtil.isEmpty(o.getString("orgname")) && !EmptyUtil.isEmpty(o.getString("acctname")) && o.getDynamicObject("currencyfield") != null && !EmptyUtil.isEmpty(o.getDynamicObject("currencyfield").getString("name"));
                }).limit(1L).findFirst();
                if (opTitle.isPresent()) {
                    DynamicObject dyTitle = opTitle.get();
                    orgname = dyTitle.getString("orgname");
                    accountbank = dyTitle.getString("acctname");
                    acctnumber = dyTitle.getDynamicObject("cashacct").getString("number");
                    currency = dyTitle.getDynamicObject("currencyfield").getString("name");
                }
            }
        } else {
            // The key has the form "acctname!currencyId", for example "Cash A!7", which gives
            // "Cash A" and "7". A key without "!" leaves the header empty.
            String[] page = pageKey.split("!");
            if (page.length > 1) {
                String bank_id = page[0];
                String currency_id = page[1];
                if (ds.size() != 0) {
                    // getFirstDy compares the first part with the cashacct object's name, not the
                    // row's acctname field, and the second part with the currency object's id.
                    DynamicObject dyTitle = this.getFirstDy(ds, bank_id, currency_id);
                    if (dyTitle != null) {
                        // In this branch the org name comes from the selected tree node rather
                        // than from the row.
                        orgname = this.getOrgName(listModel);
                        accountbank = dyTitle.getString("acctname");
                        acctnumber = dyTitle.getDynamicObject("cashacct").getString("number");
                        currency = dyTitle.getDynamicObject("currencyfield").getString("name");
                    }
                }
            }
        }

        DataRowSet d = new DataRowSet();
        d.put("orgname", new TextField(orgname));
        d.put("acctname", new TextField(accountbank));
        d.put("acctnumber", new TextField(acctnumber));
        d.put("currency", new TextField(currency));
        return d;
    }

    /**
     * Builds the page group key from the row's account name and currency id joined by "!", which
     * getHeadFielsValues splits again.
     */
    private String getPageKey(DynamicObject dyo) {
        return dyo.getString("acctname") + "!" + dyo.getLong("currencyfield_id");
    }

    /**
     * Linear scan for the first row whose cash account name and currency id match, ignoring case.
     * A missing object counts as an empty string, and null is returned when no row matches.
     */
    private DynamicObject getFirstDy(DynamicObjectCollection ds, String acctname, String currency_id) {
        if (ds == null) {
            return null;
        }

        for (DynamicObject d : ds) {
            String _acctname = d.getDynamicObject("cashacct") == null ? "" : d.getDynamicObject("cashacct").getString("name");
            String _currencyid = d.getDynamicObject("currencyfield") == null ? "" : d.getDynamicObject("currencyfield").getString("id");
            if (_acctname.equalsIgnoreCase(acctname) && _currencyid.equalsIgnoreCase(currency_id)) {
                return d;
            }
        }

        return null;
    }
}
