/*
 * Tests for the cashier module's bill operations (pay, save, submit, refund, bit-back, claim and
 * exchange). Each test stores orgs, parameters and bills in DataStore, which is emptied before
 * every test. It then runs one operation plugin through Lifecycle.runOperation, or through
 * OperationServiceHelper.executeOperate when the platform should pick the plugin. Most tests send
 * an accepted bill and a refused bill in one batch. They assert the success pk list, the state
 * read back from DataStore, and the text of the validation message. The private helpers build base
 * data, so they have to run before the operation that reads it.
 */
package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/** Payment, receipt, agent-pay, exchange and pay-apply operations through the host's lifecycle: a good bill and one a validator refuses. */
class PayAndReceiveJobsTest {

    @BeforeEach
    void clearStore() {
        // Stored rows would otherwise carry over between tests and break the lookups by position,
        // such as rows(...).get(0) and the row counts asserted below.
        DataStore.clear();
    }

    /**
     * Plugin names are given relative to kd.fi.cas.opplugin, so "recbill.ReceivingTransRefundOp"
     * resolves to a subpackage. The option is null, so no operation variables are set; tests that
     * need variables call Lifecycle.runOperation themselves.
     */
    private static OperationResult run(String plugin, String entity, String operation, DynamicObject... bills) {
        return Lifecycle.runOperation("kd.fi.cas.opplugin." + plugin, entity, operation, bills, null);
    }

    /** An org that finished its cashier initialisation in CNY (its "currency" here, for the tests). */
    private static DynamicObject readyOrg() {
        // The org gets a CNY currency, and a stored init row marks it as having finished
        // initialisation in that currency as its standard currency. Later helpers such as
        // receiptFromDetail and the unclaim test fetch that init row with
        // rows("cas_cashmgtinit").get(0), so readyOrg has to be the first thing to store an init
        // row.
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        org.set("currency", Bills.stored("bd_currency", "number", "CNY", "enable", "1"));
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "standardcurrency", org.get("currency"));
        return org;
    }

    /** A bank account of the org in its currency. */
    private static DynamicObject account(DynamicObject org) {
        // The account is built unsaved, so its currency entry row can be added before it is
        // stored. It has a normal status, no bank interface and a stored bank.
        DynamicObject account = Bills.of("bd_accountbanks", "number", "6222", "bankaccountnumber", "6222",
                "bank", Bills.stored("bd_finorginfo", "number", "B1"), "acctstatus", "normal", "issetbankinterface", false);
        // Each account currency is a row whose fbasedataid points to a currency. A caller that
        // needs a second currency adds another row, as the currency check test does with USD.
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", org.get("currency"));
        // The returned object is the first element of what DataStore.put gives back, so callers
        // work with that result rather than with the object they built.
        return DataStore.put("bd_accountbanks", account)[0];
    }

    /** Sets a cashier parameter of the org. */
    private static void param(DynamicObject org, String key, Object value) {
        // The parameter is saved in the cashier app's parameter view for this org with 0L as the
        // last id. The org's pk must be a Long for the cast to succeed. Each call saves one key in
        // a singleton map.
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, Collections.singletonMap(key, value));
    }

    @Test
    void paymentPayMarksTheBillPaid() {
        // The org must be ready (initialised, with a currency) before the pay validators see its
        // bills.
        DynamicObject org = readyOrg();
        // no push of payables, no payee journal for the own org
        param(org, "cs088", false);
        param(org, "cs1047", false);
        // Status C, the variable named audited, is the state the pay operation accepts.
        DynamicObject audited = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));
        // Same amount and payee type as P1, so the status is the only reason this bill can fail.
        DynamicObject saved = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "A", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));

        OperationResult result = run("PaymentPayOp", "cas_paybill", "pay", audited, saved);

        // Only the audited bill's pk is in the success list, so the validator refuses P2 without
        // failing the whole batch.
        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        // The result is read back from the store rather than from the object that was passed in,
        // so the assertion sees what the operation wrote. D is the status the test expects for a
        // paid bill.
        assertEquals("D", DataStore.byId("cas_paybill", audited.getPkValue()).getString("billstatus"));
        // The refusal of P2 is reported in the validate result's message.
        assertTrue(result.getValidateResult().getMessage().contains("单据必须处于已审核状态才可付款。"));
    }

    @Test
    void paymentPayRefusedForABillLockedElsewhereLeavesTheOtherBillFreeToPay() {
        DynamicObject org = readyOrg();
        param(org, "cs088", false);
        param(org, "cs1047", false);
        // Both bills are audited and identical apart from their number, so only the lock decides
        // the outcome.
        DynamicObject free = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));
        DynamicObject busy = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "C", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));
        // another user is paying P2
        List<String> busyLock = Collections.singletonList("pay" + busy.getPkValue());
        // The lock key is "pay" followed by the pk, taken in the paylockcas_paybill group of
        // cas_paybill. It is held before the operation runs, as another user's pay would hold it.
        MutexServiceHelper.batchRequest(busyLock, "cas_paybill", "paylockcas_paybill");

        // A lock held on one bill of the batch makes the whole run throw KDBizException. Here the
        // busy bill is not only dropped by a validator: the free bill in the same batch is refused
        // too.
        KDBizException refused = assertThrows(KDBizException.class, () -> run("PaymentPayOp", "cas_paybill", "pay", free, busy));
        // The lock is released with the same key list and group it was taken with, so no lock is
        // left behind once the test ends.
        MutexServiceHelper.batchRelease(busyLock, "cas_paybill", "paylockcas_paybill");
        // Run again with the free bill alone. This shows that the earlier refusal left P1 unpaid
        // and unlocked.
        OperationResult paid = run("PaymentPayOp", "cas_paybill", "pay", free);

        // The message names the locked bill by its bill number, P2. The message is also passed as
        // the failure text so a mismatch shows what was thrown.
        assertTrue(refused.getMessage().contains("单据“P2”已被锁定，请稍后再试。"), refused.getMessage());
        assertTrue(paid.isSuccess(), paid.getMessage());
        assertEquals("D", DataStore.byId("cas_paybill", free.getPkValue()).getString("billstatus"));
    }

    @Test
    void paymentPayWritesBackTheSettlementOfAWhitelistedSourceAfterItCommits() {
        DynamicObject org = readyOrg();
        param(org, "cs088", false);
        param(org, "cs1047", false);
        // the settlement write-back is registered as a compensating step, run once the pay commits
        Bills.stored("cas_extend_config", "number", "fi.cas.writeback.whitelist", "enable", "1", "configvalue", "[\"ap_settle\"]");
        DynamicObject audited = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));

        // Only success is asserted here. The write-back is checked afterwards through the log row
        // it leaves.
        assertTrue(run("PaymentPayOp", "cas_paybill", "pay", audited).isSuccess());

        // The first log row is taken. The assertions expect it to carry the whitelisted source key
        // and the paid bill's pk as a string.
        DynamicObject log = DataStore.rows("cas_writebacktask_log").get(0);
        assertEquals("ap_settle", log.getString("sourceentitykey"));
        assertEquals(String.valueOf(audited.getPkValue()), log.getString("billpk"));
        // The expected result value "1" is taken from the log row as stored by the operation.
        assertEquals("1", log.getString("result"));
    }

    @Test
    void paymentCancelPayReturnsTheBillToAudited() {
        DynamicObject org = readyOrg();
        // A paid bill (status D) without the bank commit flag, which cancel-pay should return to
        // C.
        DynamicObject paid = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "D", "org", org);
        // Also paid, but with iscommitbe true. The validator refuses cancel-pay for it.
        DynamicObject byBank = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "D", "org", org, "iscommitbe", true);

        OperationResult result = run("PaymentCancelPayOp", "cas_paybill", "cancelpay", paid, byBank);

        // The success list holds only the first bill, so the bank-committed bill is filtered out
        // by validation and not by an exception.
        assertEquals(Collections.singletonList(paid.getPkValue()), result.getSuccessPkIds());
        assertEquals("C", DataStore.byId("cas_paybill", paid.getPkValue()).getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("提交银企的，不能取消付款。"));
    }

    @Test
    void exchangeBillSaveRefusesADateBeforeTheCurrentPeriod() {
        // The period begins 86,400,000 ms per day × 365 × 50 = 1,576,800,000,000 ms after the
        // epoch. So new Date(0L), the epoch itself, falls before it, and a bizdate of now falls
        // after it.
        DynamicObject period = Bills.stored("bd_period", "begindate", new Date(86400000L * 365 * 50));
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        // This org is built without readyOrg, so its init row carries the current period directly.
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "currentperiod", period);
        param(org, "cs103", false);
        param(org, "cs1191", "C");
        DynamicObject rates = Bills.stored("bd_exratetable", "number", "ERT-01");
        // E1 is dated now, inside the current period, and sells 10.
        DynamicObject current = Bills.stored("cas_exchangebill", "billno", "E1", "org", org, "exratetable", rates, "bizdate", new Date(),
                "sellamount", new BigDecimal("10"));
        // E2 is dated at the epoch, before the period's begin date, and has no sell amount.
        DynamicObject early = Bills.stored("cas_exchangebill", "billno", "E2", "org", org, "exratetable", rates, "bizdate", new Date(0L));

        OperationResult result = run("ExchangeBillSaveOp", "cas_exchangebill", "save", current, early);

        // Only E1 is saved. E2 is refused by the period check.
        assertEquals(Collections.singletonList(current.getPkValue()), result.getSuccessPkIds());
        // After the save the unmatched sell amount equals the sell amount of 10. compareTo is used
        // because BigDecimal.equals also compares scale, so 10 and 10.00 would differ.
        assertEquals(0, BigDecimal.TEN.compareTo(DataStore.byId("cas_exchangebill", current.getPkValue()).getBigDecimal("sellunmatchamount")));
        // The message is prefixed with the bill number E2, so the refused bill can be picked out
        // of a batch.
        assertTrue(result.getValidateResult().getMessage().contains("E2：不允许录入当前期间之前的外币兑换单。"));
    }

    @Test
    void paymentSaveNeedsThePayeeAtTheCounter() {
        DynamicObject org = readyOrg();
        // The bill type is looked up by this number, so it must be stored before the bills that
        // reference it are saved.
        DynamicObject billType = Bills.stored("bos_billtype", "number", "cas_paybill_other_BT_S");
        // selectallpayeetype is turned on, so the bill's payee type "other" is not limited by the
        // org's parameters.
        param(org, "selectallpayeetype", true);
        DynamicObject named = paymentToSave(org, billType, "P1", "Supplier");
        // The payee name is null, so the payee-required check is the only one this bill fails.
        DynamicObject nameless = paymentToSave(org, billType, "P2", null);

        OperationResult result = run("PaymentSaveOp", "cas_paybill", "save", named, nameless);

        // Only P1 is saved. P2 is left out by the payee check.
        assertEquals(Collections.singletonList(named.getPkValue()), result.getSuccessPkIds());
        // The saved payee bank number is expected without the space that paymentToSave wrote
        // ("6222 0001" becomes "62220001").
        assertEquals("62220001", DataStore.byId("cas_paybill", named.getPkValue()).getString("payeebanknum"));
        assertTrue(result.getValidateResult().getMessage().contains("收款人必填。"));
    }

    private static DynamicObject paymentToSave(DynamicObject org, DynamicObject billType, String billNo, String payeeName) {
        // The bill is paid at the counter to a payee of type other, in the org's own currency at
        // rate 1, with a header amount of 100.
        DynamicObject bill = Bills.of("cas_paybill", "billno", billNo, "billstatus", "A", "org", org, "billtype", billType,
                "paymentchannel", "counter", "payeetype", "other", "payeename", payeeName, "payeebanknum", "6222 0001", "payeebankname", "Bank",
                "recaccbankname", "Bank", "description", "goods", "usage", "pay", "basecurrency", org.get("currency"),
                "currency", org.get("currency"), "exchangerate", BigDecimal.ONE, "actpayamt", new BigDecimal("100"), "bizdate", new Date());
        // One entry row whose payable and actual amounts both match the header's 100, so the
        // entries add up.
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_payableamt", new BigDecimal("100"));
        row.set("e_actamt", new BigDecimal("100"));
        // The bill is stored before the operation runs, so the save works on an existing row and
        // its pk can be looked up afterwards.
        return DataStore.put("cas_paybill", bill)[0];
    }

    @Test
    void receivingSaveChecksTheEntriesAddUp() {
        DynamicObject org = readyOrg();
        // The receiving type is stored once and shared by both bills.
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101", "biztype", "100");
        // The header of 100 matches one entry of 100.
        DynamicObject balanced = receiptToSave(org, type, "R1", "100");
        // The header is 100 but the only entry is 90, so the entry total differs from the header
        // by 10.
        DynamicObject unbalanced = receiptToSave(org, type, "R2", "90");

        OperationResult result = run("ReceivingBillSaveOp", "cas_recbill", "save", balanced, unbalanced);

        // Only R1 is saved. R2 fails the sum check.
        assertEquals(Collections.singletonList(balanced.getPkValue()), result.getSuccessPkIds());
        // As with payments, the saved payer account number is expected with its space removed
        // ("6222 0002" becomes "62220002").
        assertEquals("62220002", DataStore.byId("cas_recbill", balanced.getPkValue()).getString("payeracctbanknum"));
        assertTrue(result.getValidateResult().getMessage().contains("分录中实收金额总和与单据头收款金额不一致。"));
    }

    private static DynamicObject receiptToSave(DynamicObject org, DynamicObject type, String billNo, String entryAmount) {
        // Every receipt from this helper has a header amount of 100, an empty source bill number
        // and today's business date, so entryAmount is the only value that differs between
        // callers.
        DynamicObject bill = Bills.of("cas_recbill", "billno", billNo, "billstatus", "A", "org", org, "receivingtype", type,
                "payername", "Buyer", "payeracctbanknum", "6222 0002", "txt_description", "sales", "sourcebillnumber", "",
                "actrecamt", new BigDecimal("100"), "bizdate", new Date());
        // One entry row whose actual and receivable amounts are both entryAmount.
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_actamt", new BigDecimal(entryAmount));
        row.set("e_receivableamt", new BigDecimal(entryAmount));
        // Stored before the operation, so DataStore.byId finds it by its pk afterwards.
        return DataStore.put("cas_recbill", bill)[0];
    }

    @Test
    void receivingSaveFromATransactionDetailLogsTheBillItMade() {
        DynamicObject receipt = receiptFromDetail(readyOrg());

        // The save runs with the option variables that saveFromDetail sets.
        OperationResult result = saveFromDetail(receipt);
        // The message is built in a supplier, so the error text is only read when the assertion
        // fails.
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));

        // The first confirm log row is taken. Its entry rows list the bills made from the detail.
        DynamicObject log = DataStore.rows("cas_flowconfirmlog").get(0);
        // The entry row for cas_recbill is picked out by its bizobject. get() throws if there is
        // no such row, which fails the test.
        DynamicObject billRow = log.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> "cas_recbill".equals(row.getString("bizobject"))).findFirst().get();
        assertEquals("R1", billRow.getString("bizbillno"));
        // 1001 is the fixed id that receiptFromDetail gives the bill.
        assertEquals(1001L, billRow.getLong("bizbillid"));
    }

    @Test
    void receivingSaveFromATransactionDetailWritesTheBillBackToTheDetail() {
        DynamicObject receipt = receiptFromDetail(readyOrg());

        // This test runs the same save as the previous one and checks the detail side of the link
        // instead of the log.
        OperationResult result = saveFromDetail(receipt);
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));

        // sourcebillid holds the detail's pk, as receiptFromDetail set it, so it finds the detail
        // row that was written back.
        DynamicObject detail = DataStore.byId("bei_transdetail", receipt.get("sourcebillid"));
        // The detail is expected to record the bill type and bill number of the receipt that was
        // made.
        assertEquals("cas_recbill", detail.getString("recedbilltype"));
        assertEquals("R1", detail.getString("recedbillnumber"));
    }

    /** A new receipt that the entry workbench made from a stored transaction detail of 100 received. */
    private static DynamicObject receiptFromDetail(DynamicObject org) {
        // An exchange-rate table is added to the init row that readyOrg stored. The call therefore
        // depends on readyOrg having run and being the only init row.
        DataStore.rows("cas_cashmgtinit").get(0).set("exratetable", Bills.stored("bd_exratetable", "number", "ER-01"));
        // The detail's credit amount of 100 equals the receipt's actrecamt of 100.
        DynamicObject detail = Bills.stored("bei_transdetail", "billno", "TD-1", "company", org, "creditamount", new BigDecimal("100"));
        // The receipt gets the fixed id 1001 so later assertions can name it. It is not put in the
        // store: the save operation receives it as a new bill. Its source fields link it to the
        // stored detail by type bei_intelrec, pk and number TD-1.
        DynamicObject bill = Bills.of("cas_recbill", "id", 1001L, "billno", "R1", "billstatus", "A", "org", org,
                "receivingtype", Bills.stored("cas_receivingtype", "number", "101", "biztype", "100"), "payertype", "other", "payername", "Buyer",
                "txt_description", "sales", "currency", org.get("currency"), "basecurrency", org.get("currency"),
                "exchangerate", BigDecimal.ONE, "actrecamt", new BigDecimal("100"), "bizdate", new Date(), "sourcebilltype", "bei_intelrec", "sourcebillid", detail.getPkValue(), "sourcebillnumber", "TD-1");
        // One entry of 100, so the entries match the header.
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_actamt", new BigDecimal("100"));
        row.set("e_receivableamt", new BigDecimal("100"));
        return bill;
    }

    private static OperationResult saveFromDetail(DynamicObject receipt) {
        // The save reads two variables: opnumber, and ruleNameMap given as an empty JSON object.
        OperateOption option = OperateOption.create();
        option.setVariableValue("opnumber", "OP-1");
        option.setVariableValue("ruleNameMap", "{}");
        return Lifecycle.runOperation("kd.fi.cas.opplugin.ReceivingBillSaveOp", "cas_recbill", "save", new DynamicObject[] {receipt}, option);
    }

    @Test
    void agentPayPaysOnlyBalancedBills() {
        // The org comes from OperationJobsTest rather than from readyOrg.
        DynamicObject org = OperationJobsTest.cashierOrg();
        param(org, "cs088", false);
        // The org's currency is replaced with a CNY currency of amount precision 2. The helper
        // copies this currency into both currency fields of each bill, so it must be set before
        // the bills are built.
        org.set("currency", Bills.stored("bd_currency", "number", "CNY", "amtprecision", 2));
        // Header payamount is 100 and the single row is 100, so it balances.
        DynamicObject balanced = agentPayBill(org, "AP1", "100");
        // Header payamount is 100 and the row is 90, a difference of 10.
        DynamicObject unbalanced = agentPayBill(org, "AP2", "90");

        OperationResult result = run("AgentPayPayOP", "cas_agentpaybill", "pay", balanced, unbalanced);

        // Only AP1 is paid. AP2 is refused by the validator.
        assertEquals(Collections.singletonList(balanced.getPkValue()), result.getSuccessPkIds());
        DynamicObject paid = DataStore.byId("cas_agentpaybill", balanced.getPkValue());
        assertEquals("D", paid.getString("billstatus"));
        // The actual paid amount equals the row total of 100.
        assertEquals(0, new BigDecimal("100").compareTo(paid.getBigDecimal("actpayamount")));
        // The single entry row is marked as successfully paid.
        assertTrue(paid.getDynamicObjectCollection("entry").get(0).getBoolean("e_issuccess"));
        // The refused bill stays at C, its status before the pay.
        assertEquals("C", DataStore.byId("cas_agentpaybill", unbalanced.getPkValue()).getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("付款金额与明细分录中金额之和不一致"));
    }

    private static DynamicObject agentPayBill(DynamicObject org, String billNo, String rowAmount) {
        // The bill starts at status C with a header of 100, and its only row carries rowAmount and
        // a payee name.
        DynamicObject bill = Bills.of("cas_agentpaybill", "billno", billNo, "billstatus", "C", "org", org,
                "basecurrency", org.get("currency"), "currency", org.get("currency"), "payamount", new BigDecimal("100"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_amount", new BigDecimal(rowAmount));
        row.set("payeename", "Staff");
        return DataStore.put("cas_agentpaybill", bill)[0];
    }

    @Test
    void paymentSubmitKeepsToTheChannelsOfTheSettlementType() {
        DynamicObject org = readyOrg();
        // Same bill type as the save test, so paymentToSave builds bills the save would accept.
        DynamicObject billType = Bills.stored("bos_billtype", "number", "cas_paybill_other_BT_S");
        param(org, "selectallpayeetype", true);
        DynamicObject atCounter = paymentToSave(org, billType, "P1", "Supplier");
        // The counter settlement type limits payment to the counter channel, which matches the
        // paymentchannel counter set by paymentToSave.
        atCounter.set("settletype", Bills.stored("bd_settlementtype", "number", "JSFS01", "name", "Counter", "paymentchannel", "counter"));
        DynamicObject onlineOnly = paymentToSave(org, billType, "P2", "Supplier");
        DynamicObject payType = Bills.stored("cas_paymenttype", "number", "201", "biztype", "201");
        DynamicObject account = account(org);
        // Both bills get the same payment type, payer account and payer bank, so the settlement
        // type is the only difference between them.
        for (DynamicObject bill : new DynamicObject[] {atCounter, onlineOnly}) {
            bill.set("paymenttype", payType);
            bill.set("payeracctbank", account);
            bill.set("payerbank", account.get("bank"));
        }
        // This settlement type allows only onlinebank. The bill's counter channel does not match
        // it, so the bill is refused.
        onlineOnly.set("settletype", Bills.stored("bd_settlementtype", "number", "JSFS02", "name", "Online", "paymentchannel", "onlinebank"));

        OperationResult result = run("PaymentSubmitOp", "cas_paybill", "submit", atCounter, onlineOnly);

        // Only the counter bill is submitted.
        assertEquals(Collections.singletonList(atCounter.getPkValue()), result.getSuccessPkIds());
        DynamicObject submitted = DataStore.byId("cas_paybill", atCounter.getPkValue());
        assertEquals("B", submitted.getString("billstatus"));
        // A submitted bill is expected to be unsettled, with its whole amount still open.
        assertEquals("unsettle", submitted.getString("settlestatus"));
        assertEquals("B", submitted.getString("billstatus"));
        // The unsettled amount equals the bill's actpayamt of 100 from paymentToSave.
        assertEquals(0, new BigDecimal("100").compareTo(submitted.getBigDecimal("unsettleamount")));
        // The message names the settlement type Online by name inside brackets.
        assertTrue(result.getValidateResult().getMessage().contains("结算方式【Online】的限定支付渠道为"));
    }

    @Test
    void paymentSubmitChecksTheCurrencyAgainstEachBillsOwnPayerAccount() {
        DynamicObject org = readyOrg();
        DynamicObject billType = Bills.stored("bos_billtype", "number", "cas_paybill_other_BT_S");
        param(org, "selectallpayeetype", true);
        // USD is a second enabled currency next to the org's CNY.
        DynamicObject usd = Bills.stored("bd_currency", "number", "USD", "enable", "1");
        // An account with only the org's CNY currency row.
        DynamicObject cnyAccount = account(org);
        DynamicObject twoCurrencies = account(org);
        // A USD currency row is added to the second account, so that account supports both
        // currencies.
        twoCurrencies.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        // The account is put again so that the store holds it with the added USD row.
        DataStore.put("bd_accountbanks", twoCurrencies);
        DynamicObject inUsd = paymentToSave(org, billType, "P1", "Supplier");
        DynamicObject inCny = paymentToSave(org, billType, "P2", "Supplier");
        DynamicObject payType = Bills.stored("cas_paymenttype", "number", "201", "biztype", "201");
        DynamicObject counter = Bills.stored("bd_settlementtype", "number", "JSFS01", "name", "Counter", "paymentchannel", "counter");
        for (DynamicObject bill : new DynamicObject[] {inUsd, inCny}) {
            bill.set("paymenttype", payType);
            bill.set("settletype", counter);
            // inUsd gets the CNY-only account and inCny gets the two-currency account. Each bill
            // is therefore checked against its own payer account, not a shared one.
            bill.set("payeracctbank", bill == inUsd ? cnyAccount : twoCurrencies);
            // Both bills use the same payer bank. It is taken from the first account, whose bank
            // equals the second's because both come from account(org).
            bill.set("payerbank", cnyAccount.get("bank"));
        }
        // inUsd is switched to USD after the loop, so its CNY-only account does not support its
        // currency.
        inUsd.set("currency", usd);

        OperationResult result = run("PaymentSubmitOp", "cas_paybill", "submit", inUsd, inCny);

        // Only the CNY bill passes. Its two-currency account covers CNY.
        assertEquals(Collections.singletonList(inCny.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("请重新选择付款账户，当前币别不支持。"));
    }

    @Test
    void exchangeBooksBothCashAccountsOfAnAuditedBill() {
        DynamicObject org = OperationJobsTest.cashierOrg();
        DynamicObject cny = Bills.stored("bd_currency", "number", "CNY");
        DynamicObject usd = Bills.stored("bd_currency", "number", "USD");
        // Cash accounts of the org in CNY and USD, both with closestatus "0".
        DynamicObject cashCny = Bills.stored("cas_accountcash", "number", "C01", "org", org, "currency", cny, "closestatus", "0");
        DynamicObject cashUsd = Bills.stored("cas_accountcash", "number", "C02", "org", org, "currency", usd, "closestatus", "0");
        // E1 is audited (C) and sells from the USD account and buys into the CNY account.
        DynamicObject audited = exchangeBill(org, "E1", "C", cashUsd, cashCny);
        // E2 is a saved bill (A) with the same accounts, used below to show the refusal.
        DynamicObject saved = exchangeBill(org, "E2", "A", cashUsd, cashCny);

        // Only the audited bill is sent in this run, so its success is checked alone.
        OperationResult result = run("ExchangeBillExchangeOp", "cas_exchangebill", "exchange", audited);

        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        // F is the status the test expects after the exchange.
        assertEquals("F", DataStore.byId("cas_exchangebill", audited.getPkValue()).getString("billstatus"));
        // Two journal rows are expected, one for each cash account of the exchange.
        assertEquals(2, DataStore.rows("cas_cashjournal").size());
        // The saved bill is sent in a separate run, after the first run has finished.
        OperationResult refused = run("ExchangeBillExchangeOp", "cas_exchangebill", "exchange", saved);
        assertTrue(refused.getSuccessPkIds().isEmpty());
        // The refusal is compared in full against getMessage of the result, not against the
        // validate result used in the other tests.
        assertEquals("单据状态必须为已审核，方可兑换。", refused.getMessage());
    }

    @Test
    void exchangeSubmitNeedsTheLocalAmountsToBalance() {
        DynamicObject org = readyOrg();
        DynamicObject usd = Bills.stored("bd_currency", "number", "USD");
        // Cash accounts are made in the org's own currency and in USD, without a close status.
        DynamicObject cashCny = Bills.stored("cas_accountcash", "number", "C01", "org", org, "currency", org.get("currency"));
        DynamicObject cashUsd = Bills.stored("cas_accountcash", "number", "C02", "org", org, "currency", usd);
        DynamicObject balanced = exchangeBill(org, "E1", "A", cashUsd, cashCny);
        DynamicObject unbalanced = exchangeBill(org, "E2", "A", cashUsd, cashCny);
        // The selling local amount becomes 75 while the buying side stays at 70. With a gain of 0
        // and a commission of 0, the local amounts differ by 5.
        unbalanced.set("sellinglocalamount", new BigDecimal("75"));

        OperationResult result = run("ExchangeBillSubmitOp", "cas_exchangebill", "submit", balanced, unbalanced);

        // Only E1 is submitted.
        assertEquals(Collections.singletonList(balanced.getPkValue()), result.getSuccessPkIds());
        DynamicObject submitted = DataStore.byId("cas_exchangebill", balanced.getPkValue());
        assertEquals("B", submitted.getString("billstatus"));
        // The unmatched buy amount is expected to equal the 70 received in local currency.
        assertEquals(0, new BigDecimal("70").compareTo(submitted.getBigDecimal("buyunmatchamount")));
        // The message starts with the bill number E2.
        assertTrue(result.getValidateResult().getMessage().contains("E2：请检查输入的金额。"));
    }

    private static DynamicObject exchangeBill(DynamicObject org, String billNo, String status, DynamicObject selling, DynamicObject buying) {
        // The helper sells 10 at rate 7, which gives a local amount of 70. It buys 70 at rate 1,
        // which also gives 70. With a gain of 0 and a commission of 0 both local sides match, so
        // any change to one side unbalances the bill.
        return Bills.stored("cas_exchangebill", "billno", billNo, "billstatus", status, "org", org, "bizdate", new Date(),
                "exchangedate", new Date(), "accounttype", "cas_accountcash", "sellingaccount", selling, "buyingaccount", buying,
                "sellingcurrency", selling.get("currency"), "buyingcurrency", buying.get("currency"),
                "sellamount", new BigDecimal("10"), "sellingexchangerate", new BigDecimal("7"), "sellinglocalamount", new BigDecimal("70"),
                "actualrecamount", new BigDecimal("70"), "buyingexchangerate", BigDecimal.ONE, "buyinglocalamount", new BigDecimal("70"),
                "exchangegainorloss", BigDecimal.ZERO, "commissionlocalamount", BigDecimal.ZERO);
    }

    @Test
    void receivingSubmitTakesAnOtherPayerByName() {
        DynamicObject org = readyOrg();
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101", "biztype", "100");
        // Both receipts come from the save helper with balanced entries of 100, so the submit
        // checks are the only thing under test.
        DynamicObject byName = receiptToSave(org, type, "R1", "100");
        DynamicObject noPayerType = receiptToSave(org, type, "R2", "100");
        DynamicObject account = account(org);
        DynamicObject transfer = Bills.stored("bd_settlementtype", "number", "JSFS04", "name", "Transfer");
        // Both bills get the same account, bank, currency, rate and transfer settlement type, so
        // the payer type is the only difference between them.
        for (DynamicObject bill : new DynamicObject[] {byName, noPayerType}) {
            bill.set("accountbank", account);
            bill.set("payeebank", account.get("bank"));
            bill.set("currency", org.get("currency"));
            bill.set("basecurrency", org.get("currency"));
            bill.set("exchangerate", BigDecimal.ONE);
            bill.set("settletype", transfer);
        }
        // Only R1 gets a payer type. Its type "other" takes the payer by the name that
        // receiptToSave set.
        byName.set("payertype", "other");

        OperationResult result = run("ReceivingBillSubmitOp", "cas_recbill", "submit", byName, noPayerType);

        // Only R1 is submitted. R2 lacks a payer type.
        assertEquals(Collections.singletonList(byName.getPkValue()), result.getSuccessPkIds());
        DynamicObject submitted = DataStore.byId("cas_recbill", byName.getPkValue());
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals("unsettle", submitted.getString("settlestatus"));
        // After submit the whole 100 is still unsettled.
        assertEquals(0, new BigDecimal("100").compareTo(submitted.getBigDecimal("unsettleamount")));
        assertTrue(result.getValidateResult().getMessage().contains("付款人类型为必填项。"));
    }

    @Test
    void receiptChangeSubmitMarksTheReceiptOfEachChangeBill() {
        DynamicObject org = readyOrg();
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101", "biztype", "100");
        DynamicObject account = account(org);
        DynamicObject transfer = Bills.stored("bd_settlementtype", "number", "JSFS04", "name", "Transfer");
        // Three change bills are built: the first two are linked to a receipt and the third is
        // not.
        DynamicObject[] changes = new DynamicObject[3];
        for (int i = 0; i < changes.length; i++) {
            DynamicObject receipt = receiptToSave(org, type, "R" + i, "100");
            // Each source receipt is moved to status C and stored again before its change bill is
            // built.
            receipt.set("billstatus", "C");
            DataStore.put("cas_recbill", receipt);
            // For i == 2 the change bill's sourcebillid is 0L. It points to no stored receipt, so
            // the submit refuses it.
            DynamicObject change = Bills.of("cas_recbill_change", "billno", "CH" + i, "billstatus", "A", "org", org,
                    "receivingtype", type, "payertype", "other", "payername", "Buyer", "txt_description", "sales",
                    "actrecamt", new BigDecimal("100"), "bizdate", new Date(), "accountbank", account, "payeebank", account.get("bank"),
                    "currency", org.get("currency"), "basecurrency", org.get("currency"), "exchangerate", BigDecimal.ONE,
                    "settletype", transfer, "sourcebilltype", "cas_recbill", "sourcebillid", i == 2 ? 0L : receipt.getPkValue());
            // One entry of 100, equal to the header amount.
            change.getDynamicObjectCollection("entry").addNew().set("e_actamt", new BigDecimal("100"));
            changes[i] = DataStore.put("cas_recbill_change", change)[0];
        }

        OperationResult result = run("recchg.RecbillchangeSubmitOp", "cas_recbill_change", "submit", changes);

        // The first two change bills are submitted, in batch order.
        assertEquals(Arrays.asList(changes[0].getPkValue(), changes[1].getPkValue()), result.getSuccessPkIds());
        for (int i = 0; i < 2; i++) {
            DynamicObject change = DataStore.byId("cas_recbill_change", changes[i].getPkValue());
            // Each submitted change bill is expected to be at B, with source system cas and change
            // type hand.
            assertEquals(Arrays.asList("B", "cas", "hand"),
                    Arrays.asList(change.getString("billstatus"), change.getString("sourcesys"), change.getString("changetype")));
            // The source receipt of each submitted change bill is found through the change bill's
            // sourcebillid and is expected to have moved to E.
            assertEquals("E", DataStore.byId("cas_recbill", change.getLong("sourcebillid")).getString("billstatus"));
        }
        assertTrue(result.getValidateResult().getMessage().contains("变更单未关联原收款单，不能提交。"));
    }

    @Test
    void receiptRefundRefundsThePaymentOfAReceivedReceipt() {
        // The receipt is received (status D) with two receivable rows, 200 + 150 = 350.
        DynamicObject received = Bills.of("cas_recbill", "billno", "R1", "billstatus", "D", "txt_description", "goods returned");
        for (String amount : new String[] {"200", "150"}) {
            received.getDynamicObjectCollection("entry").addNew().set("e_receivableamt", new BigDecimal(amount));
        }
        DataStore.put("cas_recbill", received);
        // Status B, used as the receipt that has not been received.
        DynamicObject submitted = Bills.stored("cas_recbill", "billno", "R2", "billstatus", "B");
        // The payment is paid (status D) with two payable rows, 300 + 100 = 400.
        DynamicObject payment = Bills.of("cas_paybill", "billno", "P1", "billstatus", "D");
        for (String amount : new String[] {"300", "100"}) {
            payment.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal(amount));
        }
        DataStore.put("cas_paybill", payment);

        // The refused refund runs first, so the payment is still untouched when the accepted
        // refund runs.
        OperationResult refused = refund(submitted, payment);
        OperationResult refunded = refund(received, payment);

        assertTrue(refused.getValidateResult().getMessage().contains("只有已收款的收款单才能退款退票。"));
        assertTrue(refunded.isSuccess(), refunded.getMessage());
        DynamicObject paid = DataStore.byId("cas_paybill", payment.getPkValue());
        assertEquals("F", paid.getString("billstatus"));
        // The refund amounts on the payment rows are 250 and 100. Together they make 350, the
        // received receipt's total, even though the rows can hold up to 300 and 100.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(
                new BigDecimal("250").compareTo(paid.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_refundamt")),
                new BigDecimal("100").compareTo(paid.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_refundamt"))));
        // The receipt is marked fully refunded: its whole 350 went back.
        assertTrue(DataStore.byId("cas_recbill", received.getPkValue()).getBoolean("isfullrefund"));
    }

    @Test
    void receiptTransRefundRefundsTheLocalPaymentOfTheMainTenantsRefundBill() {
        // An enabled tenant row of type "0" is stored for the operation to find.
        Bills.stored("ctsy_tenant", "tenantid", "t-main", "tenanttype", "0", "enable", true);
        // The main tenant's payment carries refundbillid 3301.
        DynamicObject mainPayment = Bills.stored("cas_paybill", "billno", "FK-5501", "billstatus", "D", "refundbillid", 3301L);
        DynamicObject payment = Bills.of("cas_paybill", "billno", "FK-3401", "billstatus", "D");
        DynamicObject receipt = Bills.of("cas_recbill", "billno", "REC-001", "billstatus", "D");
        // The payment and the receipt get matching rows of 200 and 150. The payment rows point to
        // the main payment's pk through e_transbillid, and the receipt rows carry "3301", the main
        // payment's refundbillid.
        for (String amount : new String[] {"200", "150"}) {
            DynamicObject row = payment.getDynamicObjectCollection("entry").addNew();
            row.set("e_payableamt", new BigDecimal(amount));
            row.set("e_transbillid", String.valueOf(mainPayment.getPkValue()));
            row = receipt.getDynamicObjectCollection("entry").addNew();
            row.set("e_receivableamt", new BigDecimal(amount));
            row.set("e_transbillid", "3301");
        }
        DataStore.put("cas_paybill", payment);
        DataStore.put("cas_recbill", receipt);

        OperationResult result = run("recbill.ReceivingTransRefundOp", "cas_recbill", "transrefund", receipt);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject refunded = DataStore.byId("cas_paybill", payment.getPkValue());
        // The local payment is expected to be at F with its refundbillid set to the receipt's id.
        assertEquals(Arrays.asList("F", receipt.getLong("id")),
                Arrays.asList(refunded.getString("billstatus"), refunded.getLong("refundbillid")));
        // The receipt's rows cover the whole 350, so it is expected to be fully refunded.
        assertTrue(DataStore.byId("cas_recbill", receipt.getPkValue()).getBoolean("isfullrefund"));
    }

    /** The refund dialog (no status of its own) on a receipt, with the payment in its first row selected. */
    private static OperationResult refund(DynamicObject receipt, DynamicObject payment) {
        // The option tells the refund which receipt to act on (rebillid, as the pk in string form)
        // and which dialog rows are selected, given as the JSON array [0] of row indexes.
        OperateOption option = OperateOption.create();
        option.setVariableValue("rebillid", String.valueOf(receipt.getPkValue()));
        option.setVariableValue("selected", "[0]");
        // The dialog is a cas_recbill_refund object with an empty bill number and no status field
        // set.
        DynamicObject dialog = Bills.of("cas_recbill_refund", "billno", "");
        // The selected dialog row (seq 1) names the payment by its bill type and pk.
        DynamicObject row = dialog.getDynamicObjectCollection("entryentity").addNew();
        row.set("seq", 1);
        row.set("billtype", "cas_paybill");
        row.set("id", payment.getPkValue());
        // The operation receives the stored dialog as its bill. The receipt is named only through
        // the option.
        return Lifecycle.runOperation("kd.fi.cas.opplugin.ReceivingBillRefundOp", "cas_recbill_refund", "refund",
                new DynamicObject[] {DataStore.put("cas_recbill_refund", dialog)[0]}, option);
    }

    @Test
    void backstageRefundOfABillWithNoRowsToRefundFailsAndKeepsItsFailureLog() {
        DynamicObject receipt = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "D");
        OperateOption option = OperateOption.create();
        // billType, billId and operateKey tell the backstage operation which bill to refund from
        // and which of its actions to take.
        option.setVariableValue("billType", "cas_paybill");
        // No cas_paybill row is stored in this test, so this id matches no stored payment.
        option.setVariableValue("billId", "404");
        option.setVariableValue("operateKey", "refund");

        OperationResult result = Lifecycle.runOperation("kd.fi.cas.opplugin.recbill.RecBackstageRefundRenoteOp", "cas_recbill",
                "refund_backstage", new DynamicObject[] {receipt}, option);

        // The operation's message is expected to be the plain text "entry is empty".
        assertEquals("entry is empty", result.getMessage());
        // the log is written in a new transaction, which the operation's rollback leaves
        assertEquals(1, DataStore.rows("cas_refund_oplog").size());
        // The log row records the same text as the operation's message.
        assertEquals("entry is empty", DataStore.rows("cas_refund_oplog").get(0).getString("errorlog"));
    }

    @Test
    void backstageRefundOfAReceiptLoadedBeforeItWasReceivedLeavesItReceived() {
        DynamicObject payment = Bills.of("cas_paybill", "billno", "P1");
        // The payment has one row with 300 left to refund.
        payment.getDynamicObjectCollection("entry").addNew().set("e_remainrefundamt", new BigDecimal("300"));
        DataStore.put("cas_paybill", payment);
        // The receipt is stored at status A, and loaded keeps that status.
        DynamicObject loaded = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "A");
        // The stored row is fetched again and changed to received (D), while the test goes on to
        // pass loaded, which still shows A.
        DynamicObject received = DataStore.byId("cas_recbill", loaded.getPkValue());
        received.set("billstatus", "D");
        DataStore.put("cas_recbill", received);
        OperateOption option = OperateOption.create();
        option.setVariableValue("billType", "cas_paybill");
        option.setVariableValue("billId", String.valueOf(payment.getPkValue()));
        // operateKey is renote here, and billId points to the stored payment.
        option.setVariableValue("operateKey", "renote");

        // executeOperate is called with the operation key and entity, so the platform picks the
        // plugin for refund_backstage.
        OperationResult result = OperationServiceHelper.executeOperate("refund_backstage", "cas_recbill", new Object[] {loaded}, option);

        assertTrue(result.isSuccess(), result.toString());
        // The stored receipt keeps D, so the stale A held by loaded is not written back.
        assertEquals("D", DataStore.byId("cas_recbill", loaded.getPkValue()).getString("billstatus"));
        // One renote row is expected to be recorded.
        assertEquals(1, DataStore.rows("cas_refund_renote").size());
    }

    @Test
    void paymentDeleteKeepsAnAuditedBill() {
        // An audited bill (C) with matchflag "0".
        DynamicObject audited = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C", "matchflag", "0");

        // Delete is called with the pk instead of a bill object, through the platform rather than
        // a named plugin.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "cas_paybill", new Object[] {audited.getPkValue()}, OperateOption.create());

        assertTrue(result.getValidateResult().getMessage().contains("只有暂存状态的单据允许删除。"), result.toString());
        // The row is still in the store after the refused delete.
        assertEquals(1, DataStore.rows("cas_paybill").size());
    }

    @Test
    void agentPayMarkedAsNeedingNoMatchKeepsTheMarkOnItsRows() {
        // The header and its single row both have match flag "0".
        DynamicObject unmatched = Bills.of("cas_agentpaybill", "billno", "A1", "matchflag", "0");
        unmatched.getDynamicObjectCollection("entry").addNew().set("entrymatchflag", "0");
        DataStore.put("cas_agentpaybill", unmatched);
        // The second bill has matchflag "1" and is refused.
        DynamicObject matched = Bills.stored("cas_agentpaybill", "billno", "A2", "matchflag", "1");

        OperationResult result = run("BizBillMarkNoNeedMatchOp", "cas_agentpaybill", "marknoneedmatch", unmatched, matched);

        assertEquals(Collections.singletonList(unmatched.getPkValue()), result.getSuccessPkIds());
        DynamicObject marked = DataStore.byId("cas_agentpaybill", unmatched.getPkValue());
        // The header and the row are both expected to change to "8", and the header is marked as
        // marked by hand.
        assertEquals("8", marked.getString("matchflag"));
        assertTrue(marked.getBoolean("handmarknomatch"));
        assertEquals("8", marked.getDynamicObjectCollection("entry").get(0).getString("entrymatchflag"));
        assertTrue(result.getValidateResult().getMessage().contains("所选单据匹配标识为未匹配的才允许该操作。"));
    }

    @Test
    void payApplyInvalidVoidsOnlyUnpaidApplications() {
        // The application's only pay info row has status C. The test treats it as unpaid.
        DynamicObject unpaid = Bills.of("cas_payapplybill", "billno", "PA1", "billstatus", "C");
        unpaid.getDynamicObjectCollection("cas_payinfo").addNew().set("entry_paystatus", "C");
        DataStore.put("cas_payapplybill", unpaid);
        DynamicObject paid = Bills.of("cas_payapplybill", "billno", "PA2", "billstatus", "C");
        // This pay info row has status A. The test treats it as paid, and the invalid operation
        // refuses it.
        paid.getDynamicObjectCollection("cas_payinfo").addNew().set("entry_paystatus", "A");
        DataStore.put("cas_payapplybill", paid);

        OperationResult result = run("payapply.PayApplyDoInvalidOp", "cas_payapplybill", "invalid", unpaid, paid);

        // Only PA1 is voided, and its invalidflag is set.
        assertEquals(Collections.singletonList(unpaid.getPkValue()), result.getSuccessPkIds());
        assertTrue(DataStore.byId("cas_payapplybill", unpaid.getPkValue()).getBoolean("invalidflag"));
        assertTrue(result.getValidateResult().getMessage().contains("只有暂存状态或者审核通过且未下推付款的申请单允许作废。"));
    }

    @Test
    void agentPayBitBackOfSomeRowsKeepsTheBillPaid() {
        // row ids are the platform's 64-bit ids
        DynamicObject twoRows = paidAgentPayBill("A1", 5000000001L, 5000000002L);
        DynamicObject oneRow = paidAgentPayBill("A2", 5000000003L);
        DynamicObject returned = twoRows.getDynamicObjectCollection("entry").get(0);
        OperateOption option = OperateOption.create();
        // The entry ids to return are passed as a JSON array. It holds the first of A1's two rows
        // and A2's only row, so the two bills are each part of one run.
        option.setVariableValue("bitbackentryids", JSON.toJSONString(Arrays.asList(returned.getPkValue(),
                oneRow.getDynamicObjectCollection("entry").get(0).getPkValue())));

        // The result is not kept. The test checks only the stored bills.
        Lifecycle.runOperation("kd.fi.cas.opplugin.AgentPayBillBitBackOp", "cas_agentpaybill", "bitback",
                new DynamicObject[] {twoRows, oneRow}, option);

        DynamicObject partly = DataStore.byId("cas_agentpaybill", twoRows.getPkValue());
        // A1 still has one row that was paid, so the bill stays at D.
        assertEquals("D", partly.getString("billstatus"));
        // Only the returned row loses its success flag. The other row keeps it.
        assertEquals(Arrays.asList(false, true), Arrays.asList(partly.getDynamicObjectCollection("entry").get(0).getBoolean("e_issuccess"),
                partly.getDynamicObjectCollection("entry").get(1).getBoolean("e_issuccess")));
        // A2's only row was returned, so the whole bill goes back to C.
        assertEquals("C", DataStore.byId("cas_agentpaybill", oneRow.getPkValue()).getString("billstatus"));
    }

    @Test
    void agentPayBitBackOfAMatchedBillWithoutABankStatusReturnsIt() {
        DynamicObject matched = paidAgentPayBill("A1", 5000000001L);
        // actcount is set to 1 on the paid bill, and the bill is stored again so the operation
        // sees it.
        matched.set("actcount", 1);
        DataStore.put("cas_agentpaybill", matched);

        // No option is given, so there is no list of entry ids. The bill is returned as a whole.
        OperationResult result = run("AgentPayBillBitBackOp", "cas_agentpaybill", "bitback", matched);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject returned = DataStore.byId("cas_agentpaybill", matched.getPkValue());
        // The returned bill is expected to be at C and marked isrepulsed.
        assertEquals(Arrays.asList("C", true), Arrays.asList(returned.getString("billstatus"), returned.getBoolean("isrepulsed")));
    }

    @Test
    void paymentBitBackReturnsThePaidBillWithTheReason() {
        // A paid bill with a pay date and the bank commit flag set.
        DynamicObject paid = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "D", "paydate", new Date(), "iscommitbe", "1");
        OperateOption option = OperateOption.create();
        // isbitback is passed as the string "true", and the opinion text is passed with it.
        option.setVariableValue("isbitback", "true");
        option.setVariableValue("bitbackopinion", "wrong account");

        Lifecycle.runOperation("kd.fi.cas.opplugin.PaymentBillBitBackOp", "cas_paybill", "bitback", new DynamicObject[] {paid}, option);

        DynamicObject returned = DataStore.byId("cas_paybill", paid.getPkValue());
        // The bill goes back to C, its pay date is cleared, and the opinion becomes the repulsed
        // reason.
        assertEquals(Arrays.asList("C", null, "wrong account"),
                Arrays.asList(returned.getString("billstatus"), returned.getDate("paydate"), returned.getString("repulsedreason")));
    }

    private static DynamicObject paidAgentPayBill(String billNo, long... rowIds) {
        // Each bill from this helper is paid (status D) and committed to the bank.
        DynamicObject bill = Bills.of("cas_agentpaybill", "billno", billNo, "billstatus", "D", "iscommitbe", true);
        for (long rowId : rowIds) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            // Each row gets the id the caller gives, so the option can name rows by id. It is
            // marked as paid now.
            row.set("id", rowId);
            row.set("e_issuccess", true);
            row.set("e_paytime", new Date());
        }
        return DataStore.put("cas_agentpaybill", bill)[0];
    }

    @Test
    void claimUnauditReopensTheNoticeForClaiming() {
        // Notice N1 has claimstatus "2" and an amount of 100.
        DynamicObject notice = Bills.of("cas_claimcenterbill", "billno", "N1", "claimstatus", "2", "reamount", new BigDecimal("100"));
        // Its single row records the claim CL1 for the full 100.
        DynamicObject claimed = notice.getDynamicObjectCollection("entryentity").addNew();
        claimed.set("e_claimbill", "CL1");
        claimed.set("e_receivableamt", new BigDecimal("100"));
        DataStore.put("cas_claimcenterbill", notice);
        // CL1's claimno N1 matches the notice's bill number, which is how the claim finds its
        // notice.
        DynamicObject claim = Bills.stored("cas_claimbill", "billno", "CL1", "billstatus", "C", "claimno", "N1", "claimtype", "0");
        // CL2 names notice N2, which is not stored, so its unaudit is refused.
        DynamicObject noNotice = Bills.stored("cas_claimbill", "billno", "CL2", "billstatus", "C", "claimno", "N2", "claimtype", "0");

        OperationResult result = run("recclaim.ClaimBillClaimUnAuditOp", "cas_claimbill", "unaudit", claim, noNotice);

        assertEquals(Collections.singletonList(claim.getPkValue()), result.getSuccessPkIds());
        DynamicObject reopened = DataStore.byId("cas_claimcenterbill", notice.getPkValue());
        // The notice is expected to reopen to "0" with its whole 100 unclaimed and the claim's row
        // removed.
        assertEquals("0", reopened.getString("claimstatus"));
        assertEquals(0, new BigDecimal("100").compareTo(reopened.getBigDecimal("unclaimamount")));
        assertTrue(reopened.getDynamicObjectCollection("entryentity").isEmpty());
        // The claim itself goes back to A.
        assertEquals("A", DataStore.byId("cas_claimbill", claim.getPkValue()).getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("未找到对应通知单。"));
    }

    @Test
    void receiptChangeAuditChangesTheReceiptInPlace() {
        DynamicObject org = readyOrg();
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101", "biztype", "100");
        // The source receipt has one entry of 100 and is moved to C before the change bill is
        // built.
        DynamicObject receipt = receiptToSave(org, type, "R1", "100");
        receipt.set("billstatus", "C");
        DataStore.put("cas_recbill", receipt);
        // The change bill points to the receipt by type and pk, carries a different payer account
        // number "6222 9999", and records the receipt's status C in bbillstatus.
        DynamicObject change = Bills.of("cas_recbill_change", "billno", "RC1", "billstatus", "B", "org", org, "receivingtype", type,
                "sourcebilltype", "cas_recbill", "sourcebillid", receipt.getPkValue(), "bbillstatus", "C",
                "payername", "Buyer", "payeracctbanknum", "6222 9999", "actrecamt", new BigDecimal("100"), "bizdate", new Date());
        DynamicObject row = change.getDynamicObjectCollection("entry").addNew();
        // The change row is tied to the receipt's first entry by that entry's pk.
        row.set("e_sourcerecbillentryid", receipt.getDynamicObjectCollection("entry").get(0).getPkValue());
        row.set("e_receivableamt", new BigDecimal("100"));
        row.set("e_actamt", new BigDecimal("100"));
        DataStore.put("cas_recbill_change", change);

        OperationResult result = run("recchg.RecbillchangeAuditOp", "cas_recbill_change", "audit", change);

        assertTrue(result.isSuccess(), result.toString());
        // Still one receipt row: the audit changed the existing receipt and did not add a new one.
        assertEquals(1, DataStore.rows("cas_recbill").size());
        // Unlike the save path, the audited change is expected to keep the space in the account
        // number.
        assertEquals("6222 9999", DataStore.byId("cas_recbill", receipt.getPkValue()).getString("payeracctbanknum"));
    }

    @Test
    void claimToAccountConfirmsTheClaimedNotice() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1");
        // A receiving bill type with ispartreceivable false, used on both the header and the row.
        DynamicObject type = Bills.stored("cas_receivingbilltype", "number", "R01", "ispartreceivable", false);
        // The notice has claimstatus "2". Its claimed amount of 100 equals its amount of 100, with
        // no payment and no fee. Its payer is customer 3001.
        DynamicObject notice = Bills.of("cas_claimcenterbill", "billno", "N1", "claimstatus", "2", "businesstype", "rec", "org", org,
                "currency", Bills.stored("bd_currency", "number", "CNY", "amtprecision", 2), "recpaytype", type,
                "reamount", new BigDecimal("100"), "claimedamount", new BigDecimal("100"), "payamount", BigDecimal.ZERO, "fee", BigDecimal.ZERO,
                "bizdate", new Date(), "paymenttype", "bd_customer", "recpayer", 3001L);
        // The single row records claim CL1 for the whole 100, with the org as settlement and
        // receiving org.
        DynamicObject claimed = notice.getDynamicObjectCollection("entryentity").addNew();
        claimed.set("e_claimbill", "CL1");
        claimed.set("e_receivingtype", type);
        claimed.set("e_receivableamt", new BigDecimal("100"));
        claimed.set("e_actamt", new BigDecimal("100"));
        claimed.set("e_settleorg", org);
        claimed.set("e_recorg", org);
        DataStore.put("cas_claimcenterbill", notice);
        // The claim links back to the notice by sourcetype and by the notice's pk as a string.
        DynamicObject claim = Bills.of("cas_claimbill", "billno", "CL1", "claimno", "N1", "sourcetype", "cas_claimcenterbill", "sourceid", String.valueOf(notice.getPkValue()),
                "billstatus", "C", "handlestatus", "0", "claimstatus", "2", "claimtype", "0", "businesstype", "rec");
        claim.getDynamicObjectCollection("entryentity").addNew().set("e_receivableamt", new BigDecimal("100"));
        DataStore.put("cas_claimbill", claim);

        OperationResult result = run("recclaim.RecClaimToAccountOp", "cas_claimcenterbill", "toaccount", notice);

        assertTrue(result.isSuccess(), result.toString());
        // After to-account the notice is expected at "3".
        assertEquals("3", DataStore.byId("cas_claimcenterbill", notice.getPkValue()).getString("claimstatus"));
    }

    @Test
    void claimCancelAddFeeLeavesTheClaimBillsOfConfirmedRows() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1");
        // The notice is at "3" and carries the fee (isaddfee) and a partly confirmed flag
        // (partconfirmflag).
        DynamicObject notice = Bills.of("cas_claimcenterbill", "billno", "N1", "claimstatus", "3", "businesstype", "rec", "org", org,
                "isaddfee", true, "partconfirmflag", true);
        // Two claims CL0 and CL1 are made, each with 95 actual and 5 fee, and the notice gets one
        // row for each.
        for (int i = 0; i < 2; i++) {
            DynamicObject claim = Bills.of("cas_claimbill", "billno", "CL" + i, "claimno", "N1", "billstatus", "C");
            DynamicObject claimRow = claim.getDynamicObjectCollection("entryentity").addNew();
            claimRow.set("e_actamt", new BigDecimal("95"));
            claimRow.set("e_fee", new BigDecimal("5"));
            DataStore.put("cas_claimbill", claim);
            DynamicObject row = notice.getDynamicObjectCollection("entryentity").addNew();
            row.set("e_claimbill", "CL" + i);
            row.set("e_claimtype", "0");
            // Row 0 has handle status "1" and is confirmed. Row 1 has handle status "0" and is
            // not.
            row.set("e_handlestatus", i == 0 ? "1" : "0");
            row.set("e_confirmed", i == 0);
            row.set("e_actamt", new BigDecimal("95"));
            row.set("e_fee", new BigDecimal("5"));
        }
        DataStore.put("cas_claimcenterbill", notice);
        // A saved receipt (status A) whose source is the notice is stored for the operation to
        // find.
        Bills.stored("cas_recbill", "billstatus", "A", "sourcebillid", notice.getPkValue());

        OperationResult result = run("recclaim.RecClaimCancelAddFeeOp", "cas_claimcenterbill", "canceladdfee", notice);

        assertTrue(result.isSuccess(), result.toString());
        // The claims are read by position, with index 0 taken as CL0 and index 1 as CL1, the order
        // they were stored in.
        List<DynamicObject> claims = DataStore.rows("cas_claimbill");
        // CL0, on the confirmed row, keeps its fee of 5.
        assertEquals(0, new BigDecimal("5").compareTo(claims.get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("e_fee")));
        // CL1's actual amount is expected to grow to 100, that is 95 plus the 5 fee, once the fee
        // is cancelled.
        assertEquals(0, new BigDecimal("100").compareTo(claims.get(1).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("e_actamt")));
    }

    @Test
    void claimSaveOfSeveralReceivingTypesKeepsEachRowToItsCoreBillTypes() {
        DynamicObject org = claimOrg();
        // The receiving type does not take part in settlement (ispartreceivable false), which
        // limits the core bill types a row may use.
        DynamicObject unsettled = Bills.stored("cas_receivingbilltype", "number", "R01", "ispartreceivable", false);
        // er_repaymentbill is a core bill type this receiving type allows.
        DynamicObject good = claim(org, unsettled, "N1", "er_repaymentbill");
        // ar_finarbill is not allowed for this type, so N2's claim is refused.
        DynamicObject wrong = claim(org, unsettled, "N2", "ar_finarbill");

        OperationResult result = run("recclaim.ClaimBillClaimSaveOp", "cas_claimbill", "save", good, wrong);
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        String message = result.getValidateResult().getMessage();
        // The message names row 1 and lists the core bill types the type allows.
        assertTrue(message.contains("第1行：收款类型与核心单据不匹配。收款类型不参与结算，核心单据类型可选范围："), message);
        // Both allowed type names must appear in the list.
        assertTrue(message.contains("还款单") && message.contains("总账收款单"), message);
    }

    @Test
    void claimSaveTakesTheOneReceivingTypeOfItsRowsForTheHeader() {
        DynamicObject org = claimOrg();
        DynamicObject type = Bills.stored("cas_receivingbilltype", "number", "R01", "ispartreceivable", false);
        DynamicObject claim = claim(org, type, "N1", "er_repaymentbill");
        // The header is set to a single receiving type before the second row is added.
        claim.set("multireceivingtype", false);
        // a second row of the same receiving type, loaded as its own object
        DynamicObject row = claim.getDynamicObjectCollection("entryentity").addNew();
        // The second row's type is the same stored type fetched by pk again, so the two rows share
        // the type even if they hold different objects.
        row.set("e_receivingtype", DataStore.byId("cas_receivingbilltype", type.getPkValue()));
        row.set("e_receivableamt", new BigDecimal("50"));

        OperationResult result = run("recclaim.ClaimBillClaimSaveOp", "cas_claimbill", "save", claim);

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject saved = DataStore.byId("cas_claimbill", claim.getPkValue());
        // The header stays single-type, and its recpaytype is set to the type both rows share.
        assertEquals(false, saved.getBoolean("multireceivingtype"));
        assertEquals(type.getPkValue(), saved.getDynamicObject("recpaytype").getPkValue());
    }

    /** An org whose claims take payers of the claim's type only (parameters selectallpayertype and cs118 off). */
    private static DynamicObject claimOrg() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1");
        // Both parameters are saved as false on the org.
        for (String key : new String[]{"selectallpayertype", "cs118"}) {
            param(org, key, false);
        }
        return org;
    }

    /** A saved claim of several receiving types, on an open notice, whose one row claims against a core bill of the type. */
    private static DynamicObject claim(DynamicObject org, DynamicObject receivingType, String notice, String coreBillType) {
        // Stores an open notice (claimstatus "0") under the given bill number, which the claim
        // names through claimno.
        Bills.stored("cas_claimcenterbill", "billno", notice, "claimstatus", "0", "businesstype", "rec");
        // The claim starts saved (A) with multireceivingtype true, claim type "0" and customer
        // payers.
        DynamicObject claim = Bills.of("cas_claimbill", "billstatus", "A", "businesstype", "rec", "claimtype", "0", "org", org,
                "claimno", notice, "multireceivingtype", true, "paymenttype", "bd_customer");
        DynamicObject row = claim.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_receivingtype", receivingType);
        row.set("e_corebilltype", coreBillType);
        // The one row claims 100 against the given core bill type.
        row.set("e_receivableamt", new BigDecimal("100"));
        return DataStore.put("cas_claimbill", claim)[0];
    }

    @Test
    void payApplySaveNeedsApplicationRows() {
        DynamicObject payOrg = payApplyOrg();
        DynamicObject withRows = payApplyToSave(payOrg, "PA1", "100", "100");
        // This bill has no rows at all and a total of 0.
        DynamicObject empty = Bills.stored("cas_payapplybill", "billno", "PA2", "billstatus", "A", "payorg", payOrg, "payeeamount", BigDecimal.ZERO);

        // The bank is stored before the run. Its name matches the row's e_payeebankname "City
        // bank", and the test expects the save to fill the row's e_payeebank with it.
        DynamicObject bank = Bills.stored("bd_bebank", "number", "B1", "name", "City bank", "enable", "1", "status", "C");

        OperationResult result = run("payapply.PayApplySaveOp", "cas_payapplybill", "save", withRows, empty);

        // Only the bill with rows is saved. The empty one is refused.
        assertEquals(Collections.singletonList(withRows.getPkValue()), result.getSuccessPkIds());
        DynamicObject saved = DataStore.byId("cas_payapplybill", withRows.getPkValue());
        // The first application row now points to the stored bank.
        assertEquals(bank.getPkValue(), saved.getDynamicObjectCollection("cas_payapplyentry").get(0).getDynamicObject("e_payeebank").getPkValue());
        assertTrue(result.getValidateResult().getMessage().contains("付款申请单的申请明细不能为空。"));
    }

    @Test
    void payApplySaveComparesTheTotalsOfEachBill() {
        DynamicObject payOrg = payApplyOrg();
        DynamicObject balanced = payApplyToSave(payOrg, "PA1", "100", "100");
        // The total is 100 but the rows are 90, so PA2's totals differ by 10.
        DynamicObject differing = payApplyToSave(payOrg, "PA2", "100", "90");
        Bills.stored("bd_bebank", "number", "B1", "name", "City bank", "enable", "1", "status", "C");

        OperationResult result = run("payapply.PayApplySaveOp", "cas_payapplybill", "save", balanced, differing);

        // Unlike the other save tests, the success list is empty: the totals check fails the whole
        // batch.
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // The error is compared in full against getMessage of the result.
        assertEquals("申请明细收款金额合计必须等于收款总额。", result.getMessage());
        // the batch is not saved: the payee bank filled on the save is not stored
        assertNull(DataStore.byId("cas_payapplybill", balanced.getPkValue()).getDynamicObjectCollection("cas_payapplyentry").get(0)
                .getDynamicObject("e_payeebank"));
    }

    /** A paying org whose payment scheduling (parameter psd001 of the scheduling app) is off. */
    private static DynamicObject payApplyOrg() {
        DynamicObject payOrg = readyOrg();
        // The parameter is saved in the psd app's view for the pay org.
        SystemParamServiceHelper.saveAppParameter("psd", SystemParameterHelper.viewType, (Long) payOrg.getPkValue(), 0L,
                Collections.<String, Object>singletonMap("psd001", Boolean.FALSE));
        return payOrg;
    }

    private static DynamicObject payApplyToSave(DynamicObject payOrg, String billNo, String payeeAmount, String rowAmount) {
        // The header total is payeeAmount, and rowAmount goes into each of the three entry
        // collections.
        DynamicObject bill = Bills.of("cas_payapplybill", "billno", billNo, "billstatus", "A", "payorg", payOrg,
                "payeeamount", new BigDecimal(payeeAmount));
        DynamicObject row = bill.getDynamicObjectCollection("cas_payapplyentry").addNew();
        row.set("e_payeeamount", new BigDecimal(rowAmount));
        row.set("e_payeename", "Supplier");
        // The split id and the pay info's applyid are both the bill number followed by "-1", which
        // ties the pay info row to the application row.
        row.set("e_splitid", billNo + "-1");
        row.set("e_payeebankname", "City bank");
        // The business entry and the pay info each get one row of rowAmount, the same as the
        // application row.
        bill.getDynamicObjectCollection("cas_businessentry").addNew().set("e_buspayeeamount", new BigDecimal(rowAmount));
        DynamicObject payInfo = bill.getDynamicObjectCollection("cas_payinfo").addNew();
        payInfo.set("entry_payeeamount", new BigDecimal(rowAmount));
        payInfo.set("entry_applyid", billNo + "-1");
        return DataStore.put("cas_payapplybill", bill)[0];
    }

    @Test
    void unclaimToAccountSavesAReceiptPushedByTheStoredRule() {
        DynamicObject org = readyOrg();
        // The init row stored by readyOrg is given a start period, a start date at the epoch and
        // an exchange-rate table.
        DynamicObject init = DataStore.rows("cas_cashmgtinit").get(0);
        init.set("startperiod", Bills.stored("bd_period", "number", "2024-01"));
        init.set("startdate", new Date(0L));
        init.set("exratetable", Bills.stored("bd_exratetable", "number", "ER-01"));
        // An enabled default conversion rule from notice to receipt. Its field map fills the
        // receipt's actrecamt and each entry's e_actamt from the notice's unclaimamount.
        Bills.stored("botp_crlist", "sourceentitynumber", "cas_claimcenterbill", "targetentitynumber", "cas_recbill",
                "enabled", "1", "defrule", true, "fieldmap", JSON.parseObject("{\"actrecamt\": \"unclaimamount\", \"entry.e_actamt\": \"unclaimamount\"}"));
        // An open notice (claimstatus "0") of 1000 unclaimed in the org's currency.
        DynamicObject notice = Bills.stored("cas_claimcenterbill", "billno", "CN-1", "claimstatus", "0", "businesstype", "rec",
                "org", org, "currency", org.get("currency"), "unclaimamount", new BigDecimal("1000"), "bizdate", new Date());
        OperateOption option = OperateOption.create();
        // The option gives the operation a JSON object of values entered by hand: payer type
        // other, the payer name, and a remark.
        option.setVariableValue("returnDataByOpHand", "{\"e_payertype\": \"other\", \"payertype\": \"other\", \"e_payer\": \"Walk-in\", \"e_remark\": \"booked\"}");

        OperationResult result = Lifecycle.runOperation("kd.fi.cas.opplugin.recclaim.UnClaimToAccountOp", "cas_claimcenterbill",
                "unclaimtoaccount", new DynamicObject[] {notice}, option);

        // Only errors fail the test here. Validation info is shown only when it does.
        assertTrue(result.getAllErrorInfo().isEmpty(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject receipt = DataStore.rows("cas_recbill").get(0);
        // The receipt's amount comes from the notice's 1000 through the rule's field map.
        assertEquals(0, new BigDecimal("1000").compareTo(receipt.getBigDecimal("actrecamt")));
        // The receipt's sourcebillid points back to the notice.
        assertEquals(notice.getPkValue(), receipt.get("sourcebillid"));
        // The notice is marked as unclaimed to account.
        assertTrue(DataStore.byId("cas_claimcenterbill", notice.getPkValue()).getBoolean("isunclaim"));
        // The tracker lists the new receipt's id as the only cas_recbill target of the notice.
        assertEquals(Collections.singleton(receipt.getLong("id")),
                kd.bos.servicehelper.botp.BFTrackerServiceHelper.findTargetBills("cas_claimcenterbill", new Long[] {(Long) notice.getPkValue()}).get("cas_recbill"));
    }
}
