/*
 * Builds print data for the balance adjustment table. For the custom data source balanceAdjust, it
 * loads the cas_balanceadjust record and splits its enterprise and bank entries into four lists by
 * non-zero debit or credit. It then emits side-by-side rows: a receipt section, one summary row
 * with the paid-but-unpaid totals, and a payment section. For the cas_balanceadjust data source it
 * adds a localized title built from the business date. The two hooks share no state, and amounts
 * are formatted with the currency's precision.
 */
package kd.fi.cas.formplugin.balance;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.IInteService;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 余额调节表打印插件
 *
 */
public class BalanceAdjustPrintPluginNew extends AbstractPrintPlugin {

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String dataSourceName = dataSource.getDsName();
        if ("balanceAdjust".equals(dataSourceName)) {
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            Object pk = dataSource.getPkId();
            DynamicObject balAdjust = BusinessDataServiceHelper.loadSingle(pk, "cas_balanceadjust");
            // This scale is passed to CasHelper.formatDecimal for every amount on the printout,
            // including the two summary totals formatted just below.
            int scale = balAdjust.getDynamicObject("currency").getInt("amtprecision");
            String entprpayedamt = CasHelper.formatDecimal(balAdjust.getBigDecimal("entprpayedamt"), scale);
            String bankpayedamt = CasHelper.formatDecimal(balAdjust.getBigDecimal("bankpayedamt"), scale);

            //组织一下数据
            Map<String, List<DynamicObject>> detailData = getDetailData(balAdjust);

            //四部分数据
            //银行加，企业减的部分
            List<DynamicObject> bankReceice = detailData.get("bankReceice");
            List<DynamicObject> orgReceice = detailData.get("orgReceice");
            // The section has as many rows as the longer of the two lists. For example, 3
            // enterprise credit entries and 1 bank debit entry give 3 rows, and rows 2 and 3 carry
            // only the org columns, with the bank columns left unset.
            int receiceSize = bankReceice.size() > orgReceice.size() ? bankReceice.size() : orgReceice.size();
            for (int i = 0; i < receiceSize; i++) {
                DataRowSet printRow = new DataRowSet();
                // Enterprise entries fill the org-prefixed columns. The description field is put
                // only when EmptyUtil.isNoEmpty accepts it.
                if (bankReceice.size() > i) {
                    printRow.put("orgdate", new DateTimeField(new Timestamp(bankReceice.get(i).getDate("enter_bizdate").getTime())));
                    printRow.put("orgamount", new TextField(CasHelper.formatDecimal(bankReceice.get(i).getBigDecimal("enter_creditamount"), scale)));
                    printRow.put("orgreason", new TextField(bankReceice.get(i).getString("enter_reason")));

                    //企业备注
                    String bankDesc = bankReceice.get(i).getString("enter_description");
                    if (EmptyUtil.isNoEmpty(bankDesc)) {
                        printRow.put("enter_description", new TextField(bankDesc));
                    }
                }

                // Bank entries fill the bank-prefixed columns of the same row. Rows are paired by
                // list position only, with no matching of amount or date.
                if (orgReceice.size() > i) {
                    printRow.put("bankdate", new DateTimeField(new Timestamp(orgReceice.get(i).getDate("bank_bookdate").getTime())));
                    printRow.put("bankvoucher", new TextField(orgReceice.get(i).getString("bank_vouchernumber")));
                    printRow.put("bankamount", new TextField(CasHelper.formatDecimal(orgReceice.get(i).getBigDecimal("bank_debitamount"), scale)));
                    printRow.put("bankreason", new TextField(orgReceice.get(i).getString("bank_reason")));
                }
                customDataRows.add(printRow);
            }
            //已付未付汇总行
            {
                // Sits between the receipt and payment sections. The bank-paid total goes to the
                // org amount column and the enterprise-paid total to the bank amount column, each
                // beside the label that names that total.
                DataRowSet printRow = new DataRowSet();
                printRow.put("bankinfo", new TextField(ResManager.loadKDString("减：银行已付，企业未付", "BalanceAdjustPrintPlugin_4", "fi-cas-formplugin", new Object[0])));
                printRow.put("orginfo", new TextField(ResManager.loadKDString("减：企业已付，银行未付", "BalanceAdjustPrintPlugin_5", "fi-cas-formplugin", new Object[0])));
                printRow.put("orgamount", new TextField(bankpayedamt));
                printRow.put("bankamount", new TextField(entprpayedamt));
                customDataRows.add(printRow);
            }
            //减去的部分，银行减，企业加
            List<DynamicObject> bankPay = detailData.get("bankPay");
            List<DynamicObject> orgPay = detailData.get("orgPay");
            int paySize = bankPay.size() > orgPay.size() ? bankPay.size() : orgPay.size();
            // Uses the same positional pairing as the receipt section, now with enterprise debit
            // entries on the org side and bank credit entries on the bank side. The row count is
            // again the size of the longer list.
            for (int i = 0; i < paySize; i++) {
                DataRowSet printRow = new DataRowSet();
                if (bankPay.size() > i) {
                    printRow.put("orgdate", new DateTimeField(new Timestamp(bankPay.get(i).getDate("enter_bizdate").getTime())));
                    printRow.put("orgamount", new TextField(CasHelper.formatDecimal(bankPay.get(i).getBigDecimal("enter_debitamount"), scale)));
                    printRow.put("orgreason", new TextField(bankPay.get(i).getString("enter_reason")));

                    //企业备注
                    String bankDesc = bankPay.get(i).getString("enter_description");
                    if (EmptyUtil.isNoEmpty(bankDesc)) {
                        printRow.put("enter_description", new TextField(bankDesc));
                    }
                }

                if (orgPay.size() > i) {
                    printRow.put("bankdate", new DateTimeField(new Timestamp(orgPay.get(i).getDate("bank_bookdate").getTime())));
                    printRow.put("bankvoucher", new TextField(orgPay.get(i).getString("bank_vouchernumber")));
                    printRow.put("bankamount", new TextField(CasHelper.formatDecimal(orgPay.get(i).getBigDecimal("bank_creditamount"), scale)));
                    printRow.put("bankreason", new TextField(orgPay.get(i).getString("bank_reason")));
                }
                customDataRows.add(printRow);
            }
        }
    }

    /**
     * Runs on the main data source only. For each row whose bizdate is set, it formats that date
     * with the current user's date format and writes the localized "%s余额调节表" title into imageno.
     * Rows without a date are left unchanged.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        if ("cas_balanceadjust".equals(evt.getDataSource().getDsName())) {
            List<DataRowSet> list = evt.getDataRowSets();
            for (DataRowSet dataRowSet : list) {
                Object value = dataRowSet.getField("bizdate").getValue();
                if (null != value) {
                    Date bizDate = (Date) value;

                    // The service and the format are looked up anew for every row. The format
                    // comes from the current request's user, so the printed title follows that
                    // user's date setting.
                    IInteService service = ServiceFactory.getService(IInteService.class);
                    String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
                    String dateStr = DateFormatUtils.format(bizDate, dateFormat);
                    dataRowSet.put("imageno", new TextField(String.format(ResManager.loadKDString("%s余额调节表", "BalanceAdjustPrintPluginNew_1", "fi-cas-formplugin", new Object[0]), dateStr)));
                }
            }
        }
    }

    //按借贷方向拆分企业分录和银行分录
    private Map<String, List<DynamicObject>> getDetailData(DynamicObject balAdjust) {
        // Filters by non-zero amount, so zero rows are dropped from both sides, and an entry with
        // both a non-zero debit and a non-zero credit lands in two lists. An empty collection
        // leaves its two lists as empty ArrayLists, so the caller never gets null for any of the
        // four keys.
        Map<String, List<DynamicObject>> detailData = new HashMap<>();
        List<DynamicObject> bankReceice = new ArrayList<>();
        List<DynamicObject> orgReceice = new ArrayList<>();
        List<DynamicObject> bankPay = new ArrayList<>();
        List<DynamicObject> orgPay = new ArrayList<>();
        DynamicObjectCollection enterEntryColl = balAdjust.getDynamicObjectCollection("enter_entry");
        if (!enterEntryColl.isEmpty()) {
            // Enterprise debits become bankPay and enterprise credits become bankReceice, although
            // these rows come from enter_entry.
            bankPay = enterEntryColl.stream().filter(e -> e.getBigDecimal("enter_debitamount").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
            bankReceice = enterEntryColl.stream().filter(e -> e.getBigDecimal("enter_creditamount").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        }
        DynamicObjectCollection bankEntryColl = balAdjust.getDynamicObjectCollection("bank_entry");
        if (!bankEntryColl.isEmpty()) {
            // Bank credits become orgPay and bank debits become orgReceice, which is the crossed
            // naming that loadCustomData relies on when filling columns.
            orgPay = bankEntryColl.stream().filter(e -> e.getBigDecimal("bank_creditamount").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
            orgReceice = bankEntryColl.stream().filter(e -> e.getBigDecimal("bank_debitamount").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        }
        detailData.put("bankReceice", bankReceice);
        detailData.put("orgReceice", orgReceice);
        detailData.put("bankPay", bankPay);
        detailData.put("orgPay", orgPay);
        return detailData;
    }

}
