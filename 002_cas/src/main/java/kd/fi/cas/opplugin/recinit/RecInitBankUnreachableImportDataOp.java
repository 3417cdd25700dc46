/*
 * Imports bank unreachable items as cas_bankjournal records that belong to an org's initialization
 * period. save only delegates to the abstract importer, and businessType gives it the key "bank".
 * saveData receives rows grouped by org number and resolves org, bank account, currency and
 * initialization record through the lookup maps in SaveParameter. It builds one journal object per
 * row and writes all of them in a single save at the end. Rows must be dated before the first day
 * of the initialization period, and an org without an initialization record is reported through
 * addErrMessage.
 */
package kd.fi.cas.opplugin.recinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;

public class RecInitBankUnreachableImportDataOp extends AbstractRecIniUnreachableImport {
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }

    @Override
    protected String businessType() {
        // Business-type key the importer uses for this bank variant.
        return "bank";
    }

    @Override
    protected List<String> saveData(SaveParameter saveParameter) {
        Map<String, Object> unReachData = saveParameter.getUnReachData();
        Map<String, DynamicObject> numberRelateOrg = saveParameter.getNumberRelateOrg();
        Map<String, DynamicObject> numberRelateBank = saveParameter.getNumberRelateBank();
        Map<String, DynamicObject> numberRelateCurrency = saveParameter.getNumberRelateCurrency();
        Map<Long, DynamicObject> orgRelateRecInit = saveParameter.getOrgRelateRecInit();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankjournal");
        List<DynamicObject> bookInfos = new ArrayList<>(COLLECTION_CAPACITY);
        // Sized to the org count; collects org numbers that saveData hands back to its caller.
        List<String> successOrgNumber = new ArrayList<>(unReachData.size());
        for (Map.Entry<String, Object> data : unReachData.entrySet()) {
            String orgNumber = data.getKey();
            DynamicObject org = numberRelateOrg.get(orgNumber);
            long orgid = org.getLong("id");
            // Each row map carries bankNumber, currencyNumber, bookdate, bizdate, description,
            // debitamount and creditamount.
            List<Map<String, Object>> entries = (List<Map<String, Object>>) data.getValue();
            // Either flag stops the row loop for the current org and chooses which error message
            // is added after it.
            Boolean isBreak = false;
            Boolean isAfterDay = false;
            for (Map<String, Object> entry : entries) {
                String bankNumber = (String) entry.get("bankNumber");
                DynamicObject accountbank = numberRelateBank.get(bankNumber);
                String currencyNumber = (String) entry.get("currencyNumber");
                DynamicObject currency = numberRelateCurrency.get(currencyNumber);
                long currencyid = currency.getLong("id");
                // A null record means the org has no initialization setup. The loop breaks, but
                // rows of this org built before the break are still in bookInfos.
                DynamicObject recInit = orgRelateRecInit.get(orgid);
                if (recInit == null) {
                    isBreak = true;
                    break;
                }
                DynamicObject recinitperiod = recInit.getDynamicObject("initperiod");
                Date bookDate = (Date) entry.get("bookdate");
                Date bizDate = (Date) entry.get("bizdate");

                DynamicObject startPeriod = PeriodHelper.getPeriodById(recinitperiod.getLong("id"));
                Date firstDay = startPeriod.getDate("begindate");
                // Both dates must be strictly earlier than the period's begin date. A bizdate or
                // bookdate equal to or after it ends this org's row loop.
                if (bizDate.compareTo(firstDay) >= 0 ||  bookDate.compareTo(firstDay) >= 0) {
                    isAfterDay = true;
                    break;
                }
                DynamicObject bookInfo = new DynamicObject(entityType);
                String description = (String) entry.get("description");

                // A missing amount is treated as zero, so the comparisons below never see null.
                BigDecimal debitAmount = entry.get("debitamount") == null ? BigDecimal.ZERO : (BigDecimal) entry.get("debitamount");
                BigDecimal creditAmount = entry.get("creditamount") == null ? BigDecimal.ZERO : (BigDecimal) entry.get("creditamount");

                DynamicObjectHelper.setValue(bookInfo, "org", org);
                DynamicObjectHelper.setValue(bookInfo,"openorg", accountbank.getDynamicObject("createorg"));
                DynamicObjectHelper.setValue(bookInfo, "accountbank", accountbank);
                DynamicObjectHelper.setValue(bookInfo, "currency", currency);
                DynamicObjectHelper.setValue(bookInfo, "bookdate", bookDate);
                DynamicObjectHelper.setValue(bookInfo, "bizdate", bizDate);
                DynamicObjectHelper.setValue(bookInfo, "createtime", new Date());
                DynamicObjectHelper.setValue(bookInfo, "description", description);
                // A debit-only row gets direction "1" with credit 0.00. If both amounts are
                // positive, the credit block runs second and wins: debit is set to 0.00 and
                // direction to "2". If both are zero, neither amounts nor direction are set.
                if (debitAmount.compareTo(new BigDecimal("0")) > 0) {
                    DynamicObjectHelper.setValue(bookInfo, "debitamount", debitAmount);
                    DynamicObjectHelper.setValue(bookInfo, "creditamount", new BigDecimal("0.00"));
                    DynamicObjectHelper.setValue(bookInfo, "direction", "1");
                }
                if (creditAmount.compareTo(new BigDecimal("0")) > 0) {
                    DynamicObjectHelper.setValue(bookInfo, "creditamount", creditAmount);
                    DynamicObjectHelper.setValue(bookInfo, "debitamount", new BigDecimal("0.00"));
                    DynamicObjectHelper.setValue(bookInfo, "direction", "2");
                }
                DynamicObjectHelper.setValue(bookInfo, "source", "1");
                // Rate comes from the inherited getExchangeRate for this org, currency and
                // business date.
                DynamicObjectHelper.setValue(bookInfo, "exchangerate", getExchangeRate(orgid, currencyid, bizDate));
                // Accounting period stays empty; the record is tied only to the initialization
                // period through recinitperiod.
                DynamicObjectHelper.setValue(bookInfo, "period", null);
                DynamicObjectHelper.setValue(bookInfo, "recinitperiod", recinitperiod);
                DynamicObjectHelper.setValue(bookInfo, "isvalid", "0");
                bookInfos.add(bookInfo);
            }
            if (isBreak) {
                // Message is built from the org number, once per org even if several rows were
                // affected.
                String message = String.format(ResManager.loadKDString("组织编码：“%1$s”已经结束初始化或未配置初始化。", "RecInitBankUnreachableImportDataOp_01", "fi-cas-opplugin", new Object[0]), orgNumber);
                addErrMessage(message);
            }
            if (isAfterDay) {
                String message = String.format(ResManager.loadKDString("组织编码“%1$s”业务日期和记账日期需小于启用期间第一天。", "RecInitBankUnreachableImportDataOp_02", "fi-cas-opplugin", new Object[0]), orgNumber);
                addErrMessage(message);
            }
            // Runs for every org after its row loop, including orgs that raised an error message.
            successOrgNumber.add(orgNumber);
        }
        // One batch save for the rows built for all orgs in this call.
        SaveServiceHelper.save(entityType, bookInfos.toArray());
        return successOrgNumber;
    }
}
