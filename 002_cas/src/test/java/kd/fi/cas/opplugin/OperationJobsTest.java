package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Each test runs one bill operation through the host's lifecycle: a good bill and one a validator refuses. */
class OperationJobsTest {

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    private static OperationResult run(String plugin, String entity, String operation, DynamicObject... bills) {
        return Lifecycle.runOperation("kd.fi.cas.opplugin." + plugin, entity, operation, bills, null);
    }

    @Test
    void receivingBillAuditNeedsThePayer() {
        DynamicObject type = Bills.stored("cas_receivingtype", "number", "101");
        DynamicObject good = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "B", "payername", "Buyer", "receivingtype", type);
        DynamicObject noPayer = Bills.stored("cas_recbill", "billno", "R2", "billstatus", "B", "receivingtype", type);

        OperationResult result = run("ReceivingBillAuditOp", "cas_recbill", "audit", good, noPayer);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("付款人必填。"));
    }

    @Test
    void cashCountUnauditOnlyForAuditedCounts() {
        DynamicObject audited = Bills.stored("cas_cash_verification", "billno", "C1", "billstatus", "C");
        DynamicObject saved = Bills.stored("cas_cash_verification", "billno", "C2", "billstatus", "A");

        OperationResult result = run("cashcount.CashVerficationUnauditOp", "cas_cash_verification", "unaudit", audited, saved);

        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("只有已审核的现金盘点表才能反审核。"));
    }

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

    @Test
    void paymentAuditFillsUnsettledAmountsOfSubmittedBills() {
        DynamicObject submitted = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "B");
        DynamicObject row = submitted.getDynamicObjectCollection("entry").addNew();
        row.set("e_payableamt", new BigDecimal("80"));
        row.set("e_settledamt", new BigDecimal("30"));
        DataStore.put("cas_paybill", submitted);
        DynamicObject saved = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "A");

        OperationResult result = run("PaymentAuditOp", "cas_paybill", "audit", submitted, saved);

        assertEquals(Collections.singletonList(submitted.getPkValue()), result.getSuccessPkIds());
        DynamicObject stored = DataStore.byId("cas_paybill", submitted.getPkValue());
        assertEquals(0, new BigDecimal("50").compareTo(stored.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        assertTrue(result.getValidateResult().getMessage().contains("单据必须处于已提交状态才能进行审核。"));
    }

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
}
