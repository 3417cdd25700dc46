/*
 * Runs save, audit, unaudit and receipt-to-payment services against the in-memory DataStore. Each
 * test builds bills with BusinessDataServiceHelper, stores the reference rows they point to, runs
 * the service, and then checks the fields written back or the rows stored. DataStore is emptied
 * before every test, so row counts and reloaded bills reflect only that test's puts. Operation
 * services are called in the order prepare, validate, process, and the sign executor gets
 * prepareSignData before doSignOperateFailed.
 */
package kd.fi.cas.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.sign.PayChgReviewExecutor;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.params.ParamMap;

/**
 * The operation services that the save and audit operations of the bills call through their
 * factories.
 */
class OpServiceTest {

    /**
     * Without this reset, rows and parameters left by an earlier test would stay visible, and the
     * one-row count of generated payment bills could fail.
     */
    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Every test bill shares the number B-001; the status is the only field callers vary for the
     * audit rules.
     */
    private static DynamicObject bill(String entity, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", "B-001");
        bill.set("billstatus", status);
        return bill;
    }

    @Test
    void savingAnAgentPayBillPreparesAmountsAndEntries() {
        // put returns an array of what it stored, and [0] takes the single org, so the bill refers
        // to a stored row.
        DynamicObject org = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_org"))[0];
        DynamicObject billType = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_billtype"))[0];
        DynamicObject info = bill("cas_agentpaybill", "A");
        info.set("org", org);
        info.set("delegorg", org);
        info.set("billtype", billType);
        info.set("dpamt", new BigDecimal("300"));
        info.set("matchamount", new BigDecimal("100"));
        info.set("description", "wages of March");
        DynamicObject row = info.getDynamicObjectCollection("entry").addNew();
        row.set("e_amount", new BigDecimal("300"));
        row.set("e_localamt", new BigDecimal("300"));
        row.set("payeename", " Li Lei ");
        row.set("payeeacctbank", "6222 0000 1234");
        row.set("payeebankname", "ICBC ");
        row.set("e_remark", "March");

        // prepare gets the whole batch and an empty ParamMap before validate and process handle
        // the single bill.
        IOpService service = AgentPayBillFactory.getSaveService();
        service.prepare(new DynamicObject[]{info}, new ParamMap());
        service.validate(info);
        service.process(info);

        assertNull(info.get("delegorg"), "a delegating org equal to the bill's own org is cleared");
        // The unmatched amount is the paid total minus the matched part, 300 − 100 = 200, while
        // the row's unmatched amount starts at its full 300.
        assertEquals(0, new BigDecimal("200").compareTo(info.getBigDecimal("unmatchamount")));
        assertEquals("0", info.getString("matchflag"));
        assertEquals(1, info.getInt("count"));
        assertNotNull(row.getString("e_encryptamount"));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("entryunmatchamount")));
        // Leading and trailing spaces are stripped from the payee name when the bill is saved.
        assertEquals("Li Lei", row.getString("payeename"));
    }

    @Test
    void savingAnAgentPayBillWithoutRateComputesItsLocalAmounts() {
        DynamicObject org = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_org"))[0];
        DynamicObject billType = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_billtype"))[0];
        // Both currencies have an amount precision of 2 and are stored before the bill refers to
        // them.
        DynamicObject cny = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        cny.set("amtprecision", 2);
        DynamicObject usd = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        usd.set("amtprecision", 2);
        DataStore.put(cny, usd);
        DynamicObject info = bill("cas_agentpaybill", "A");
        info.set("org", org);
        info.set("billtype", billType);
        info.set("currency", cny);
        // Currency equals base currency and no local amount is set, so the expected local amount
        // is the row amount of 300.
        info.set("basecurrency", cny);
        info.set("isdiffcur", true);
        info.set("dpcurrency", usd);
        info.set("dpexchangerate", new BigDecimal("7"));
        info.set("dppayquotation", "0");
        info.set("agreedrate", new BigDecimal("0.14"));
        info.set("agreedquotation", "0");
        DynamicObject row = info.getDynamicObjectCollection("entry").addNew();
        row.set("e_amount", new BigDecimal("300"));
        row.set("payeename", "Li Lei");
        row.set("payeeacctbank", "6222 0000 1234");
        row.set("payeebankname", "ICBC");
        row.set("e_remark", "March");

        IOpService service = AgentPayBillFactory.getSaveService();
        service.prepare(new DynamicObject[]{info}, new ParamMap());
        service.process(info);

        assertEquals(0, new BigDecimal("300").compareTo(info.getBigDecimal("localamt")));
        // The expected 42 equals 300 × 0.14, the agreed rate; dividing by the exchange rate of 7
        // would give about 42.86 instead.
        assertEquals(0, new BigDecimal("42").compareTo(info.getBigDecimal("dpamt")));
    }

    @Test
    void aReceiptWhosePayerAccountIsFoundByItsNumberGeneratesThePayersPaymentBill() {
        DynamicObject payeeOrg = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_org"))[0];
        DynamicObject payerOrg = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_org"))[0];
        // The parameter is saved for the payer org, not the payee org, and the bill to be
        // generated is the payer's.
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) payerOrg.getPkValue(), 0L, Collections.<String, Object>singletonMap("cs048", true));
        // A conversion rule from cas_recbill to cas_paybill, enabled with "1", is stored together
        // with both accounts.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        rule.set("id", 211894680978246656L);
        rule.set("sourceentitynumber", "cas_recbill");
        rule.set("targetentitynumber", "cas_paybill");
        rule.set("enabled", "1");
        DynamicObject payeeAccount = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        payeeAccount.set("company", payeeOrg);
        // The account number matches payeracctbanknum on the receipt exactly, dash included, and
        // the account is in normal status with the payer org as its company.
        DynamicObject payerAccount = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        payerAccount.set("bankaccountnumber", "6222-0002");
        payerAccount.set("acctstatus", "normal");
        payerAccount.set("company", payerOrg);
        DataStore.put(rule, payeeAccount, payerAccount);
        DynamicObject rec = bill("cas_recbill", "C");
        rec.set("org", payeeOrg);
        rec.set("accountbank", payeeAccount);
        rec.set("payertype", "bos_org");
        rec.set("payer", payerOrg.getPkValue());
        rec.set("payeracctbanknum", "6222-0002");
        DataStore.put(rec);

        ReceServiceHelper.genPayBillBatch(new DynamicObject[]{rec});

        // One receipt yields exactly one stored payment bill.
        assertEquals(1, DataStore.rows("cas_paybill").size());
    }

    @Test
    void aFailedSigningOfAReceiptInfoChangeRestoresWhatTheNewBankBrought() {
        DynamicObject org = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_org"))[0];
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, Collections.<String, Object>singletonMap("cs195", "C"));
        // The two banks differ in swift code, and only the new bank has a union number; the
        // payment bill holds OLD-NO as its bank number.
        DynamicObject oldBank = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        oldBank.set("name", "Old bank");
        oldBank.set("swift_code", "OLD-SWIFT");
        oldBank.set("city", null);
        DynamicObject newBank = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        newBank.set("name", "New bank");
        newBank.set("swift_code", "NEW-SWIFT");
        newBank.set("union_number", "NEW-NO");
        newBank.set("city", null);
        DataStore.put(oldBank, newBank);
        // The payment bill starts with the old values, so the assertions can tell restored values
        // from values the new bank brought in.
        DynamicObject payBill = bill("cas_paybill", "C");
        payBill.set("org", org);
        payBill.set("payeebank", oldBank);
        payBill.set("recswiftcode", "OLD-SWIFT");
        payBill.set("recprovince", "Jiangsu");
        payBill.set("recbanknumber", "OLD-NO");
        DataStore.put(payBill);
        // The change bill points at the payment bill through sourcetype and sourcebillid, and its
        // entry row pairs each before value with an after value.
        DynamicObject chg = bill("cas_paychgbill", "C");
        chg.set("chgtype", "recchg");
        chg.set("sourcetype", "cas_paybill");
        chg.set("sourcebillid", payBill.getPkValue());
        DynamicObject row = chg.getDynamicObjectCollection("entrys").addNew();
        row.set("recerbank", oldBank);
        row.set("afterrecerbank", newBank);
        row.set("recprovince", "Jiangsu");
        row.set("afterrecprovince", "Zhejiang");
        row.set("recbanknumber", "OLD-NO");
        DataStore.put(chg);

        // prepareSignData runs first, and then doSignOperateFailed is given the signing error.
        PayChgReviewExecutor executor = new PayChgReviewExecutor(Collections.singletonList(chg), "cas_paybill");
        executor.prepareSignData();
        executor.doSignOperateFailed(new KDBizException("sign failed"));

        // Reloading from the store checks what was saved rather than the object in memory: swift
        // code, province and bank number must all be the old values.
        DynamicObject restored = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), "cas_paybill");
        assertEquals("OLD-SWIFT", restored.getString("recswiftcode"));
        assertEquals("Jiangsu", restored.getString("recprovince"));
        assertEquals("OLD-NO", restored.getString("recbanknumber"));
    }

    @Test
    void aFailedSigningOfAPayeeChangeRestoresTheAgentPayRow() {
        DynamicObject agentBill = bill("cas_agentpaybill", "C");
        DynamicObject agentRow = agentBill.getDynamicObjectCollection("entry").addNew();
        agentRow.set("payeename", "Li Lei");
        agentRow.set("payeeacctbank", "6222-0001");
        DataStore.put(agentBill);
        DynamicObject chg = bill("cas_paychgbill", "C");
        chg.set("chgtype", "recchg");
        chg.set("sourcetype", "cas_agentpaybill");
        chg.set("sourcebillid", agentBill.getPkValue());
        DynamicObject row = chg.getDynamicObjectCollection("entrys").addNew();
        // sourceentryid ties the change row to one entry row of the agent bill, which is why the
        // check reads that entry row after reloading.
        row.set("sourceentryid", agentRow.getPkValue());
        row.set("recername", "Li Lei");
        row.set("afterrecername", "Han Meimei");
        row.set("recacctbank", "6222-0001");
        row.set("changerecacctbank", "6222-0099");
        DataStore.put(chg);

        PayChgReviewExecutor executor = new PayChgReviewExecutor(Collections.singletonList(chg), "cas_agentpaybill");
        executor.prepareSignData();
        executor.doSignOperateFailed(new KDBizException("sign failed"));

        DynamicObject restored = BusinessDataServiceHelper.loadSingle(agentBill.getPkValue(), "cas_agentpaybill")
                .getDynamicObjectCollection("entry").get(0);
        // Name and account are back to the before values, not the after values Han Meimei and
        // 6222-0099.
        assertEquals("Li Lei", restored.getString("payeename"));
        assertEquals("6222-0001", restored.getString("payeeacctbank"));
    }

    @Test
    void statusRulesOfAuditAndUnaudit() {
        // Audit accepts status B and rejects A; payment unaudit accepts C and rejects B, and
        // receipt unaudit rejects D.
        PaymentBillFactory.getAuditService().validate(bill("cas_paybill", "B"));
        assertThrows(KDBizException.class, () -> PaymentBillFactory.getAuditService().validate(bill("cas_paybill", "A")));

        PaymentBillFactory.getUnAuditService().validate(bill("cas_paybill", "C"));
        assertThrows(KDBizException.class, () -> PaymentBillFactory.getUnAuditService().validate(bill("cas_paybill", "B")));
        assertThrows(KDBizException.class, () -> RecBillFactory.unAuditRecService().validate(bill("cas_recbill", "D")));
    }
}
