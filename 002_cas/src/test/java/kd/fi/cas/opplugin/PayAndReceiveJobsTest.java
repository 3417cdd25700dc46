package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/** Pay, receive, claim and exchange operations through the host's lifecycle: a good bill and one a validator refuses. */
class PayAndReceiveJobsTest {

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    private static OperationResult run(String plugin, String entity, String operation, DynamicObject... bills) {
        return Lifecycle.runOperation("kd.fi.cas.opplugin." + plugin, entity, operation, bills, null);
    }

    private static DynamicObject readyOrg() {
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true);
        return org;
    }

    /** Sets a cashier parameter of the org. */
    private static void param(DynamicObject org, String key, Object value) {
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, Collections.singletonMap(key, value));
    }

    @Test
    void paymentPayMarksTheBillPaid() {
        DynamicObject org = readyOrg();
        // no push of payables, no payee journal for the own org
        param(org, "cs088", false);
        param(org, "cs1047", false);
        DynamicObject audited = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));
        DynamicObject saved = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "A", "org", org,
                "payeetype", "bd_supplier", "actpayamt", new BigDecimal("100"));

        OperationResult result = run("PaymentPayOp", "cas_paybill", "pay", audited, saved);

        System.out.println(result.getMessage() + " / " + result.getValidateResult().getMessage());
        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        assertEquals("D", DataStore.byId("cas_paybill", audited.getPkValue()).getString("billstatus"));
    }

    @Test
    void paymentCancelPayReturnsTheBillToAudited() {
        DynamicObject org = readyOrg();
        DynamicObject paid = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "D", "org", org);
        DynamicObject byBank = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "D", "org", org, "iscommitbe", true);

        OperationResult result = run("PaymentCancelPayOp", "cas_paybill", "cancelpay", paid, byBank);

        System.out.println(result.getMessage() + " / " + result.getValidateResult().getMessage());
        assertEquals(Collections.singletonList(paid.getPkValue()), result.getSuccessPkIds());
        assertEquals("C", DataStore.byId("cas_paybill", paid.getPkValue()).getString("billstatus"));
        assertTrue(result.getValidateResult().getMessage().contains("提交银企的，不能取消付款。"));
    }

    @Test
    void exchangeBillSaveRefusesADateBeforeTheCurrentPeriod() {
        DynamicObject period = Bills.stored("bd_period", "begindate", new Date(86400000L * 365 * 50));
        DynamicObject org = Bills.stored("bos_org", "number", "O1", "name", "Head");
        Bills.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "currentperiod", period);
        param(org, "cs103", false);
        param(org, "cs1191", "C");
        DynamicObject rates = Bills.stored("bd_exratetable", "number", "ERT-01");
        DynamicObject current = Bills.stored("cas_exchangebill", "billno", "E1", "org", org, "exratetable", rates, "bizdate", new Date());
        DynamicObject early = Bills.stored("cas_exchangebill", "billno", "E2", "org", org, "exratetable", rates, "bizdate", new Date(0L));

        OperationResult result = run("ExchangeBillSaveOp", "cas_exchangebill", "save", current, early);

        System.out.println(result.getMessage() + " / " + result.getValidateResult().getMessage());
        assertEquals(Collections.singletonList(current.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("E2：不允许录入当前期间之前的外币兑换单。"));
    }

    @Test
    void paymentSaveNeedsThePayeeAtTheCounter() {
        DynamicObject org = readyOrg();
        DynamicObject billType = Bills.stored("bos_billtype", "number", "cas_paybill_other_BT_S");
        org.set("currency", Bills.stored("bd_currency", "number", "CNY"));
        param(org, "selectallpayeetype", true);
        DynamicObject named = paymentToSave(org, billType, "P1", "Supplier");
        DynamicObject nameless = paymentToSave(org, billType, "P2", null);

        OperationResult result = run("PaymentSaveOp", "cas_paybill", "save", named, nameless);

        System.out.println(result.getMessage() + " / " + result.getValidateResult().getMessage());
        assertEquals(Collections.singletonList(named.getPkValue()), result.getSuccessPkIds());
        assertEquals("62220001", DataStore.byId("cas_paybill", named.getPkValue()).getString("payeebanknum"));
        assertTrue(result.getValidateResult().getMessage().contains("收款人必填。"));
    }

    private static DynamicObject paymentToSave(DynamicObject org, DynamicObject billType, String billNo, String payeeName) {
        DynamicObject bill = Bills.of("cas_paybill", "billno", billNo, "billstatus", "A", "org", org, "paymentchannel", "counter", "billtype", billType,
                "payeetype", "other", "payeename", payeeName, "payeebanknum", "6222 0001", "payeebankname", "Bank", "recaccbankname", "Bank", "description", "goods", "usage", "pay", "basecurrency", org.get("currency"), "currency", org.get("currency"), "exchangerate", BigDecimal.ONE, "actpayamt", new BigDecimal("100"), "bizdate", new Date());
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_payableamt", new BigDecimal("100"));
        row.set("e_actamt", new BigDecimal("100"));
        return DataStore.put("cas_paybill", bill)[0];
    }

    @Test
    void receivingSaveChecksTheEntriesAddUp() {
        DynamicObject org = readyOrg();
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101", "biztype", "100");
        DynamicObject balanced = receiptToSave(org, type, "R1", "100");
        DynamicObject unbalanced = receiptToSave(org, type, "R2", "90");

        OperationResult result = run("ReceivingBillSaveOp", "cas_recbill", "save", balanced, unbalanced);

        System.out.println(result.getMessage() + " / " + result.getValidateResult().getMessage());
        assertEquals(Collections.singletonList(balanced.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("分录中实收金额总和与单据头收款金额不一致。"));
    }

    private static DynamicObject receiptToSave(DynamicObject org, DynamicObject type, String billNo, String entryAmount) {
        DynamicObject bill = Bills.of("cas_recbill", "billno", billNo, "billstatus", "A", "org", org, "receivingtype", type,
                "payername", "Buyer", "payeracctbanknum", "6222 0002", "txt_description", "sales", "sourcebillnumber", "", "actrecamt", new BigDecimal("100"), "bizdate", new Date());
        bill.getDynamicObjectCollection("entry").addNew().set("e_actamt", new BigDecimal(entryAmount));
        return DataStore.put("cas_recbill", bill)[0];
    }
}
