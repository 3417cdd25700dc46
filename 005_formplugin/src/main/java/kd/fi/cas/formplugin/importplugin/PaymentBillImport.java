/*
 * Validates and completes one payment bill row during import. beforeImportData records the row
 * through the base class and creates a fresh PaymentBillImportService for the row. It then runs
 * the header checks, payee lookups, text-length and status checks, the per-entry checks and
 * finally the zero-payment check, all against the same row map. Any exception stops the sequence,
 * is logged through the base class's throwException, and the row is rejected.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.PaymentBillModel;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.importplugin.importservice.ImportHelper;
import kd.fi.cas.formplugin.importplugin.importservice.PaymentBillImportService;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PaymentBillImport extends BaseBillImport {

    private PaymentBillImportService impService;
    private static Log logger = LogFactory.getLog(PaymentBillImport.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Must run first: billChecks reads the inherited data field that this call sets. Its
        // return value is ignored.
        super.beforeImportData(data, option, importlogs);

        logger.info("PaymentBillImport data:{}", ToStringBuilder.reflectionToString(data, ToStringStyle.SHORT_PREFIX_STYLE));

        // A new service is built for each row because it holds that row's data and options.
        impService = new PaymentBillImportService(data, option);
        ImportHelper importHelper = new ImportHelper("cas_paybill", data);

        // Steps run in a fixed order. Payee and payee bank information are set after the header
        // checks, and the entry rows are checked only after the bill-level status check.
        try {
            billChecks();

            impService.queryCheck();

            impService.setPayeeInfo();
            impService.setPayeeBankInfo();

            impService.checkTextLength();

            // The bill type is loaded after billChecks has already run checkNull on billtype.
            DynamicObject billType = importHelper.loadBasedata("billtype", 0);

            impService.checkBillStatusByKeyFields();

            // The entry list may be absent, in which case no entry checks run.
            JSONArray entryList = (JSONArray) data.get("entry");
            String billTypeNumber = billType.getString("number");
            if (entryList != null) {
                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject row = (JSONObject) entryList.get(i);
                    // The zero-based index is passed along with each entry row so the entry check
                    // has the row's position.
                    entryChecks(row, i);
                }
            }

            // Runs last, with the bill type number, once all header and entry checks have passed.
            impService.isZeroPayment(billTypeNumber);

            return true;

        } catch (Exception exc) {
            // Logs the failure as a message or stack trace through the base class, and returning
            // false rejects the row.
            throwException(exc, importlogs);
            return false;
        }
    }

    /**
     * Header field checks.
     *
     * @throws Exception
     */
    private void billChecks() throws Exception {
        impService.checkOrg();
        impService.checkNull("bizdate", ResManager.loadKDString("业务日期", "PaymentBillImport_0", "fi-cas-formplugin"));

        // checkF7 and checkEnum are given the field key, its localized display name and further
        // options, and checkNull is given the key and display name.
        impService.checkF7("paymenttype", ResManager.loadKDString("付款类型", "PaymentBillImport_1", "fi-cas-formplugin"), true, null);

        impService.checkEnum("payeetype",
                ResManager.loadKDString("收款人类型", "PaymentBillImport_2", "fi-cas-formplugin"),
                false, PaymentBillModel.ENUMS_PAYEETYPE, null);

        impService.checkNull("billtype", ResManager.loadKDString("单据类型", "PaymentBillImport_4", "fi-cas-formplugin"));
        impService.checkF7("currency", ResManager.loadKDString("币种", "PaymentBillImport_5", "fi-cas-formplugin"), true, "CNY");
        // Checked between the bill currency and the base currency, after currency has been
        // checked.
        impService.checkExchangeRate();
        impService.checkF7("basecurrency", ResManager.loadKDString("公司本位币", "PaymentBillImport_6", "fi-cas-formplugin"), true, "CNY");

        impService.checkEnum("sourcetype",
                ResManager.loadKDString("来源系统", "PaymentBillImport_9", "fi-cas-formplugin"),
                false, PaymentBillModel.ENUMS_SOURCETYPE, null);
        impService.checkEnum("entrance",
                ResManager.loadKDString("新增入口", "PaymentBillImport_10", "fi-cas-formplugin"),
                false, PaymentBillModel.ENUMS_ENTRANCE, null);

        // Settlement type handling runs only when the row supplies one. It is looked up by number
        // first, falling back to name when the number is empty.
        JSONObject value = (JSONObject) data.get("settletype");
        if (null != value) {
            Map settletype = value.toJavaObject(Map.class);
            String number = (String) settletype.get("number");
            String name = (String) settletype.get("name");
            QFilter settleFilter = null;
            if (CasHelper.isNotEmpty(number)) {
                settleFilter = new QFilter("number", "=", number);
            } else if (CasHelper.isNotEmpty(name)) {
                settleFilter = new QFilter("name", "=", name);
            }
            // Only the settlementtype property is loaded, because the code that follows reads just
            // that value.
            DynamicObject settlementtype = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "settlementtype", new QFilter[]{settleFilter});
            // payment mode is only checked when the settlement type is not "0"
            if (CasHelper.isNotEmpty(settlementtype) && !"0".equals(settlementtype.getString("settlementtype"))) {
                impService.checkEnum("paymentmode",
                        ResManager.loadKDString("付款方式", "PaymentBillImport_3", "fi-cas-formplugin"),
                        false, PaymentBillModel.ENUMS_PAYMENTMODE, null);
            }

            // The payer account and bank check runs whenever a settlement type is supplied,
            // whatever its value.
            impService.checkBankAndAcctBank("payeracctbank", "payerbank", Boolean.TRUE);

            // settlement type "15" marks a wallet transfer
            if (CasHelper.isNotEmpty(settlementtype) && "15".equals(settlementtype.getString("settlementtype"))) {
                data.put("businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue());
            }
        }
    }

    /**
     * Entry row checks.
     *
     * @param row
     * @param i
     * @throws Exception
     */
    private void entryChecks(JSONObject row, int i) throws Exception {
        // Only the core bill type enum is checked on each entry row.
        impService.checkEntryEnum("e_corebilltype",
                ResManager.loadKDString("核心单据类型", "PaymentBillImport_11", "fi-cas-formplugin"),
                row, i, false, PaymentBillModel.ENTRY_ENUMS_COREBILLTYPE, null);
    }
}
