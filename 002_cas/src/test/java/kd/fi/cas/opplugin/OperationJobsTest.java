/*
 * Tests cash-management operation plugins by storing bills in the in-memory DataStore and running
 * an operation on them, then reading the store back. Most tests pass one bill the plugin should
 * accept and one its validator should refuse. They then check that only the first appears among
 * the success ids, that only it changed in the store, and that the refusal text is in the validate
 * result. Some tests pass operate options or app parameters the plugin reads. Others go through
 * the platform save or operate service instead of calling the plugin directly. Store state is
 * shared through DataStore only and is wiped before every test.
 */
package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.opplugin.recinit.RecInitBankUnreachableImportDataOp;

/** Each test runs one bill operation through the host's lifecycle: a good bill and one a validator refuses. */
class OperationJobsTest {

    /**
     * Clearing before each test is what makes the row-count assertions hold, such as exactly one
     * cash journal or one rule set. Rows stored by an earlier test would otherwise be counted too.
     */
    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    /**
     * Builds the full class name from the short name, for example
     * "cashcount.CashVerficationAuditOp" becomes
     * "kd.fi.cas.opplugin.cashcount.CashVerficationAuditOp". It runs without an operate option.
     */
    private static OperationResult run(String plugin, String entity, String operation, DynamicObject... bills) {
        return Lifecycle.runOperation("kd.fi.cas.opplugin." + plugin, entity, operation, bills, null);
    }

    /**
     * Both bills are submitted (status B) and differ only in payername. The audited one must move
     * to C while the one without a payer stays B.
     */
    @Test
    void receivingBillAuditNeedsThePayer() {
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101");
        DynamicObject good = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "B", "payername", "Buyer", "receivingtype", type);
        DynamicObject noPayer = Bills.stored("cas_recbill", "billno", "R2", "billstatus", "B", "receivingtype", type);

        OperationResult result = run("ReceivingBillAuditOp", "cas_recbill", "audit", good, noPayer);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("C", DataStore.byId("cas_recbill", good.getPkValue()).getString("billstatus"));
        assertEquals("B", DataStore.byId("cas_recbill", noPayer.getPkValue()).getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("付款人必填。"));
    }

    /**
     * Only C1 is audited and has a cash journal row sourced from it. Unauditing must return C1 to
     * saved (A) and delete that journal row. C2 is already saved and must be refused.
     */
    @Test
    void cashCountUnauditCancelsTheBookedJournal() {
        DynamicObject org = cashierOrg();
        DynamicObject cash = Bills.stored("cas_accountcash", "number", "C01", "org", org, "closestatus", "0");
        DynamicObject audited = Bills.stored("cas_cash_verification", "billno", "C1", "billstatus", "C", "org", org);
        DynamicObject saved = Bills.stored("cas_cash_verification", "billno", "C2", "billstatus", "A", "org", org);
        Bills.stored("cas_cashjournal", "org", org, "accountcash", cash, "bookdate", new Date(),
                "sourcebilltype", "cas_cash_verification", "sourcebillid", audited.getPkValue());

        OperationResult result = run("cashcount.CashVerficationUnauditOp", "cas_cash_verification", "unaudit", audited, saved);

        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        assertEquals("A", DataStore.byId("cas_cash_verification", audited.getPkValue()).getString("billstatus"));
        assertTrue(DataStore.rows("cas_cashjournal").isEmpty());
        assertTrue(result.getValidateResult().getMessage().contains("只有已审核的现金盘点表才能反审核。"));
    }

    /**
     * A1 names a delegated org and A2 does not. Cancelling the entrustment must zero A1's
     * entrusted amount. A2 is refused and must keep its 50.
     */
    @Test
    void agentPayCancelEntrustClearsTheEntrustedAmount() {
        DynamicObject deleg = Bills.stored("bos_org", "number", "O2", "name", "Branch");
        DynamicObject entrusted = Bills.stored("cas_agentpaybill", "billno", "A1", "delegorg", deleg, "entrustamt", new BigDecimal("100"));
        DynamicObject own = Bills.stored("cas_agentpaybill", "billno", "A2", "entrustamt", new BigDecimal("50"));

        OperationResult result = run("entrust.AgentCancelEntrustOp", "cas_agentpaybill", "cancelentrust", entrusted, own);

        assertEquals(Collections.singletonList(entrusted.getPkValue()), result.getSuccessPkIds());
        assertEquals(0, DataStore.byId("cas_agentpaybill", entrusted.getPkValue()).getBigDecimal("entrustamt").signum());
        assertEquals(0, new BigDecimal("50").compareTo(DataStore.byId("cas_agentpaybill", own.getPkValue()).getBigDecimal("entrustamt")));
        assertTrue(result.getValidateResult().getMessage().contains("单据未委托其他组织，不能撤销委托。"));
    }

    /**
     * P1 is submitted with one row payable 80 and settled 30, so audit must fill the unsettled
     * amount with 80 - 30 = 50. P2 is only saved and must be refused.
     */
    @Test
    void paymentAuditFillsUnsettledAmountsOfSubmittedBills() {
        DynamicObject submitted = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "B");
        // The entry row is added after the bill was first stored, so the bill is put again to
        // store it with its row.
        DynamicObject row = submitted.getDynamicObjectCollection("entry").addNew();
        row.set("e_payableamt", new BigDecimal("80"));
        row.set("e_settledamt", new BigDecimal("30"));
        DataStore.put("cas_paybill", submitted);
        DynamicObject saved = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "A");

        OperationResult result = run("PaymentAuditOp", "cas_paybill", "audit", submitted, saved);

        assertEquals(Collections.singletonList(submitted.getPkValue()), result.getSuccessPkIds());
        DynamicObject stored = DataStore.byId("cas_paybill", submitted.getPkValue());
        assertEquals("C", stored.getString("billstatus"));
        assertEquals(0, new BigDecimal("50").compareTo(stored.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        assertEquals("C", stored.getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("单据必须处于已提交状态才能进行审核。"));
    }

    /**
     * Both bills are submitted, so both must succeed, in the order passed, and every stored
     * receipt must end up saved (A).
     */
    @Test
    void receivingUnsubmitReturnsTheBillsToSaved() {
        DynamicObject first = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "B");
        DynamicObject second = Bills.stored("cas_recbill", "billno", "R2", "billstatus", "B");

        OperationResult result = run("recbill.ReceivingBillUnSubmitOp", "cas_recbill", "unsubmit", first, second);

        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), result.getSuccessPkIds());
        for (DynamicObject bill : DataStore.rows("cas_recbill")) {
            assertEquals("A", bill.getString("billstatus"));
        }
    }

    /**
     * The option names the receipt to charge back, the reason and the entity. Afterwards only one
     * receipt is stored, so the original was removed. That row is the copy, with status G, the
     * given reason and a bill number starting with the entity name and a dash.
     */
    @Test
    void receiptChargeBackKeepsACopyAndDeletesTheOriginal() {
        DynamicObject org = cashierOrg();
        DynamicObject notice = Bills.stored("cas_claimcenterbill", "billno", "N1");
        DynamicObject receipt = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "C", "org", org,
                "sourcebilltype", "cas_claimcenterbill", "sourcebillid", notice.getPkValue(), "actrecamt", new BigDecimal("350"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("billid", String.valueOf(receipt.getPkValue()));
        option.setVariableValue("reason", "wrong customer");
        option.setVariableValue("entityname", "cas_recbill");

        OperationResult result = Lifecycle.runOperation("kd.fi.cas.opplugin.RecChargeBackWriteOp", "cas_recbill", "chargebackwrite",
                new DynamicObject[] {receipt}, option);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals(1, DataStore.rows("cas_recbill").size());
        DynamicObject copy = DataStore.rows("cas_recbill").get(0);
        assertEquals("G", copy.getString("billstatus"));
        assertEquals("wrong customer", copy.getString("reason"));
        assertTrue(copy.getString("billno").startsWith("cas_recbill-"), copy.toString());
    }

    /**
     * The org has finished cashier initialisation and the bill type is stored. The two bills
     * differ only in iscrosspay. The domestic bill must save with an unmatched amount of 100, the
     * amount it carries, and count 1. The cross-border one is refused for lack of a licence.
     */
    @Test
    void agentPaySaveRefusesCrossBorderPaymentWithoutLicence() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true);
        DynamicObject billType = Bills.stored("bos_billtype", "number", "cas_agentpaybill_BT_S");
        DynamicObject domestic = agentPayBill(org, billType, "AP1", false);
        DynamicObject crossBorder = agentPayBill(org, billType, "AP2", true);

        OperationResult result = run("AgentPaySaveOp", "cas_agentpaybill", "save", domestic, crossBorder);

        assertEquals(Collections.singletonList(domestic.getPkValue()), result.getSuccessPkIds());
        DynamicObject saved = DataStore.byId("cas_agentpaybill", domestic.getPkValue());
        assertEquals(0, new BigDecimal("100").compareTo(saved.getBigDecimal("unmatchamount")));
        assertEquals(1, saved.getInt("count"));
        assertTrue(result.getValidateResult().getMessage().contains("未获得跨境支付的许可"));
    }

    /**
     * The bill is built unstored, given one payee row of 100, then stored. The stored instance
     * DataStore.put returns is used so its primary key matches the store.
     */
    private static DynamicObject agentPayBill(DynamicObject org, DynamicObject billType, String billNo, boolean crossBorder) {
        DynamicObject bill = Bills.of("cas_agentpaybill", "billno", billNo, "billstatus", "A", "org", org, "billtype", billType,
                "iscrosspay", crossBorder, "dpamt", new BigDecimal("100"), "description", "salary", "usage", "pay");
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_amount", new BigDecimal("100"));
        row.set("payeename", "Staff");
        row.set("payeeacctbank", "6222 0001");
        row.set("payeebankname", "Bank");
        row.set("e_remark", "June");
        return DataStore.put("cas_agentpaybill", bill)[0];
    }
    /**
     * The first line has debit 0 and credit 200 and must be saved with direction "2". The second
     * has both amounts zero and must be refused.
     */
    @Test
    void bankStatementSaveSetsTheDirectionOfEachLine() {
        DynamicObject period = Bills.stored("bd_period", "begindate", new Date(0L));
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period);
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY", "enable", "1");
        DynamicObject account = Bills.of("bd_accountbanks", "bankaccountnumber", "6222");
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("bd_accountbanks", account);
        DynamicObject credit = Bills.stored("cas_bankstatement", "org", org, "accountbank", account, "currency", cny,
                "bizdate", new Date(), "debitamount", BigDecimal.ZERO, "creditamount", new BigDecimal("200"));
        DynamicObject empty = Bills.stored("cas_bankstatement", "org", org, "accountbank", account, "currency", cny,
                "bizdate", new Date(), "debitamount", BigDecimal.ZERO, "creditamount", BigDecimal.ZERO);

        OperationResult result = run("bankstatement.BankStatementSaveOp", "cas_bankstatement", "save", credit, empty);

        assertEquals(Collections.singletonList(credit.getPkValue()), result.getSuccessPkIds());
        assertEquals("2", DataStore.byId("cas_bankstatement", credit.getPkValue()).getString("direction"));
        assertTrue(result.getValidateResult().getMessage().contains("借方金额、贷方金额必须有一个不为0。"));
    }
    /**
     * Goes through the platform save service with the b_save operation rather than through run.
     * The option carries source "3" and asks for statement verification. The single manual row,
     * credit 3000, must produce a stored bank statement with direction "2". Its id is read back
     * from the option variable "key", which the save is expected to set.
     */
    @Test
    void importedManualStatementSavesItsCreditRowAsAStatement() {
        DynamicObject period = Bills.stored("bd_period", "begindate", new Date(0L));
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period);
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY", "enable", "1");
        DynamicObject account = Bills.of("bd_accountbanks", "bankaccountnumber", "6222", "openorg", org);
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("bd_accountbanks", account);
        DynamicObject manual = Bills.of("cas_bankstatement_manual", "org", org, "accountbank", account, "currency", cny);
        manual.getDynamicObjectCollection("entryentity").addNew().set("bizdate", new Date());
        manual.getDynamicObjectCollection("entryentity").get(0).set("debitamount", BigDecimal.ZERO);
        manual.getDynamicObjectCollection("entryentity").get(0).set("creditamount", new BigDecimal("3000"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("source", "3");
        option.setVariableValue("needBankStatementVerify", "true");

        OperationResult result = kd.bos.servicehelper.operation.SaveServiceHelper.saveOperate("b_save", "cas_bankstatement_manual",
                new DynamicObject[] {manual}, option);

        assertTrue(result.isSuccess(), String.valueOf(result.getValidateResult().getMessage()));
        assertEquals("2", DataStore.byId("cas_bankstatement", Long.valueOf(option.getVariableValue("key"))).getString("direction"));
    }
    /**
     * With payment scheduling turned off for the paying org, PA1 has equal payee and business
     * totals (100 and 100) and must become submitted (B). PA2 has 100 against 90 and must be
     * refused for the mismatch.
     */
    @Test
    void payApplySubmitChecksTheAmounts() {
        DynamicObject payOrg = Bills.stored("bos_org", "number", "O1", "name", "Head");
        // payment scheduling (parameter psd001 of the scheduling app) is off for the paying org
        SystemParamServiceHelper.saveAppParameter("psd", "08", (Long) payOrg.getPkValue(), 0L,
                Collections.<String, Object>singletonMap("psd001", Boolean.FALSE));
        DynamicObject balanced = payApply(payOrg, "PA1", "100", "100");
        DynamicObject unbalanced = payApply(payOrg, "PA2", "100", "90");

        OperationResult result = run("payapply.PayApplySubmitOp", "cas_payapplybill", "submit", balanced, unbalanced);

        assertEquals(Collections.singletonList(balanced.getPkValue()), result.getSuccessPkIds());
        assertEquals("B", DataStore.byId("cas_payapplybill", balanced.getPkValue()).getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("业务明细的金额合计与申请明细的金额合计不一致。"));
    }

    /**
     * Each bill gets one payee row holding payeeAmount and one business row holding
     * businessAmount. The submit check compares the totals of these two rows.
     */
    private static DynamicObject payApply(DynamicObject payOrg, String billNo, String payeeAmount, String businessAmount) {
        DynamicObject bill = Bills.of("cas_payapplybill", "billno", billNo, "billstatus", "A", "payorg", payOrg);
        DynamicObject row = bill.getDynamicObjectCollection("cas_payapplyentry").addNew();
        row.set("e_payeeamount", new BigDecimal(payeeAmount));
        row.set("e_payeename", "Supplier");
        row.set("e_payeeaccbanknum", "6222");
        bill.getDynamicObjectCollection("cas_businessentry").addNew().set("e_buspayeeamount", new BigDecimal(businessAmount));
        return DataStore.put("cas_payapplybill", bill)[0];
    }
    /**
     * Only the saved bill (A) may be deleted, so afterwards it must be absent from the store. The
     * audited bill (C) is refused.
     */
    @Test
    void receivingBillDeleteRemovesOnlySavedBills() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject saved = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "A", "org", org);
        DynamicObject audited = Bills.stored("cas_recbill", "billno", "R2", "billstatus", "C", "org", org);

        OperationResult result = run("ReceivingDeleteOp", "cas_recbill", "delete", saved, audited);

        assertEquals(Collections.singletonList(saved.getPkValue()), result.getSuccessPkIds());
        assertEquals(null, DataStore.byId("cas_recbill", saved.getPkValue()));
        assertTrue(result.getValidateResult().getMessage().contains("只能删除暂存的数据。"));
    }

    /**
     * CV1 counts account C01, which is open (closestatus "0"), and has a surplus of 10. Auditing
     * it must book one cash journal row with a debit of 10. CV2 is on closed account C02 and is
     * refused. The journal count of one shows it booked nothing.
     */
    @Test
    void cashCountAuditBooksTheSurplusToTheCashJournal() {
        DynamicObject org = cashierOrg();
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY");
        DynamicObject cash = Bills.stored("cas_accountcash", "number", "C01", "org", org, "currency", cny, "closestatus", "0");
        DynamicObject closed = Bills.stored("cas_accountcash", "number", "C02", "org", org, "currency", cny, "closestatus", "1");
        DynamicObject count = Bills.stored("cas_cash_verification", "billno", "CV1", "billstatus", "B", "org", org,
                "cashaccount", cash, "currency", cny, "checkdate", new Date(), "inventorysurplus", new BigDecimal("10"));
        DynamicObject onClosed = Bills.stored("cas_cash_verification", "billno", "CV2", "billstatus", "B", "org", org,
                "cashaccount", closed, "currency", cny, "checkdate", new Date(), "inventorysurplus", new BigDecimal("5"));

        OperationResult result = run("cashcount.CashVerficationAuditOp", "cas_cash_verification", "audit", count, onClosed);

        assertEquals(Collections.singletonList(count.getPkValue()), result.getSuccessPkIds());
        assertEquals("C", DataStore.byId("cas_cash_verification", count.getPkValue()).getString("billstatus"));
        assertEquals(1, DataStore.rows("cas_cashjournal").size());
        assertEquals(0, new BigDecimal("10").compareTo(DataStore.rows("cas_cashjournal").get(0).getBigDecimal("debitamount")));
        assertTrue(result.getValidateResult().getMessage().contains("账户已销户。"));
    }
    /**
     * The task's write-back config names a service "unknown". Rerunning it must succeed for no
     * task and report an error whose text contains "out of bounds".
     */
    @Test
    void writeBackLogExecuteRecordsATaskThatFailsAgain() {
        DynamicObject failed = failedPayWriteBack("unknown");

        OperationResult result = run("log.WriteBackLogExecuteOp", "cas_writebacktask_log", "execute", failed);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("out of bounds"), result.getAllErrorInfo().toString());
    }

    /**
     * Same task as above, but the config names a service the rerun completes. The log must then be
     * in the success ids and have its result set to "1".
     */
    @Test
    void writeBackLogExecuteRecordsATaskDoneOnItsRerun() {
        DynamicObject failed = failedPayWriteBack("fi.ap.PayApplyWriteBackService.execute");

        OperationResult result = run("log.WriteBackLogExecuteOp", "cas_writebacktask_log", "execute", failed);

        assertEquals(Collections.singletonList(failed.getPkValue()), result.getSuccessPkIds());
        assertEquals("1", DataStore.byId("cas_writebacktask_log", failed.getPkValue()).getString("result"));
    }

    /**
     * The stored result R1 is matched (status "1") under the rule's one-one entry and has two
     * rows. The record "0" row points to a stored bank detail, and the record "1" row to id 5001
     * with amount 500. The option selects R1 by its key as text, and cancelling must set its match
     * status to "0".
     */
    @Test
    void cancelMatchUnmatchesTheSelectedResults() {
        DynamicObject rule = Bills.of("cas_smartmatch", "number", "SM1", "direction", "rec");
        DynamicObject oneToOne = rule.getDynamicObjectCollection("entryentity").addNew();
        oneToOne.set("e_matchrel", "one-one");
        DataStore.put("cas_smartmatch", rule);
        DynamicObject currency = Bills.stored("bd_currency", "number", "CNY");
        DynamicObject detail = Bills.stored("bei_transdetail_cas", "detailid", "D-1", "currency", currency, "bankcheckflag", "F1");
        DynamicObject matched = Bills.of("cas_autocalresult", "number", "AR1", "matchstatus", "1", "smartmatch", rule,
                "ruleentry", oneToOne.getPkValue(), "currency", currency);
        DynamicObjectCollection pair = matched.getDynamicObjectCollection("entryentity");
        pair.addNew().set("record", "0");
        pair.get(0).set("billid", detail.getPkValue());
        pair.addNew().set("record", "1");
        pair.get(1).set("billid", 5001L);
        pair.get(1).set("amount", new BigDecimal("500"));
        DataStore.put("cas_autocalresult", matched);
        OperateOption option = OperateOption.create();
        option.setVariableValue("selectedRowsData", String.valueOf(matched.getPkValue()));

        OperationResult result = Lifecycle.runOperation("kd.fi.cas.opplugin.smartmatch.CancelMatchOp", "cas_autocalresult", "cancelmatch",
                new DynamicObject[] {matched}, option);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("0", DataStore.byId("cas_autocalresult", matched.getPkValue()).getString("matchstatus"));
    }

    /**
     * cashierOrg books journals from bills (cs105 "0"). Downloading bank journals for that org,
     * added through the multi-select org field, must fail with this exact message.
     */
    @Test
    void bankJournalDownloadIsRefusedForAnOrgThatDoesNotBookFromTransactions() {
        DynamicObject org = cashierOrg();
        DynamicObject download = Bills.of("cas_bankjournaldownload", "begindate", new Date(0L), "enddate", new Date());
        download.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        DataStore.put("cas_bankjournaldownload", download);

        OperationResult result = run("journal.BankJournalDownloadOp", "cas_bankjournaldownload", "download", download);

        assertEquals(false, result.isSuccess());
        assertEquals("所选组织没有下载银行日记账权限。", result.getMessage());
    }

    /** A failed write-back task of a payment to its pay application, whose write-back calls the service. */
    private static DynamicObject failedPayWriteBack(String service) {
        // An enabled config from ap_payapply to cas_paybill whose one entry, for the pay operation
        // with invoke type CO, calls the given service. The returned log has result "0" and the
        // same entity keys and operation, bill pk 1, empty JSON params, and the config invoker as
        // the class to run.
        DynamicObject config = Bills.of("cas_writebackconfig", "sourceentity", "ap_payapply", "targetentity", "cas_paybill", "enable", "1");
        DynamicObject entry = config.getDynamicObjectCollection("entry").addNew();
        entry.set("operation", "pay");
        entry.set("invoketype", "CO");
        entry.set("service", service);
        DataStore.put("cas_writebackconfig", config);
        return Bills.stored("cas_writebacktask_log", "result", "0", "entitykey", "cas_paybill", "sourceentitykey", "ap_payapply",
                "operation", "pay", "billpk", 1L, "param", "{}", "taskexecuteclass", "kd.fi.cas.business.writeback.WriteBackConfigInvoker");
    }

    /**
     * S0 is a stored group-level setting for the receipt bill type. S1 is not group-level and adds
     * the submit operation. S2 repeats S0's bill type and group flag and must be refused as a
     * duplicate. S1's save must append submit to the existing rule set rather than create a second
     * one. That leaves audit first and submit second, with seq 2.
     */
    @Test
    void billTransferSettingAddsItsOperationsToTheBillsRuleSet() {
        DynamicObject recBill = Bills.stored("bos_entityobject", "id", "cas_recbill", "number", "cas_recbill");
        DynamicObject ruleSet = Bills.of("bos_opbizruleset", "objecttype_id", "cas_recbill", "opbizrule", "CasBillTrans");
        ruleSet.getDynamicObjectCollection("entryentity").addNew().set("operationkey", "audit");
        DataStore.put("bos_opbizruleset", ruleSet);
        Bills.stored("cas_billtransset", "number", "S0", "transferbilltype", recBill, "isgroup", true);
        DynamicObject setting = Bills.of("cas_billtransset", "number", "S1", "transferbilltype", recBill, "isgroup", false);
        setting.getDynamicObjectCollection("transsetentry").addNew().set("setkey", "submit");
        DynamicObject twin = Bills.of("cas_billtransset", "number", "S2", "transferbilltype", recBill, "isgroup", true);

        OperationResult result = run("xnyos.BillTransSaveOP", "cas_billtransset", "save", setting, twin);

        assertEquals(Collections.singletonList(setting.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("相同财务中台设置的多租户单据同步设置已存在"));
        DynamicObject updated = DataStore.byId("bos_opbizruleset", ruleSet.getPkValue());
        assertEquals(1, DataStore.rows("bos_opbizruleset").size());
        assertEquals("audit", updated.getDynamicObjectCollection("entryentity").get(0).getString("operationkey"));
        assertEquals("submit", updated.getDynamicObjectCollection("entryentity").get(1).getString("operationkey"));
        assertEquals(2, updated.getDynamicObjectCollection("entryentity").get(1).getInt("seq"));
    }

    /**
     * The three instants are one day apart (86,400,000 ms). P1 has a bank journal sourced from it,
     * so its book date must become the journal's book date, not its own business date. P2 has no
     * journal, so its book date must equal its business date. The operation result is not checked.
     */
    @Test
    void updateBookTakesTheJournalsBookDateElseTheBusinessDate() {
        Date journalDay = new Date(1710460800000L);
        Date businessDay = new Date(1710547200000L);
        DynamicObject booked = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "D", "bizdate", new Date(1710374400000L));
        DynamicObject unbooked = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "D", "bizdate", businessDay);
        Bills.stored("cas_bankjournal", "bookdate", journalDay, "sourcebilltype", "cas_paybill", "sourcebillid", booked.getPkValue());

        run("UpdateBookServiceOp", "cas_paybill", "updatebook", booked, unbooked);

        assertEquals(journalDay, DataStore.byId("cas_paybill", booked.getPkValue()).getDate("bookdate"));
        assertEquals(businessDay, DataStore.byId("cas_paybill", unbooked.getPkValue()).getDate("bookdate"));
    }

    /**
     * One unchecked statement line with credit 500 and one unchecked journal line with credit 45
     * are the unreached items for the account. Saving BA1 must give an adjusted journal amount of
     * 500 and an adjusted statement amount of -45. The difference is 500 - (-45) = 545. BA2 has no
     * bank account and is refused.
     */
    @Test
    void balanceAdjustSaveAdjustsBothBalancesByTheUnreachedItems() {
        DynamicObject org = cashierOrg();
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject account = Bills.stored("bd_accountbanks", "number", "6222", "opendate", new Date(0L));
        Bills.stored("cas_bankstatement", "org", org, "accountbank", account, "currency", cny, "bizdate", new Date(),
                "debitamount", BigDecimal.ZERO, "creditamount", new BigDecimal("500"), "ischeck", "0", "isvalid", "1", "isbank", "1");
        Bills.stored("cas_bankjournal", "org", org, "accountbank", account, "currency", cny, "bizdate", new Date(), "bookdate", new Date(),
                "debitamount", BigDecimal.ZERO, "creditamount", new BigDecimal("45"), "ischeck", "0", "isvalid", "1", "sourcebilltype", "cas_paybill");
        DynamicObject table = Bills.stored("cas_balanceadjust", "billno", "BA1", "billstatus", "A", "org", org, "bankaccount", account,
                "currency", cny, "bizdate", new Date());
        DynamicObject noAccount = Bills.stored("cas_balanceadjust", "billno", "BA2", "billstatus", "A", "org", org, "currency", cny,
                "bizdate", new Date());

        OperationResult result = run("checkAcct.BalanceAdjustSaveOp", "cas_balanceadjust", "save", table, noAccount);

        assertEquals(Collections.singletonList(table.getPkValue()), result.getSuccessPkIds());
        DynamicObject saved = DataStore.byId("cas_balanceadjust", table.getPkValue());
        assertEquals(0, new BigDecimal("500").compareTo(saved.getBigDecimal("adjustjournalamt")));
        assertEquals(0, new BigDecimal("-45").compareTo(saved.getBigDecimal("adjuststatementamt")));
        assertEquals(0, new BigDecimal("545").compareTo(saved.getBigDecimal("diffamount")));
        assertTrue(result.getValidateResult().getMessage().contains("请填写银行账户。"));
    }

    /**
     * The rule's only condition pairs statement credit with journal debit when they are equal. The
     * statement credit of 300 and the journal debit of 300 match, so autocheck must store one
     * checked result holding two entry rows.
     */
    @Test
    void autoCheckStoresTheMatchedPairAsTheFirstCheckResult() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1");
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY");
        DynamicObject account = Bills.stored("bd_accountbanks", "number", "6222", "createorg", org);
        DynamicObject rule = Bills.of("cas_reconciliationrule", "enable", "1", "orgfield", org.getPkValue());
        DynamicObject amounts = rule.getDynamicObjectCollection("entryentity").addNew();
        amounts.set("e_rulesname", "Amount");
        amounts.set("e_datafilterdesc_real_TAG", "[{\"bankstatement\": \"creditamount\", \"bankjournal\": \"debitamount\", \"condition\": \"equals\"}]");
        DataStore.put("cas_reconciliationrule", rule);
        Bills.stored("cas_bankstatement", "org", org, "accountbank", account, "currency", cny, "bizdate", new Date(),
                "debitamount", BigDecimal.ZERO, "creditamount", new BigDecimal("300"), "ischeck", "0", "isvalid", "1", "isbank", "1");
        Bills.stored("cas_bankjournal", "org", org, "accountbank", account, "currency", cny, "bookdate", new Date(),
                "debitamount", new BigDecimal("300"), "creditamount", BigDecimal.ZERO, "ischeck", "0", "isvalid", "1");
        DynamicObject check = Bills.stored("cas_bankvccheck", "org", org, "accountbank", account, "currency", cny, "verifystatus", "1");

        OperationResult result = run("checkAcct.BankAutoMatchCheckOp", "cas_bankvccheck", "autocheck", check);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals(1, DataStore.rows("cas_checkedresult").size());
        assertEquals(2, DataStore.rows("cas_checkedresult").get(0).getDynamicObjectCollection("entry").size());
    }

    /**
     * The rule set is registered for the commitbe operation of the payment bill. The options then
     * carry the user's answers: P1 declined, P2 confirmed, with the work-calendar check marked as
     * already run. Executing commitbe by primary key must pass only P2 and report the work-time
     * refusal for P1.
     */
    @Test
    void bankWorkCalendarRuleRefusesTheBillTheUserDeclined() {
        // the rule set that BankWorkCalRegisterOp writes for the payment bill's operation
        kd.bos.servicehelper.OpBizRuleSetServiceHelper.saveOpBizRuleSet("cas_paybill", "BankWorkCalControl", Collections.singletonList("commitbe"));
        DynamicObject declined = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C");
        DynamicObject confirmed = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "C");
        kd.fi.cas.entity.BillValidateResult no = new kd.fi.cas.entity.BillValidateResult(declined.getPkValue(), "confirm");
        no.setConfirm(false);
        kd.fi.cas.entity.BillValidateResult yes = new kd.fi.cas.entity.BillValidateResult(confirmed.getPkValue(), "confirm");
        yes.setConfirm(true);
        kd.fi.cas.entity.BankWorkCalCtrlResult answers = new kd.fi.cas.entity.BankWorkCalCtrlResult();
        answers.setWorkTimeConfirmEntries(Arrays.asList(no, yes));
        kd.bos.ext.fi.entity.OpBizRuleExecStatus checked = new kd.bos.ext.fi.entity.OpBizRuleExecStatus();
        checked.setBankWorkCalCheck(1);
        // the options BankWorkCalCtrlPlugin re-invokes the operation with once the user answered
        OperateOption option = OperateOption.create();
        option.setVariableValue("data", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(answers));
        option.setVariableValue("opBizRuleExecStatus", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(checked));

        OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("commitbe", "cas_paybill",
                new Object[] {declined.getPkValue(), confirmed.getPkValue()}, option);

        assertEquals(Collections.singletonList(confirmed.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("当前非该付款银行的工作时间段"));
    }

    /**
     * ORG1 exists with a standard currency, an unfinished reconciliation initialisation and
     * account 6222, but ORG12 has no org record. The base class reports the message quoting
     * “ORG12”. Because the match includes the closing quote, that message does not contain “ORG1”,
     * so only the second row (logged as 2) fails and the first stays unfailed.
     */
    @Test
    void recInitUnreachedImportFailsOnlyTheRowsOfTheOrgInError() {
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY");
        DynamicObject org = Bills.stored("bos_org", "number", "ORG1");
        Bills.stored("cas_cashmgtinit", "org", org, "standardcurrency", cny);
        Bills.stored("cas_rec_init", "org", org, "isfinishinit", false, "initperiod", Bills.stored("bd_period", "begindate", new Date(4102444800000L)));
        Bills.stored("am_accountbank", "bankaccountnumber", "6222", "createorg", org);
        String row = "{'org': {'number': '%s'}, 'entryentity': [{'accountbank': {'bankaccountnumber': '6222'}, 'currency': {'number': 'CNY'},"
                + " 'bookdate': '2024-03-10', 'bizdate': '2024-03-10', 'creditamount': '80.00'}]}";
        ImportLogger logger = new ImportLogger();

        new RecInitBankUnreachableImportDataOp().importBatch(Arrays.asList(new ImportBillData(JSON.parseObject(String.format(row, "ORG1")), 1, 0, null),
                new ImportBillData(JSON.parseObject(String.format(row, "ORG12")), 2, 1, null)), logger);

        assertFalse(logger.isFailed(1));
        assertTrue(logger.isFailed(2));
    }

    /** An org that finished its cashier initialisation in a period spanning today, booking journals from bills. */
    static DynamicObject cashierOrg() {
        // The period runs from the epoch to a far later instant, so today falls inside it. The
        // org's cashier initialisation is finished with that period as both start and current
        // period.
        DynamicObject periodType = Bills.stored("bd_periodtype", "number", "month");
        DynamicObject period = Bills.stored("bd_period", "periodtype", periodType, "begindate", new Date(0L),
                "enddate", new Date(4102444800000L));
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period,
                "periodtype", periodType);
        // journals are booked from bills (parameter cs105 "0")
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, Collections.<String, Object>singletonMap("cs105", "0"));
        return org;
    }
}
