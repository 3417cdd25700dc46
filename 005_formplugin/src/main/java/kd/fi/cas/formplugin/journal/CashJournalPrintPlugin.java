/*
 * Supplies print data for a cash journal report in two passes over one report list model, which is
 * taken from the thread cache or else from the current session view. The header pass builds one
 * object holding a period or month title, organization, cash account number and currency. It also
 * stores every report row in the thread cache, keyed by its fseq. The entry pass reads that map
 * back and turns each row into a string-typed print row with a new sequence number, formatted
 * dates, two-decimal amounts and a localized direction word, so the header pass must run first on
 * the same thread.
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

public class CashJournalPrintPlugin extends AbstractPrintServicePlugin {
    private static Log logger = LogFactory.getLog(CashJournalPrintPlugin.class);

    /**
     * Thread cache key checked for a ready report list model; the row map key is built from it.
     */
    private static final String DATACACHEKEY = "SubLedgerRptPrint";

    /**
     * 单据体的数据缓存key
     */
    private static final String ROWDATACACHEKEY = DATACACHEKEY + "_RowDatas";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        List<DynamicObject> dyns = new ArrayList<>();
        ReportListModel listModel = null;
        // With no cached model and no session view for the page, nothing is set on the args and
        // the call just returns.
        if ((listModel = getListModel(e.getPageId())) == null) {
            return;
        }
        int count = listModel.getRowCount();
        if (e.isMainDs()) {
            //打印主信息，适用于表头
            ReportQueryParam param = listModel.getReportQueryParam();
            StringBuilder title = new StringBuilder();
            // datetype "1" titles the print by accounting period names and "2" by begin and end
            // month; any other value leaves only the report name in the title.
            String datetype = (String) param.getFilter().getFilterItem("datetype").getValue();
            if (StringUtils.equals("1", datetype)) { // 期间
                DynamicObject beginperiodDy = (DynamicObject) param.getFilter().getFilterItem("beginperiod").getValue();
                String beginperiodStr = beginperiodDy.getString("name");
                DynamicObject endperiodDy = (DynamicObject) param.getFilter().getFilterItem("endperiod").getValue();
                String endperiodStr = endperiodDy.getString("name");
                // Equal begin and end period names give a single name; otherwise both are joined
                // with "-".
                if (StringUtils.equals(beginperiodStr, endperiodStr)) {
                    title.append(beginperiodStr);
                } else {
                    title.append(beginperiodStr).append("-").append(endperiodStr);
                }
            } else if (StringUtils.equals("2", datetype)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
                Date beginDate = (Date) param.getFilter().getFilterItem("begindate").getValue();
                String beginString = sdf.format(beginDate);
                Date endDate = (Date) param.getFilter().getFilterItem("enddate").getValue();
                String endString = sdf.format(endDate);
                // Dates are compared as full instants, not by month, so different days in the same
                // month still give a range that shows the same month twice.
                if(beginDate.compareTo(endDate)==0) {
                    title.append(beginString);
                }else {
                    title.append(beginString).append("-").append(endString);
                }
            }
            // The localized report name is appended directly after the period text, with no
            // separator.
            title.append(ResManager.loadKDString("现金日记账",
                    "JournalBaseFormRpt_22", "fi-cas-formplugin",new Object[0]));
            DynamicObjectCollection ds = listModel.getRowData(0, count);
            DynamicObject d = getHeadFieldsValues(listModel,title.toString());
            dyns.add(d);//主信息行，放置在dyns的第一个对象
            Map<Integer, List<DynamicObject>> rowDatas = new HashMap<Integer, List<DynamicObject>>();
            // Each row is filed under its fseq in a one-element list; a later row with the same
            // fseq replaces the earlier one. HashMap gives no ordering guarantee, so the entry
            // pass may not follow report order.
            for (DynamicObject dyo : ds) {
                int rowNo = dyo.getInt("fseq");
                List<DynamicObject> datas = new ArrayList<>();
                datas.add(dyo);
                rowDatas.put(rowNo, datas);
            }
            //缓存该单所有的行数据
            ThreadCache.put(ROWDATACACHEKEY, rowDatas);
            e.setDataEntities(dyns);
        } else {
            //entrykey的打印,从公共缓存中获取打印数据
            Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache.get(ROWDATACACHEKEY);
            dyns.clear();
            //设置序号
            int seq = 1;
            for (Map.Entry<Integer, List<DynamicObject>> row : rowDatas.entrySet()) {
                List<DynamicObject> datas = row.getValue();
                // A new type is built for each map entry, and all twelve properties are registered
                // as String.
                DynamicObjectType customDT = new DynamicObjectType();
                customDT.registerProperty("fseq", String.class, "", false);
                customDT.registerProperty("bizdate", String.class, "", false);
                customDT.registerProperty("acctname", String.class, "", false);
                customDT.registerProperty("bookdate", String.class, "", false);
                customDT.registerProperty("description", String.class, "", false);
                customDT.registerProperty("debitamount", String.class, "", false);
                customDT.registerProperty("creditamount", String.class, "", false);
                customDT.registerProperty("currencyfield", String.class, "", false);
                customDT.registerProperty("direction", String.class, "", false);
                customDT.registerProperty("actualbalance", String.class, "", false);
                customDT.registerProperty("oppunit", String.class, "", false);
                customDT.registerProperty("orgname", String.class, "", false);
                Iterator<DynamicObject> iterator = datas.iterator();
                while (iterator.hasNext()) {
                    DynamicObject d = iterator.next();
                    DynamicObject printRow = new DynamicObject(customDT);
                    printRow.set("fseq", seq);
                    // The row is added even if handelRow stopped early on an exception, so it may
                    // carry only some of its fields.
                    handelRow(d, printRow);
                    dyns.add(printRow);
                    seq++;
                }
            }
            e.setDataEntities(dyns);
        }

    }

    /**
     * 处理行数据
     * @param d
     * @param printRow
     */
    private void handelRow(DynamicObject d, DynamicObject printRow) {
        // A null source row leaves the print row with only its sequence number.
        if (d == null) return;
        try {
            String direction = "";
            Date date = d.getDate("bizdate");
            Date bookdate = d.getDate("bookdate");
            // Missing dates print as empty strings; all others print as yyyy-MM-dd.
            printRow.set("bizdate", CasHelper.isEmpty(date) ? "" : DateUtils.formatString(date, "yyyy-MM-dd"));
            printRow.set("bookdate", CasHelper.isEmpty(bookdate) ? "" : DateUtils.formatString(bookdate, "yyyy-MM-dd"));
            printRow.set("description", d.getString("description"));
            printRow.set("acctname", d.getString("acctname"));

            // Amounts are parsed from their string form, and setScale(2, 4) rounds half-up, so
            // 12.345 prints as 12.35. A null or non-numeric value throws, and the catch below logs
            // it, leaving this field and all later ones unset.
            BigDecimal debitAmount = new BigDecimal(d.getString("debitamount"));
            printRow.set("debitamount", debitAmount.setScale(2, 4));

            BigDecimal creditAmount = new BigDecimal(d.getString("creditamount"));
            printRow.set("creditamount", creditAmount.setScale(2, 4));

            direction = d.getString("direction");
            // Direction codes 1, 2 and 3 become the localized words for debit, credit and
            // balanced; any other value is printed as it came.
            if (StringUtils.equals("1", direction)) {
                direction = ResManager.loadKDString("借", "BankJournalPrintPlugin_3",
                        "fi-cas-formplugin", new Object[0]);
            } else if (StringUtils.equals("2", direction)) {
                direction = ResManager.loadKDString("贷", "BankJournalPrintPlugin_4",
                        "fi-cas-formplugin", new Object[0]);
            } else if (StringUtils.equals("3", direction)) {
                direction = ResManager.loadKDString("平", "BankJournalPrintPlugin_5",
                        "fi-cas-formplugin", new Object[0]);
            }
            printRow.set("direction", direction);

            BigDecimal actualbalance = new BigDecimal(d.getString("actualbalance"));
            printRow.set("actualbalance", actualbalance.setScale(2, 4));

            DynamicObject curr = d.getDynamicObject("currencyfield");
            // Without a currency object the currency column is not set.
            if (null != curr) {
                printRow.set("currencyfield", curr.getString("name"));
            }
            printRow.set("oppunit", d.getString("oppunit"));
        } catch (Exception e) {
            // Failures are only logged and never rethrown, so one bad row does not stop the print.
            logger.error(e);
        }
    }

    /**
     * 获取打印内容的listmodel
     *
     * @param pageId
     * @return
     */
    private ReportListModel getListModel(String pageId) {
        ReportListModel listModel = null;
        // A model already placed in the thread cache under DATACACHEKEY is used instead of looking
        // the page up in the session.
        if ((listModel = (ReportListModel) ThreadCache.get(DATACACHEKEY)) == null) {
            ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
            if (view == null) {
                return listModel;
            }
            ReportList list = view.getReportList();
            listModel = (ReportListModel) list.getReportModel();
        }
        return listModel;
    }

    /**
     * 获取表头数据
     *
     * @param listModel
     * @return
     */
    private DynamicObject getHeadFieldsValues(ReportListModel listModel,String title) {
        // Reads all rows again, the same set the header pass already fetched.
        int count = listModel.getRowCount();
        DynamicObjectCollection ds = listModel.getRowData(0, count);
        String orgName = "";
        String accountBank = "";
        String currency = "";
        if (EmptyUtil.isNoEmpty(ds)) {
            //如果单据体数据中 datatype === 3，说明是汇总行
            Object[] objs = ds.stream().filter(o -> StringUtils.equals("3", o.getString("datatype"))).toArray();
            if (objs.length != 0) {
                //汇总数据存在只需取汇总行 orgname acctname  currencyfield name 即可
                Optional<DynamicObject> opTitle = ds.stream().filter(o -> !EmptyUtil.isEmpty(o.getString("orgname")) && !EmptyUtil.isEmpty(o.getString("acctname")) && o.getDynamicObject("currencyfield") != null && !EmptyUtil.isEmpty(o.getDynamicObject("currencyfield").getString("name"))).limit(1).findFirst();
                if (opTitle.isPresent()) {
                    DynamicObject dyTitle = opTitle.get();
                    orgName = dyTitle.getString("orgname");
                    // The account column shows the cash account number, or an empty string when no
                    // cash account is set.
                    accountBank = dyTitle.getDynamicObject("cashacct") != null ? dyTitle.getDynamicObject("cashacct").getString("number") : "";
                    currency = dyTitle.getDynamicObject("currencyfield").getString("name");
                }
            } else {   //不存在汇总行
                // Without summary rows, the first row with an account name and a currency is used,
                // and the organization name comes from getOrgName instead.
                Optional<DynamicObject> opTitle = ds.stream().filter(o -> EmptyUtil.isNoEmpty(o.getString("acctname")) && EmptyUtil.isNoEmpty(o.getDynamicObject("currencyfield"))).findFirst();
                if (opTitle.isPresent()) {
                    DynamicObject dyTitle = opTitle.get();
                    orgName = getOrgName(listModel);
                    accountBank = dyTitle.getDynamicObject("cashacct") != null ? dyTitle.getDynamicObject("cashacct").getString("number") : "";
                    currency = dyTitle.getDynamicObject("currencyfield").getString("name");
                }
            }
        }

        // An empty report leaves organization, account and currency as empty strings; the title is
        // carried in the datetype property.
        DynamicObjectType customDT = new DynamicObjectType();
        customDT.registerProperty("datetype", String.class, "", false);
        customDT.registerProperty("orgname", String.class, "", false);
        customDT.registerProperty("acctname", String.class, "", false);
        customDT.registerProperty("currency", String.class, "", false);
        DynamicObject d = new DynamicObject(customDT);
        d.set("datetype",title);
        d.set("orgname", orgName);
        d.set("acctname", accountBank);
        d.set("currency", currency);
        return d;
    }

    private String getOrgName(ReportListModel listModel) {
        ReportQueryParam param = listModel.getReportQueryParam();
        // printselnode from the page cache is split on "-", and its third part, when present, is
        // read as the organization id. For example "x-y-100" gives 100, while fewer than three
        // parts keep 0. A third part that is not a number throws NumberFormatException.
        String selNode = listModel.getView().getPageCache().get("printselnode");
        if (selNode == null) {
            selNode = "";
        }

        Long orgId = 0L;
        String[] selectNodeArray = selNode.split("-");
        if (selectNodeArray.length > 2) {
            orgId = Long.valueOf(selectNodeArray[2]);
        }

        //按组织查询，如果选择了组织，只打印选中组织，如果什么都没选，则打印所有数据
        DynamicObjectCollection orgCols;
        DynamicObject orgObj = null;
        Iterator iterator;
        Object orgObjTemp = param.getFilter().getFilterItem("org").getValue();
        // Only an org filter whose value is a collection is searched; any other value yields an
        // empty name.
        if (orgObjTemp instanceof DynamicObjectCollection) {
            orgCols = (DynamicObjectCollection)orgObjTemp;
            iterator = orgCols.iterator();
            DynamicObject orgCol;

            do {
                if (!iterator.hasNext()) {
                    return orgObj == null ? "" : orgObj.getString("name");
                }

                orgCol = (DynamicObject) iterator.next();
                // With no selected id, the first organization in the filter is used.
                if (0L == orgId.longValue()) {
                    orgObj = orgCol;
                    return orgObj == null ? "" : orgObj.getString("name");
                }
            } while (orgId.compareTo(orgCol.getLong("id")) != 0);
            orgObj = orgCol;
        }
        return orgObj == null ? "" : orgObj.getString("name");
    }
}
