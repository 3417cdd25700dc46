/*
 * Imports manual cash or bank journal rows in two phases: beforeImportData validates each incoming
 * row against the account, currency, organization, period and reconciliation state, and queues the
 * accepted rows in importDataList. afterImportData then turns each queued row into a journal,
 * either a new one or the existing one with the same bill number and manual source type. saveInfo
 * copies header fields and the first manualentry line onto the journal, and saveFound rebuilds its
 * single entry line and saves it inside a transaction. The accountName field picks the bank or
 * cash variant of every entity name, and importType decides whether existing journals are updated
 * or new ones are always created.
 */
package kd.fi.cas.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 手工日记账导入
 */
public class ManualJournalImportPlugin implements IImportPlugin {
    private Log logger = LogFactory.getLog(ManualJournalImportPlugin.class);
    /**
     * Rows that passed beforeImportData, in arrival order; afterImportData consumes and then
     * clears them, so they live only between a validation pass and the next save pass.
     */
    private List<Map<String, Object>> importDataList = new ArrayList(2);
    /**
     * Ids of journals written by afterImportData; the list is never cleared, so each later
     * afterImportData call on the same instance re-stamps all earlier journals with its new batch
     * number.
     */
    private List<Long> importDataIds = new ArrayList();
    /**
     * Import mode read from the option map for each row; the value "new" skips the checks on
     * existing journals and makes afterImportData always create journals with generated numbers,
     * while any other value updates a matching journal.
     */
    private String importType = "";
    /**
     * Selects the journal family: "accountbank" means bank accounts and bank journals, and any
     * other value selects the cash account and cash journal entities; it is also the row key of
     * the account column and the journal field that receives the account id.
     */
    protected String accountName ="accountbank";

    private boolean isBankJournal() {
        return "accountbank".equals(this.accountName);
    }

    private String getAccountEntity() {
        return isBankJournal() ? "bd_accountbanks" : "cas_accountcash";
    }

    public String getMainEntity() {
        return isBankJournal() ? "cas_bankjournal" : "cas_cashjournal";
    }

    /**
     * Source bill type written on every imported journal and used with billno to find the journal
     * a row updates, so bank and cash imports never match each other's journals.
     */
    private String getBillType() {
        return isBankJournal() ? "cas_manualbankjournal" : "cas_manualcashjournal";
    }

    // 校验小数点位数
    private boolean checkDecimalFormat(BigDecimal bigDecimal, String label) {
        // The plain string avoids scientific notation, so a value such as 1E+14 is checked in its
        // 15-digit integer form and fails the 13-character limit.
        String bigdecimalString = bigDecimal.toPlainString();
        String[] splitString = bigdecimalString.split("\\.");
        int integalLen = 13;
        int decimalLen = 2;


        String errorMsg = null;
        // 无小数点
        if (splitString.length == 1 && splitString[0].length() > integalLen) {
            // Example: 12345678901234 has 14 integer characters, more than 13, and is rejected; a
            // minus sign counts toward the 13, and a value written with a decimal point never
            // reaches this branch.
            errorMsg = String.format(ResManager.loadKDString("“%s”导入失败，请填写正确的金额格式（示例：10.34）后重新导入。", "ManualJournalImportPlugin_42", "fi-cas-formplugin"), label);
            throw new KDBizException(errorMsg);
        }
        // 有小数点
        if (splitString.length == 2 && splitString[1].length() > decimalLen) {
            // Example: 10.345 splits into "10" and "345"; three fraction digits exceed two and the
            // row fails, while 10.34 or 10.3 passes.
            errorMsg = String.format(ResManager.loadKDString("“%s”导入失败，请填写正确的金额格式（示例：10.34）后重新导入。", "ManualJournalImportPlugin_42", "fi-cas-formplugin"), label);
            throw new KDBizException(errorMsg);
        }
        // Reaching the end means the value passed; callers ignore the false result and rely only
        // on the exception.
        return false;
    }

    // 必填校验
    public void checkNull(Map<String, Object> data, String field, String label) throws Exception {
        Object obj = data.get(field);
        // Only null is rejected; an empty string or a zero value passes this check.
        if (obj == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。", "ManualJournalImportPlugin_11", "fi-cas-formplugin"), label));
        }
    }

    // 导入前校验
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String msg = null;
        try {
            // The import type is re-read from the options on every row and kept in a field, so
            // afterImportData uses the value seen for the last validated row.
            this.importType = (String)option.get("importtype");
            // Looks up an existing journal by bill number and the manual source type of the
            // journal being imported.
            QFilter filter = new QFilter("billno", "=", data.get("billno"));
            filter.and("sourcebilltype", "=", getBillType());
            String selectProperties = "id,bookdate,period,period.periodyear,period.periodnumber";
            // Only bank journals carry the ischeck flag, so the query asks for it just for them.
            if ("cas_bankjournal".equals(getMainEntity())) {
                selectProperties = "id,bookdate,ischeck,period,period.periodyear,period.periodnumber";
            }
            DynamicObject existDy = QueryServiceHelper.queryOne(getMainEntity(), selectProperties, filter.toArray());
            // Updating a bank journal that is already checked is refused; with importType "new"
            // the match is ignored because a new journal will be created anyway.
            if (existDy != null && "cas_bankjournal".equals(getMainEntity()) && !"new".equals(this.importType) && existDy.getBoolean("ischeck")) {
                msg = String.format(ResManager.loadKDString("日记账已勾对，不允许更新。", "ManualJournalImportPlugin_44", "fi-cas-formplugin"));
                throw new KDBizException(msg);
            }
            checkNull(data, this.accountName, ResManager.loadKDString("银行账户", "ManualJournalImportPlugin_6", "fi-cas-formplugin"));
            // The account cell arrives as a JSON object; bank rows are matched by its
            // bankaccountnumber and cash rows by its number.
            HashMap<String, Object> acctMap = (HashMap)JSONUtils.cast(data.get(this.accountName).toString(), HashMap.class);
            Object accountnumber = isBankJournal() ? acctMap.get("bankaccountnumber") : acctMap.get("number");
            if (accountnumber == null) {
                msg = ResManager.loadKDString("该“银行账户”不存在。", "ManualJournalImportPlugin_0", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            // Either kind of account is searched through the account entity's number field with
            // the value taken from the row.
            QFilter qFilter = new QFilter("number", "=", accountnumber);
            String acctSelectProperties = isBankJournal() ? "id,currency,company,createorg,openorg,isvirtual,bankaccountnumber" : "id,currency,org";
            DynamicObject acct = BusinessDataServiceHelper.loadSingle(getAccountEntity(), acctSelectProperties, new QFilter[] { qFilter });
            if (acct == null) {
                msg = ResManager.loadKDString("该“银行账户”不存在。", "ManualJournalImportPlugin_0", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            checkNull(data, "currency", ResManager.loadKDString("币种", "ManualJournalImportPlugin_7", "fi-cas-formplugin"));
            HashMap<String, Object> currencyMap = (HashMap<String,Object>)JSONUtils.cast(data.get("currency").toString(), HashMap.class);
            if (currencyMap.get("number") == null) {
                msg = ResManager.loadKDString("该“币种”不存在。", "ManualJournalImportPlugin_1", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
            if (currencys == null || currencys.isEmpty()) {
                msg = ResManager.loadKDString("该“币种”不存在。", "ManualJournalImportPlugin_1", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            boolean isExist = false;
            // Each row of the account's currency collection is compared by the number of the
            // object at property index 1; one match is enough, and a row without a currency number
            // was already rejected above.
            for (DynamicObject currency : currencys) {
                if (currency.getDynamicObject(1).getString("number").equals(currencyMap.get("number")))
                    isExist = true;
            }
            if (!isExist) {
                msg = ResManager.loadKDString("“银行账户”中不存在该币种。", "ManualJournalImportPlugin_2", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            // Bank rows must name an organization, and virtual bank accounts cannot receive manual
            // journal rows.
            if (isBankJournal()) {
                checkNull(data, "org", ResManager.loadKDString("组织", "ManualJournalImportPlugin_36", "fi-cas-formplugin"));
                boolean isVirtual = acct.getBoolean("isvirtual");
                if (isVirtual) {
                    String bankNumber = acct.getString("bankaccountnumber");
                    msg = String.format(ResManager.loadKDString("银行账户%s为虚拟账户，不允许导入。", "ManualJournalImportPlugin_43", "fi-cas-formplugin"), bankNumber);
                    throw new KDBizException(msg);
                }
            }
            Object orgPk = null;
            DynamicObject org = null;
            // An explicit organization is used only for bank journals; cash rows, and bank rows
            // whose org has no number, fall back to the account's own organization further down.
            if (isBankJournal() && data.get("org") != null) {
                HashMap<String, Object> orgMap = (HashMap)JSONUtils.cast(data.get("org").toString(), HashMap.class);
                Object orgNumber = orgMap.get("number");
                if (orgNumber != null) {
                    QFilter orgFilter = new QFilter("number", "=", orgNumber);
                    org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { orgFilter });
                    if (org == null) {
                        msg = ResManager.loadKDString("“组织”不存在。", "ManualJournalImportPlugin_37", "fi-cas-formplugin");
                        throw new KDBizException(msg);
                    }
                    boolean isManualJournal = SystemParameterHelper.isManualJournal(org.getLong("id"));
                    boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(org.getLong("id"));
                    boolean isTradeMixHandJournal = SystemParameterHelper.isTradeMixHandJournal(org.getLong("id"));
                    // At least one of the three manual booking parameters must be on for the
                    // organization; any single one is enough.
                    if (!isManualJournal && !isVoucherMixBookJournal && !isTradeMixHandJournal) {
                        msg = ResManager.loadKDString("该“组织”不支持手工登账。", "ManualJournalImportPlugin_38", "fi-cas-formplugin");
                        throw new KDBizException(msg);
                    }
                    orgPk = org.get("id");
                    // The organization must be allowed to use the account, checked by organization
                    // id and account id.
                    if (!AccountBankHelper.canUseAccount(Long.parseLong(String.valueOf(orgPk)), acct.getLong("id"))) {
                        msg = ResManager.loadKDString("“组织”没有账户使用权限。", "ManualJournalImportPlugin_4", "fi-cas-formplugin");
                        throw new KDBizException(msg);
                    }
                    QFilter initFilter = new QFilter("org", "=", org.getLong("id"));
                    DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit", "currentperiod.periodyear,currentperiod.periodnumber", new QFilter[] { initFilter });
                    // For updates, the existing journal must not sit in a period after the
                    // organization's current cash period. Example: current period 5 and journal
                    // period 7 of the same year give isBefore true and the row is rejected; a
                    // later current year with any period number gives false.
                    if (!CasHelper.isEmpty(init) && !CasHelper.isEmpty(existDy) && !"new".equals(this.importType)) {
                        boolean isBefore = (init.getInt("currentperiod.periodyear") < existDy.getInt("period.periodyear") || (init
                                .getInt("currentperiod.periodyear") == existDy.getInt("period.periodyear") && init
                                .getInt("currentperiod.periodnumber") < existDy.getInt("period.periodnumber")));
                        if (isBefore) {
                            msg = String.format(ResManager.loadKDString("当前期间已结账，无法进行新的期间结账。", "ManualJournalFromPlugin_3", "fi-cas-opplugin"), new Object[0]);
                            throw new KDBizException(msg);
                        }
                    }
                    // Unless parameter cs095 is on, an existing journal whose book date precedes
                    // the business date of the latest submitted or audited balance adjustment for
                    // this organization, account and currency cannot be updated.
                    boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs095");
                    if (!parameterBoolean && !CasHelper.isEmpty(existDy) && !"new".equals(this.importType)) {
                        QFilter currencyFilter = new QFilter("number", "=", currencyMap.get("number"));
                        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[] { currencyFilter });
                        DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org.getLong("id"), acct.getLong("id"), currency.getLong("id"));
                        if (balanceAdust != null && (BillStatusEnum.AUDIT
                                .getValue().equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT
                                .getValue().equals(balanceAdust.getString("billstatus")))) {
                            Date bookDate = existDy.getDate("bookdate");
                            if (bookDate != null) {
                                Date date = balanceAdust.getDate("bizdate");
                                if (date.after(bookDate)) {
                                    String billSatus = BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")) ?
                                            ResManager.loadKDString("已提交", "ManualJournalFromPlugin_0", "fi-cas-opplugin") :
                                            ResManager.loadKDString("已审核", "ManualJournalFromPlugin_1", "fi-cas-opplugin");
                                    msg = String.format(ResManager.loadKDString("日记账已生成“%1$s”状态的余额调节表“%2$s”。", "ManualJournalFromPlugin_2", "fi-cas-opplugin"), new Object[] { billSatus, balanceAdust.getString("billno") });
                                    throw new KDBizException(msg);
                                }
                            }
                        }
                    }
                }
            }
            // The currency is resolved again here because the query above runs only in the
            // organization branch; its id is needed for the exchange rate and reconciliation
            // checks below.
            QFilter currencyFilter = new QFilter("number", "=", currencyMap.get("number"));
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[] { currencyFilter });
            // Only the first line of manualentry is validated and later imported; no other line is
            // read anywhere in this class.
            List<Map<String, Object>> entryList = (List<Map<String,Object>>)JSONUtils.cast(data.get("manualentry").toString(), List.class);
            if (Utils.isListEmpty(entryList)) {
                msg = ResManager.loadKDString("分录信息为空。", "ManualJournalImportPlugin_3", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            Map<String, Object> entry = (LinkedHashMap<String, Object>)entryList.get(0);
            // dateFormatValidate accepts null and any non-String value, so a missing date passes
            // here and becomes null in getDateBy.
            if (!dateFormatValidate(entry.get("bizdate"))) {
                msg = ResManager.loadKDString("“业务日期”导入不成功，请填写正确格式的日期后重新导入。", "ManualJournalImportPlugin_8", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            if (!dateFormatValidate(entry.get("bookdate"))) {
                msg = ResManager.loadKDString("“记账日期”导入不成功。请填写正确格式的日期（示例：2020-01-01，日期格式）后重新导入。", "ManualJournalImportPlugin_9", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            Date bizDate = getDateBy(entry.get("bizdate"));
            Date bookDate = getDateBy(entry.get("bookdate"));
            // A non-empty message from checkDate rejects the row by returning false directly,
            // outside the catch block, so that message is not added to importlogs.
            msg = ManualJournalHelper.checkDate(bizDate, bookDate);
            if (StringUtils.isNotEmpty(msg))
                return false;
            // A missing amount becomes zero; text that is not a number throws
            // NumberFormatException, which the catch below logs with its stack trace.
            BigDecimal debit = getAmountBy(entry.get("debitamount"));
            BigDecimal credit = getAmountBy(entry.get("creditamount"));

            //  校验小数点位数
            checkDecimalFormat(debit, ResManager.loadKDString("借方金额","ManualJournalImportPlugin_40", "fi-cas-formplugin") );
            checkDecimalFormat(credit, ResManager.loadKDString("贷方金额","ManualJournalImportPlugin_41", "fi-cas-formplugin"));


            // checkAmount returns -1 when both amounts are empty and -2 when both are filled; any
            // other code lets the row continue.
            int code = ManualJournalHelper.checkAmount(debit, credit);
            if (code == -1) {
                msg = ResManager.loadKDString("借方金额与贷方金额不能同时为空。", "ManualJournalImportPlugin_30", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            if (code == -2) {
                msg = ResManager.loadKDString("借方金额和贷方金额不能同时填写。", "ManualJournalImportPlugin_31", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }

            // A non-empty message from checkRpBase fails the row as a business error with that
            // message.
            msg = checkRpBase(entry);
            if (EmptyUtil.isNoEmpty(msg)) {
                throw new KDBizException(msg);
            }

            Date startperiodDate = null;
            Date currentperiodDate = null;
            // Without an explicit bank organization the account's createorg (bank) or org (cash)
            // is used. Its id is stored under "orgid" as a map with an id key, which saveInfo
            // reads back when the journal is written.
            if (orgPk == null) {
                org = isBankJournal() ? acct.getDynamicObject("createorg") : acct.getDynamicObject("org");
                orgPk = org.getPkValue();
            }
            HashMap<String, Object> orgMap = new HashMap(10);
            orgMap.put("id", orgPk);
            data.put("orgid", orgMap);
            // orgPk is cast to Long, so the organization id must be a Long here; the organization
            // must also have finished cash management initialization.
            if (!SystemStatusCtrolHelper.isInitEnable((Long)orgPk))
                throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            DynamicObject init = SystemStatusCtrolHelper.getSystemStatusCtrol(((Long)orgPk).longValue());
            startperiodDate = init.getDate("startperiod.begindate");
            DynamicObject currentperiod = init.getDynamicObject("currentperiod");
            if (currentperiod != null)
                currentperiodDate = currentperiod.getDate("begindate");
            DynamicObject basecurrency = init.getDynamicObject("standardcurrency");
            DynamicObject exratetable = init.getDynamicObject("exratetable");
            // In a foreign currency, a row without its own exchange rate must find a rate in the
            // organization's rate table for the business date; a row that supplies a rate skips
            // this lookup.
            if (currency != null && basecurrency != null && currency.getLong("id") != basecurrency.getLong("id")) {
                Object exchangerate = entry.get("exchangerate");
                if (exchangerate == null) {
                    BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"), basecurrency.getLong("id"), (Long)orgPk, bizDate, exratetable.getLong("id"));
                    if (exchangeRate == null) {
                        msg = ResManager.loadKDString("请维护当前日期的汇率。", "ManualJournalImportPlugin_33", "fi-cas-formplugin");
                        throw new KDBizException(msg);
                    }
                }
            }
            // The book date may not fall before the start of the initialization period or before
            // the start of the current period; equal dates pass because Date.before is strict.
            if (startperiodDate != null && bookDate != null && bookDate.before(startperiodDate)) {
                msg = ResManager.loadKDString("不允许新增组织初始化日期之前的日记账。", "ManualJournalImportPlugin_32", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            if (currentperiodDate != null && bookDate != null && bookDate.before(currentperiodDate)) {
                msg = ResManager.loadKDString("不允许新增组织当前期间起始日期之前的日记账。", "ManualJournalImportPlugin_34", "fi-cas-formplugin");
                throw new KDBizException(msg);
            }
            // This second reconciliation check uses the account's own organization, not the
            // organization chosen in the row, and applies to new and updated rows alike.
            long orgid = isBankJournal() ? acct
                    .getDynamicObject("createorg").getLong("id") : acct
                    .getDynamicObject("org").getLong("id");
            Date balanceDate = null;
            String billNo = "";
            boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(orgid, "cs095");
            if (!parameterBoolean) {
                DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgid, acct.getLong("id"), currency.getLong("id"));
                if (balanceAdust != null && (BillStatusEnum.AUDIT
                        .getValue().equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT
                        .getValue().equals(balanceAdust.getString("billstatus")))) {
                    balanceDate = balanceAdust.getDate("bizdate");
                    billNo = balanceAdust.getString("billno");
                }
                // A positive compareTo means the adjustment's business date is after the book
                // date; an adjustment on the same date does not block the row.
                if (balanceDate != null && balanceDate.compareTo(bookDate) > 0) {
                    msg = String.format(String.format(ResManager.loadKDString("记账日期之后已生成余额调节表[%s]。", "ManualJournalImportPlugin_35", "fi-cas-formplugin"), billNo));
                    throw new KDBizException(msg);
                }
            }
            // Only rows that pass every check are queued; the map itself is kept, including the
            // "orgid" entry added above.
            this.importDataList.add(data);
            return true;
        } catch (Exception exc) {
            // Any exception, including the business errors thrown above, ends the row as rejected
            // with one log line.
            throwException(exc, importlogs);
            return false;
        }
    }

    /**
     * Returns null when the receiving/payment fields are consistent, otherwise the first failing
     * message. Both fields empty is valid, and the direction check runs before the type lookup.
     */
    private String checkRpBase(Map<String, Object> entry) {
        Object rpBaseType = entry.get("rpbasetype");
        Object rpType = entry.get("rptype");
        if (EmptyUtil.isEmpty(rpType) && EmptyUtil.isEmpty( rpBaseType)) {
            return null;
        }

        if (checkRpBaseType(entry)) {
            return ResManager.loadKDString("收/付款类型字段值不正确。借方金额有值，那么收/付款类型中应该维护收款类型，贷方金额有值，那么收/付款类型中应该维护付款类型。",
                    "ManualJournalImportPlugin_45", "fi-cas-formplugin");
        }
        if (EmptyUtil.isNoEmpty(rpType) && EmptyUtil.isEmpty(rpBaseType)) {
            return ResManager.loadKDString("多类别基础资料类型字段“收/付款基础资料类型”不能为空。",
                    "ManualJournalImportPlugin_46", "fi-cas-formplugin");
        }
        if (EmptyUtil.isNoEmpty(rpBaseType)) {
            // The rptype cell is expected to be a map with a number key; that number must exist
            // with status C in the entity named by rpbasetype.
            Map<String, Object> map = (Map<String, Object>) rpType;
            if (map != null) {
                QFilter qFilter = new QFilter("number", "=", map.get("number")).and(new QFilter("status", "=", "C"));
                boolean exist = QueryServiceHelper.exists(String.valueOf(rpBaseType), new QFilter[] {qFilter});
                if (!exist) {
                    return ResManager.loadKDString("“收/付款类型”下“编码={0}”导入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件。",
                            "ManualJournalImportPlugin_47", "fi-cas-formplugin", new Object[]{map.get("number")});
                }
            }
        }
        return null;
    }

    /**
     * Returns true on a mismatch: a receiving bill type with a credit amount, or any other type
     * with a debit amount. Example: rpbasetype cas_receivingbilltype with credit 20 gives true and
     * the row fails.
     */
    private boolean checkRpBaseType(Map<String, Object> entry) {
        Object rpBaseType = entry.get("rpbasetype");
        BigDecimal debit = getAmountBy(entry.get("debitamount"));
        BigDecimal credit = getAmountBy(entry.get("creditamount"));

        boolean checkRpBaseTypeResult = false;
        if (EmptyUtil.isNoEmpty(rpBaseType)) {
            if (StringUtils.equals((String)rpBaseType, "cas_receivingbilltype")) {
                if (EmptyUtil.isNoEmpty(credit)) {
                    checkRpBaseTypeResult = true;
                }
            } else {
                if (EmptyUtil.isNoEmpty(debit)) {
                    checkRpBaseTypeResult = true;
                }
            }
        }

        return checkRpBaseTypeResult;
    }

    /**
     * Business errors are logged with their message only; any other exception is logged with its
     * full stack trace text.
     */
    public void throwException(Exception exc, List<ImportLogger.ImportLog> importlogs) {
        if (exc instanceof KDBizException) {
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
        } else {
            importlogs.add(new ImportLogger.ImportLog(ExceptionUtils.getExceptionStackTraceMessage(exc)));
        }
    }

    private Date getDateBy(Object item) {
        if (item instanceof Date)
            return (Date)item;
        if (item instanceof String) {
            // A new formatter per call is used because SimpleDateFormat is not thread-safe; it is
            // lenient by default and parse ignores text after a valid yyyy-MM-dd prefix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return sdf.parse(item.toString());
            } catch (ParseException e) {
                // A parse failure is only logged, and the method then returns null.
                this.logger.error(e);
            }
        } else {
            return null;
        }
        return null;
    }

    private BigDecimal getAmountBy(Object item) {
        if (item == null)
            return BigDecimal.ZERO;
        // Numbers are converted through their string form, so a Double keeps its printed digits,
        // for example 0.1 becomes 0.1 rather than its binary expansion.
        return new BigDecimal(String.valueOf(item));
    }

    @Override
    public void init(Map<String, Object> importParams) {
        // Both hooks keep the interface's default behavior.
        IImportPlugin.super.init(importParams);
    }

    @Override
    public boolean resolve(Map<String, ImportLogger> urls, BiFunction<Map<String, Object>, Map<String, Object>, List<ImportLogger.ImportLog>> dataHandler) {
        return IImportPlugin.super.resolve(urls, dataHandler);
    }

    /**
     * pkIds is not used; the journals are written from the rows queued by beforeImportData.
     */
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        if (this.importDataList.size() > 0) {
            // One timestamp serves as createtime and as the batch number source for every journal
            // written in this call.
            Date time = new Date();
            // Journals saved by earlier calls on this instance receive this call's batch number
            // before the new rows are written.
            if (this.importDataIds.size() > 0) {
                DynamicObject[] datas = BusinessDataServiceHelper.load(getMainEntity(), "id,batchno", new QFilter[] { new QFilter("id", "in", this.importDataIds) });
                for (DynamicObject data : datas)
                    data.set("batchno", DateUtils.formatString(time, "yyyyMMddhhmmss"));
                SaveServiceHelper.save(datas);
            }
            for (Map<String, Object> importData : this.importDataList) {
                DynamicObject journal = null;
                // With importType "new" every row creates a journal even if its bill number
                // exists; otherwise a journal with the same bill number and manual source type is
                // updated, and a missing one is created.
                if ("new".equals(this.importType)) {
                    journal = BusinessDataServiceHelper.newDynamicObject(getMainEntity());
                } else if (EmptyUtil.isNoEmpty(importData.get("billno"))) {
                    QFilter qFilter = new QFilter("billno", "=", importData.get("billno"));
                    qFilter.and("sourcebilltype", "=", getBillType());
                    DynamicObject existDy = BusinessDataServiceHelper.loadSingle(getMainEntity(), qFilter.toArray());
                    if (existDy != null) {
                        journal = existDy;
                    } else {
                        journal = BusinessDataServiceHelper.newDynamicObject(getMainEntity());
                    }
                } else {
                    journal = BusinessDataServiceHelper.newDynamicObject(getMainEntity());
                }
                // saveInfo saves the journal itself; its boolean result is not checked, so the id
                // is recorded even when it returned early.
                saveInfo(journal, importData, time);
                this.importDataIds.add(Long.valueOf(journal.getLong("id")));
            }
            // Clearing keeps a later call from writing the same rows twice.
            this.importDataList.clear();
        }
    }

    /**
     * Requires the "orgid" map that beforeImportData added to the row; a row that skipped
     * validation would fail here on a null map.
     */
    private boolean saveInfo(DynamicObject journal, Map<String, Object> dataMap, Date time) {
        HashMap<String, Object> orgMap = (HashMap<String, Object>)dataMap.get("orgid");
        Object orgId = orgMap.get("id");
        String code = (String)dataMap.get("billno");
        // A number from the coding rule replaces the row's one when the row has none or the import
        // is in "new" mode, so repeated "new" imports never reuse the imported number.
        if (EmptyUtil.isEmpty(code) || "new".equals(this.importType))
            code = CodeRuleHelper.generateNumber(getMainEntity(), journal, String.valueOf(orgId), null);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        journal.set("createtime", time);
        journal.set("creator", userId);
        journal.set("cashier", userId);
        // Source 3 and the manual bill type mark the journal as manually entered, and it is stored
        // directly in audited status.
        journal.set("source", Integer.valueOf(3));
        journal.set("sourcebilltype", getBillType());
        journal.set("sourcebillnumber", code);
        journal.set("billno", code);
        journal.set("billstatus", BillStatusEnum.AUDIT.getValue());
        journal.set("modifier", userId);
        journal.set("modifytime", new Date());
        HashMap<String, Object> acctMap = null;
        try {
            acctMap = (HashMap<String,Object>)JSONUtils.cast(dataMap.get(this.accountName).toString(), HashMap.class);
        } catch (IOException e) {
            this.logger.error(e);
        }
        // A failed account parse returns false before anything is saved, although the header
        // fields above are already set on the journal object.
        if (acctMap == null)
            return false;
        Object accountnumber = isBankJournal() ? acctMap.get("bankaccountnumber") : acctMap.get("number");
        QFilter pQFilter = new QFilter("number", "=", accountnumber);
        String selectProperties = isBankJournal() ? "id,number,company,currency,openorg" : "id,number,org,currency";
        // The account is loaded again by number; for bank journals its openorg is copied onto the
        // journal below.
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(getAccountEntity(), selectProperties, new QFilter[] { pQFilter });
        DynamicObject currency = null;
        try {
            HashMap<String,Object> currencyMap = (HashMap<String,Object>)JSONUtils.cast(dataMap.get("currency").toString(), HashMap.class);
            QFilter filter = new QFilter("number", "=", currencyMap.get("number"));
            currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[] { filter });
            // Only IOException from parsing is caught here; the currency found by number supplies
            // the journal's currency id.
            journal.set("currency", currency.get("id"));
        } catch (IOException e) {
            this.logger.error(e);
        }
        journal.set("batchno", DateUtils.formatString(time, "yyyyMMddhhmmss"));
        journal.set("org", orgId);
        if (isBankJournal())
            journal.set("openorg", acct.getDynamicObject("openorg").getPkValue());
        QFilter initFilter = new QFilter("org", "=", orgId);
        // The organization's cash management init row supplies the base currency, period type and
        // exchange rate table used below.
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,standardcurrency,periodtype,exratetable", initFilter.toArray());
        List<Map<String, Object>> entryList = null;
        try {
            entryList = (List)JSONUtils.cast(dataMap.get("manualentry").toString(), List.class);
        } catch (IOException e) {
            this.logger.error(e);
        }
        BigDecimal exRate = null;
        if (entryList != null && !entryList.isEmpty()) {
            // Only the first entry line feeds the journal header.
            Map<String, Object> entry = (LinkedHashMap<String, Object>)entryList.get(0);
            Map<String, Object> settleType = (LinkedHashMap<String,Object>)entry.get("settlementtype");
            // An unknown settlement type number leaves the field unset rather than failing the
            // row.
            if (settleType != null) {
                QFilter setFilter = new QFilter("number", "=", settleType.get("number"));
                DynamicObject setTypeItem = QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter[] { setFilter });
                if (setTypeItem != null)
                    journal.set("settlementtype", setTypeItem.get("id"));
            }
            // getAmountBy turns a missing rate into zero, so a zero bizRate means no rate was
            // supplied.
            BigDecimal bizRate = getAmountBy(entry.get("exchangerate"));
            journal.set("description", entry.get("description"));
            Date bizDate = getDateBy(entry.get("bizdate"));
            Date bookDate = getDateBy(entry.get("bookdate"));
            BigDecimal debit = getAmountBy(entry.get("debitamount"));
            BigDecimal credit = getAmountBy(entry.get("creditamount"));
            BigDecimal localAmount = BigDecimal.ZERO;
            journal.set("bizdate", bizDate);
            journal.set("bookdate", bookDate);
            journal.set("debitamount", debit);
            journal.set("creditamount", credit);

            String rpBaseType = (String) entry.get("rpbasetype");
            // rptype is set only when rpbasetype names the entity to search; the number must match
            // an item with status C, otherwise rptype stays empty.
            if (EmptyUtil.isNoEmpty(rpBaseType)) {
                journal.set("rpbasetype", rpBaseType);
                Map<String, Object> ryType = (HashMap<String, Object>)entry.get("rptype");
                if (ryType != null) {
                    QFilter qFilter = (new QFilter("number", "=", ryType.get("number"))).and(new QFilter("status", "=", "C"));
                    DynamicObject rpTypeItem = QueryServiceHelper.queryOne(rpBaseType, "id", new QFilter[] { qFilter });
                    if (EmptyUtil.isNoEmpty(rpTypeItem)) {
                        journal.set("rptype", rpTypeItem.get("id"));
                    }
                }
            }

            Long exratetable = null;
            boolean diffCurr = false;
            Long basecurrency = null;
            // The same currency as the base currency gives rate 1. The period is taken from the
            // book date and the organization's period type.
            if (initOrg != null) {
                basecurrency = (Long)initOrg.get("standardcurrency");
                if (currency != null && basecurrency != null && currency.getLong("id") != basecurrency.longValue()) {
                    diffCurr = true;
                } else {
                    exRate = BigDecimal.ONE;
                }
                Long baseCurrency = (Long)initOrg.get("standardcurrency");
                Long periodType = (Long)initOrg.get("periodtype");
                journal.set("basecurrency", baseCurrency);
                long period = ManualJournalHelper.getPeriodIdByDate(bookDate, periodType);
                journal.set("period", Long.valueOf(period));
                exratetable = (Long)initOrg.get("exratetable");
            }
            // For a foreign currency with no supplied rate, the rate table for the business date
            // is used; if it has none, the rate falls back to 1 below.
            if (diffCurr && basecurrency != null && exratetable != null && (bizRate == null || bizRate
                    .compareTo(BigDecimal.ZERO) == 0)) {
                BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency
                        .getLong("id"), basecurrency
                        .longValue(), (Long)orgId, bizDate, exratetable
                        .longValue());
                if (exchangeRate != null)
                    exRate = exchangeRate;
            }
            // From here on exRate is never null: it is the table rate when the lookup ran and
            // found one, otherwise 1.
            if (exRate == null)
                exRate = BigDecimal.ONE;
            journal.set("exchangerate", exRate);
            // Direction is 1 when debit is zero and 2 when debit is non-zero and credit is zero.
            // Example: debit 0 and credit 50 give 1, debit 50 and credit 0 give 2, and if both are
            // non-zero no direction is set.
            if (debit.doubleValue() == 0.0D) {
                journal.set("direction", Integer.valueOf(1));
            } else if (credit.doubleValue() == 0.0D) {
                journal.set("direction", Integer.valueOf(2));
            }
            // Example: credit 100 with rate 6.5 gives a local amount of 650.0; with both amounts
            // zero it stays zero.
            if (debit.compareTo(BigDecimal.ZERO) > 0) {
                localAmount = debit.multiply(exRate);
            } else if (credit.compareTo(BigDecimal.ZERO) > 0) {
                localAmount = credit.multiply(exRate);
            }
            journal.set("localamount", localAmount);
            journal.set("oppunit", entry.get("oppunit"));
            // The account id goes into the field named by accountName, so the field name follows
            // the journal family.
            journal.set(this.accountName, acct.get("id"));
            if (isBankJournal()) {
                journal.set("settlementnumber", entry.get("settlementnumber"));
                journal.set("oppbank", entry.get("oppbank"));
                journal.set("oppacctnumber", entry.get("oppacctnumber"));
                RecDecInitHelper.setValid(journal, acct, (Long)orgId, bookDate);
            }
        }
        // saveFound writes the journal, so extendSave runs after the save has been attempted.
        saveFound(journal, dataMap, (Long)orgId, exRate);
        extendSave(journal, dataMap);
        return true;
    }

    /**
     * Only strings are actually parsed; null and any other type count as valid, leaving the
     * conversion to getDateBy.
     */
    private boolean dateFormatValidate(Object item) {
        if (item instanceof Date) {
            return true;
        }
        if (item instanceof String) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(item.toString());
            } catch (ParseException e) {
                this.logger.error(e);
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Replaces the entry lines with one line that mirrors the header amount, then saves the journal inside a required
     * "manualimport" transaction.
     */
    public void saveFound(DynamicObject journal, Map<String, Object> dataMap, Long org, BigDecimal exRate) {
        // Existing entry lines are dropped so an updated journal ends up with exactly one line.
        DynamicObjectCollection entrys = journal.getDynamicObjectCollection("entry");
        entrys.clear();
        DynamicObject entry = entrys.addNew();
        Object currencys = journal.get("currency");
        if (!CasHelper.isEmpty(currencys)) {
            entry.set("e_currency", currencys);
        }
        List<Map<String, Object>> entryList = null;
        try {
            entryList = (List<Map<String, Object>>) JSONUtils
                    .cast(dataMap.get("manualentry").toString(), List.class);
        } catch (IOException e) {
            this.logger.error(e);
            return;
        }
        if (entryList != null && !entryList.isEmpty()) {
            Map<String, Object> manulentry = (LinkedHashMap<String, Object>) entryList.get(0);
            if (manulentry != null) {
                Map<String, Object> foundUse = (LinkedHashMap<String, Object>) manulentry.get("fundflowitem");
                if (foundUse != null) {
                    QFilter filter = new QFilter("number", "=", foundUse.get("number"));
                    DynamicObject item = QueryServiceHelper.queryOne("cas_fundflowitem", "id",
                            filter.toArray());
                    // An unknown fund flow item number leaves the entry's fund flow item empty.
                    if (item != null)
                        entry.set("e_fundflowitem", item.get("id"));
                }
            }
        }
        entry.set("e_org", org);
        BigDecimal localAmount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal debit = journal.getBigDecimal("debitamount");
        BigDecimal credit = journal.getBigDecimal("creditamount");
        if (exRate == null)
            exRate = BigDecimal.ONE;
        // Debit wins when both are non-zero; the entry amount is the original-currency value and
        // the local amount its product with the rate. Example: debit 200 and rate 1 give amount
        // 200 and local amount 200.
        if (debit.compareTo(BigDecimal.ZERO) != 0) {
            localAmount = debit.multiply(exRate);
            amount = debit;
        } else if (credit.compareTo(BigDecimal.ZERO) != 0) {
            localAmount = credit.multiply(exRate);
            amount = credit;
        }
        entry.set("e_amount", amount);
        entry.set("e_localamount", localAmount);
        entry.set("e_oppunit", journal.getString("oppunit"));
        // The save, the balance model log and the bank updates share this transaction; each
        // failure path marks it for rollback.
        TXHandle tx = TX.required("manualimport");
        Throwable e = null;
        try {
            try {
                SaveServiceHelper.save(new DynamicObject[]{journal});
                BalanceModelLogHelper.doBalanceModelLog(new DynamicObject[]{journal}, OperateType.ADD);
            } catch (Exception e1) {
                this.logger.error(e1);
                tx.markRollback();
                return;
            }
            try {
                // Bank journals also update bill values and the account balance; a failure here
                // rolls back and is rethrown as a business exception, which ends the whole
                // afterImportData call.
                if ("cas_bankjournal".equals(getMainEntity())) {
                    CasBankJournalHelper.updateBillValue(new DynamicObject[]{journal});
                    CasBankJournalHelper.updateBalance(new DynamicObject[]{journal});
                }
            } catch (Exception e1) {
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        } catch (Throwable e1) {
            // The throwable is remembered so that an error from closing the transaction is
            // attached to it as suppressed instead of replacing it.
            e = e1;
            throw e1;
        } finally {
            if (tx != null) {
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable exception) {
                        e.addSuppressed(exception);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Empty hook called at the end of saveInfo with the journal and its source row; the journal
     * has already gone through saveFound, so changes made here are not saved by this class.
     */
    public void extendSave(DynamicObject journal, Map<String, Object> dataMap) {
    }
}
