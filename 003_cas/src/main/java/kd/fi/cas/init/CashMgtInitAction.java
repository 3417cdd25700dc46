/*
 * Turns cash-management initialisation documents into opening balances. execute first strips entry
 * rows whose amounts are all zero and saves the documents. It then builds one cas_journalbalance
 * record for each remaining cash row and each remaining bank row, saves them, and saves one
 * cas_finalcheckout record per document. Last, it hands each document to
 * CasBankJournalHelper.initBalanceAccount. The pruning edits the same document objects that the
 * later steps read, so the order of the steps decides which rows get balance records.
 */
package kd.fi.cas.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * 执行现金管理初始化
 * 1、保存初始余额表
 * 2、现金（保存库存现金日记账余额表）
 * 3、银行存款（保存银行存款日记账余额表）
 * 4、记录会计期间
 * 5、初始化余额账户
 */
public class CashMgtInitAction {

	/**
	 * Amount fields checked on each cash row; a row is dropped only when all three equal zero.
	 */
	private static final String[] cashFields = new String[] { "cash_yeardebit",
        "cash_yearcredit", "cash_balance" };

    /**
     * Bank counterpart of cashFields, used the same way for rows of entrybank.
     */
    private static final String[] bankFields = new String[] { "bank_journaldebit",
        "bank_journalcredit", "bank_journalbalance" };

    /**
     * Holder-class singleton: the JVM creates the instance once, when getInstance first touches
     * Singleton.
     */
    static class Singleton {
        private static final CashMgtInitAction instance = new CashMgtInitAction();
    }

    public static CashMgtInitAction getInstance() {
        return CashMgtInitAction.Singleton.instance;
    }

    public void execute(DynamicObject[] cashMgtInits) {
        // 删除所有数值都为0的分录行
        List<DynamicObject> dealCashMgtInit = delNullEntry(cashMgtInits);
        // delNullEntry returns the same instances it was given, so the zero rows it removed are
        // also gone from cashMgtInits, which the next steps read.
        SaveServiceHelper.save(dealCashMgtInit.toArray(new DynamicObject[] {}));
        // 现金余额表
        List<DynamicObject> cashList = createCashes(cashMgtInits);
        SaveServiceHelper.save(cashList.toArray(new DynamicObject[] {}));
        // 银行余额表
        Map<String, List<DynamicObject>> banks = createBank(cashMgtInits);
        // Only the list stored under "bankList" is saved here.
        List<DynamicObject> bankList = banks.get("bankList");
        SaveServiceHelper.save(bankList.toArray(new DynamicObject[] {}));
        // Built after the balance saves, with exactly one record per input document, including
        // documents whose cash and bank entries were all removed.
        List<DynamicObject> finalCheckouts = finalCheckout(cashMgtInits);
        SaveServiceHelper.save(finalCheckouts.toArray(new DynamicObject[] {}));
        // 初始化余额账户
        initBalanceAccounts(cashMgtInits);
    }

    /**
     * 处理数据，单据体所有数值都为0的删除
     */
    private List<DynamicObject> delNullEntry(DynamicObject[] cashMgtInits) {
        // Holds the input documents in their original order; the row removal happens in place on
        // each document's collections.
        List<DynamicObject> result = new ArrayList<>(16);
        for (DynamicObject cashMgtInit : cashMgtInits) {
            DynamicObjectCollection cash = cashMgtInit.getDynamicObjectCollection("entrycash");
            // Walks from the end so that remove(i) never shifts a row that has not been checked
            // yet.
            for (int i = cash.size() - 1; i >= 0; i--) {
                DynamicObject dynamicObject = cash.get(i);
                String[] strFields = cashFields;
                if (valueEqualsZero(dynamicObject, strFields)) {
                    cash.remove(i);
                }
            }
            DynamicObjectCollection bank = cashMgtInit.getDynamicObjectCollection("entrybank");
            for (int i = bank.size() - 1; i >= 0; i--) {
                DynamicObject dynamicObject = bank.get(i);
                String[] strFields = bankFields;
                if (valueEqualsZero(dynamicObject, strFields)) {
                    bank.remove(i);
                }
            }
            result.add(cashMgtInit);
        }
        return result;
    }

    /**
     * Returns false as soon as one field is non-zero, comparing with compareTo so that 0.00 counts
     * as zero. For amounts 0, 0, 5 the loop stops at the third field with false; for 0, 0, 0 it
     * returns true.
     */
    private static boolean valueEqualsZero(DynamicObject dy, String... values) {
        boolean result = true;
        for (String v : values) {
            if (dy.getBigDecimal(v).compareTo(BigDecimal.ZERO) != 0 || !result) {
                result = false;
            }
            if (!result) {
                return result;
            }
        }
        return result;
    }

    /**
     * 生成现金日记账余额表
     */
    private List<DynamicObject> createCashes(DynamicObject[] cashMgtInits) {
        List<DynamicObject> cashes = new ArrayList<>(16);
        for (DynamicObject cashMgtInit : cashMgtInits) {
            DynamicObjectCollection entryCashList = cashMgtInit.getDynamicObjectCollection("entrycash");
            for (DynamicObject entryCash : entryCashList) {
                // One balance record per surviving cash row. Type "1" separates these records from
                // the bank records, which use type "2" in the same entity.
                DynamicObject journalbalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
                DynamicObjectHelper.setValue(journalbalance, "type", "1");
                DynamicObjectHelper.setValue(journalbalance, "enable", 1);
                // The same literal values for enable and ctrlstrategy are written on bank records
                // too.
                DynamicObjectHelper.setValue(journalbalance, "ctrlstrategy", 5);
                DynamicObjectHelper.setValue(journalbalance, "creator", cashMgtInit.getDynamicObject("creator"));
                // Creator, creation time, organisation and period all come from the parent
                // document, so every row of one document shares them.
                DynamicObjectHelper.setValue(journalbalance, "createtime", cashMgtInit.getDate("createtime"));
                // 组织
                DynamicObjectHelper.setValue(journalbalance, "org", cashMgtInit.getDynamicObject("org"));
                // 会计期间
                DynamicObjectHelper.setValue(journalbalance, "period", cashMgtInit.getDynamicObject("startperiod"));
                // 账户
                DynamicObjectHelper.setValue(journalbalance, "accountcash", entryCash.getDynamicObject("cash_accountcash"));
                // 币种
                DynamicObjectHelper.setValue(journalbalance, "currency", entryCash.getDynamicObject("cash_currency"));
				// 月初
				DynamicObjectHelper.setValue(journalbalance, "monthstart", entryCash.getBigDecimal("cash_balance"));
				// 月借
				DynamicObjectHelper.setValue(journalbalance, "monthdebit", new BigDecimal(0));
				// 月贷
				DynamicObjectHelper.setValue(journalbalance, "monthcredit", new BigDecimal(0));
                // 月末
                DynamicObjectHelper.setValue(journalbalance, "monthbalance",
                    entryCash.getBigDecimal("cash_balance"));
                // 年初
                DynamicObjectHelper.setValue(journalbalance, "yearstart",
                    entryCash.getBigDecimal("cash_balance")
                        .subtract(entryCash.getBigDecimal("cash_yeardebit"))
                        .add(entryCash.getBigDecimal("cash_yearcredit")));
                // 年借
                DynamicObjectHelper.setValue(journalbalance, "yeardebit",
                    entryCash.getBigDecimal("cash_yeardebit"));
                // 年贷
                DynamicObjectHelper.setValue(journalbalance, "yearcredit",
                    entryCash.getBigDecimal("cash_yearcredit"));
                // 年末
                DynamicObjectHelper.setValue(journalbalance, "yearbalance",
                    entryCash.getBigDecimal("cash_balance"));
                // 是否平帐
                DynamicObjectHelper.setValue(journalbalance, "isbalanced", 0);
                cashes.add(journalbalance);
            }
        }
        return cashes;
    }

    /**
     * 生成银行存款日记账余额表
     */
    private Map<String, List<DynamicObject>> createBank(DynamicObject[] cashMgtInits) {
        // Returned under "checkResult" exactly as created here; no code in this method adds to it.
        List<DynamicObject> checkResults = new ArrayList<>(16);
        List<DynamicObject> banks = new ArrayList<>(16);
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject cashMgtInit : cashMgtInits) {
            DynamicObjectCollection entryBankList = cashMgtInit.getDynamicObjectCollection("entrybank");
            for (DynamicObject entrybank : entryBankList) {
                // Same record layout as createCashes, filled from the bank row's fields; type "2"
                // marks bank balances.
                DynamicObject journalbalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
                // 类型
                DynamicObjectHelper.setValue(journalbalance, "type", "2");
                // 启用状态
                DynamicObjectHelper.setValue(journalbalance, "enable", 1);
                // 控制策略
                DynamicObjectHelper.setValue(journalbalance, "ctrlstrategy", 5);
                DynamicObjectHelper.setValue(journalbalance, "creator", cashMgtInit.getDynamicObject("creator"));
                DynamicObjectHelper.setValue(journalbalance, "createtime", cashMgtInit.getDate("createtime"));
                // 组织
                DynamicObjectHelper.setValue(journalbalance, "org", cashMgtInit.getDynamicObject("org"));
                // 会计期间
                DynamicObjectHelper.setValue(journalbalance, "period", cashMgtInit.getDynamicObject("startperiod"));
                // 账户
                DynamicObjectHelper.setValue(journalbalance, "accountbank",
                		entrybank.getDynamicObject("bank_accountbank"));
                // 币种
                DynamicObjectHelper.setValue(journalbalance, "currency", entrybank.getDynamicObject("bank_currency"));
                // 月初
                DynamicObjectHelper.setValue(journalbalance, "monthstart",
                		entrybank.getBigDecimal("bank_journalbalance"));
				// 月借
				DynamicObjectHelper.setValue(journalbalance, "monthdebit", new BigDecimal(0));
				// 月贷
				DynamicObjectHelper.setValue(journalbalance, "monthcredit", new BigDecimal(0));
                // 月末
                DynamicObjectHelper.setValue(journalbalance, "monthbalance",
                		entrybank.getBigDecimal("bank_journalbalance"));

                // 年初
                DynamicObjectHelper.setValue(journalbalance, "yearstart",
                		entrybank.getBigDecimal("bank_journalbalance")
                        .subtract(entrybank.getBigDecimal("bank_journaldebit"))
                        .add(entrybank.getBigDecimal("bank_journalcredit")));
                // 年借
                DynamicObjectHelper.setValue(journalbalance, "yeardebit",
                		entrybank.getBigDecimal("bank_journaldebit"));
                // 年贷
                DynamicObjectHelper.setValue(journalbalance, "yearcredit",
                		entrybank.getBigDecimal("bank_journalcredit"));
                // 年末
                DynamicObjectHelper.setValue(journalbalance, "yearbalance",
                		entrybank.getBigDecimal("bank_journalbalance"));

                // The opening organisation is read through the bank account, so each bank row
                // needs bank_accountbank set, or this line throws a NullPointerException.
                DynamicObjectHelper.setValue(journalbalance, "openorg",
                		entrybank.getDynamicObject("bank_accountbank").getDynamicObject("openorg"));

                DynamicObjectHelper.setValue(journalbalance, "isbalanced", 0);
                banks.add(journalbalance);
            }
        }
        result.put("bankList", banks);
        result.put("checkResult", checkResults);
        return result;
    }

    /**
     * 记录会计期间
     */
    private List<DynamicObject> finalCheckout(DynamicObject[] cashMgtInits) {
        List<DynamicObject> finalCheckouts = new ArrayList<>(16);
        for (DynamicObject cashMgtInit : cashMgtInits) {
            // Marks the starting period for the organisation. It takes its org, period, creator
            // and creation time from the document, as the balance records do.
            DynamicObject finalcheckout = BusinessDataServiceHelper.newDynamicObject("cas_finalcheckout");
            // 结账状态
            DynamicObjectHelper.setValue(finalcheckout, "checkoutstatus", 1);
            DynamicObjectHelper.setValue(finalcheckout, "creator", cashMgtInit.getDynamicObject("creator"));
            DynamicObjectHelper.setValue(finalcheckout, "createtime", cashMgtInit.getDate("createtime"));
            // 组织
            DynamicObjectHelper.setValue(finalcheckout, "org", cashMgtInit.getDynamicObject("org"));
            // 会计期间
            DynamicObjectHelper.setValue(finalcheckout, "period", cashMgtInit.getDynamicObject("startperiod"));
            finalCheckouts.add(finalcheckout);
        }
        return finalCheckouts;
    }

    /**
     * 初始化余额账户
     */
    private static void initBalanceAccounts(DynamicObject[] cashMgtInits) {
		for (DynamicObject cashMgtInit : cashMgtInits) {
			// Called per document after its balance and checkout records have been saved; any
			// error raised here comes after those saves have already run.
			CasBankJournalHelper.initBalanceAccount(cashMgtInit);
		}
    }
}
