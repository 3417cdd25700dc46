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

    @Test
    void paymentPayMarksTheBillPaid() {
        DynamicObject org = readyOrg();
        DynamicObject audited = Bills.stored("cas_paybill", "billno", "P1", "billstatus", "C", "org", org,
                "actpayamt", new BigDecimal("100"));
        DynamicObject saved = Bills.stored("cas_paybill", "billno", "P2", "billstatus", "A", "org", org,
                "actpayamt", new BigDecimal("100"));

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
    void receivingRecMarksTheBillReceived() {
        DynamicObject org = readyOrg();
        DynamicObject audited = Bills.stored("cas_recbill", "billno", "R1", "billstatus", "C", "org", org,
                "actrecamt", new BigDecimal("100"));
        DynamicObject saved = Bills.stored("cas_recbill", "billno", "R2", "billstatus", "A", "org", org,
                "actrecamt", new BigDecimal("100"));

        OperationResult result = run("ReceivRecOp", "cas_recbill", "rec", audited, saved);

        System.out.println(result.getMessage() + " / " + result.getValidateResult().getMessage());
        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        assertEquals("D", DataStore.byId("cas_recbill", audited.getPkValue()).getString("billstatus"));
    }
}
