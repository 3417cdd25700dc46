/*
 * Validates and fills in one receiving-bill record just before it is imported, in a single-record
 * import hook. beforeImportData builds a ReceivingBillImportService over the record's data and
 * option maps and runs header checks. It then runs payer lookups, text-length and status checks,
 * computes and converts each entry row's amounts to local currency, sums entry amounts onto the
 * header and rejects zero-amount bills. Any exception goes to throwException with the import logs
 * and the method returns false, while a full pass returns true.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportService;
import kd.sdk.annotation.SdkDeprecated;

public class ReceivingBillImport extends BaseBillImport {
    /**
     * Rebuilt on every beforeImportData call, so it only ever wraps the current record; billChecks
     * reads it and needs it set first.
     */
    private ReceivingBillImportService impService;

    @SdkDeprecated
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);
        // Must be created before billChecks, which calls only through this service.
        impService = new ReceivingBillImportService(data, option);
        try {
            billChecks();

            impService.queryCheck();
            impService.setPayerInfo();
            impService.setPayerBankInfo();
            impService.checkTextLength();
            impService.checkBillStatusByKeyFields();

            JSONArray entryList = (JSONArray) data.get("entry");

            JSONObject receivingtype = (JSONObject) data.get("receivingtype");
            String billtype = (String) data.get("biztype");
            if (billtype == null || "".equals(billtype)) {
                //billtype不能为空；默认取其他应收单
                billtype = "OtherRec";
                // The default is written back into data so that the stored record, not only the
                // local variable, carries it; note that the biztype enum check in billChecks has
                // already run with required=false.
                data.put("biztype", billtype);
            }
            // A record without entries skips the row loop, but toSumAmt below is still called and
            // receives the null list.
            if (entryList != null) {
                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject row = (JSONObject) entryList.get(i);
                    // Each row gets the header receiving type and the resolved biztype, and the
                    // three conversions below then run on the same row object.
                    impService.calcEntryAmt(row, receivingtype, billtype);
                    //本位币字段需转换
                    impService.toLocalAmt("e_actamt", "e_localamt", row);
                    impService.toLocalAmt("e_receivableamt", "e_receivablelocamt",row);
                    impService.toLocalAmt("e_discountamt", "e_discountlocamt",row);
                }
            }
            //分录金额汇总到表头
            Map<String, String> sumRelation = new HashMap<>(4);
            // Maps each entry field to the header field it is summed into, so e_actamt totals go
            // to actrecamt and e_localamt totals go to localamt; the sum must follow the loop,
            // which fills e_localamt.
            sumRelation.put("e_actamt", "actrecamt");
            sumRelation.put("e_localamt", "localamt");
            impService.toSumAmt(sumRelation, entryList);
            //等于0的收款单,不能导入
            impService.isZeroReceiving(receivingtype, billtype);

            return true;
        } catch (Exception exc) {
            // Any failure, checked or runtime, lands here, and the record is reported rather than
            // imported.
            throwException(exc, importlogs);
        }
        return false;
    }

    /**
     * Runs the header checks in order: organisation first, then required and F7 fields, enums,
     * exchange rate and bank accounts; each check signals a problem by throwing.
     */
    private void billChecks() throws Exception {
        impService.checkOrg();
        impService.checkNull("bizdate", ResManager.loadKDString("业务日期", "ReceivingBillImport_0", "fi-cas-formplugin"));
        impService.checkF7("receivingtype", ResManager.loadKDString("收款类型", "ReceivingBillImport_1", "fi-cas-formplugin"), true, null);

        impService.checkEnum("payertype", ResManager.loadKDString("付款人类型", "ReceivingBillImport_2", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_PAYERTYPE, null);
        // Base currency is required, with "CNY" passed as the fallback value to checkF7.
        impService.checkF7("basecurrency", ResManager.loadKDString("本位币", "ReceivingBillImport_3", "fi-cas-formplugin"), true, "CNY");
        impService.checkEnum("biztype", ResManager.loadKDString("单据类型", "ReceivingBillImport_4", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_BIZTYPE, null);

        impService.checkExchangeRate();
        impService.checkBankAndAcctBank("accountbank", "payeebank", Boolean.FALSE);
    }

}
