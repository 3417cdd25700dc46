/*
 * Calls LetterCreditService.chgPayBillStatus through call() and reads the returned
 * OperationResult. The unaudit check runs on an empty store. The submit check stores a payment
 * bill whose fields match the info in every field but the amount.
 */
package kd.fi.cas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The letter of credit's calls on the payment bills (service key LcCallCasBillService). */
class LetterCreditServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * These rows hold only an id, which is enough for them to serve as references on the payment
     * bill.
     */
    private static DynamicObject stored(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        return DataStore.put(row)[0];
    }

    private static OperationResult call(String operation, Map<String, Object> payBillInfo) {
        Map<String, Object> param = new HashMap<>();
        param.put("operation", operation);
        // A singleton list, so every call carries exactly one pay bill info.
        param.put("payBillInfoList", Collections.singletonList(payBillInfo));
        return new LetterCreditService().chgPayBillStatus(param);
    }

    @Test
    void anUnauditAnswersTheOpeningIdsThemselvesAsSucceeded() {
        Map<String, Object> info = new HashMap<>();
        info.put("payBillId", 801L);
        info.put("settletNumber", "LC-1");
        info.put("lcBillId", 9101L);

        // No payment bill 801 is stored, yet the result is expected to succeed.
        OperationResult result = call("unauditValidate", info);

        assertTrue(result.isSuccess());
        // The success ids are the letter-of-credit bill id 9101, not the payment bill id 801.
        assertEquals(Collections.singletonList(9101L), result.getSuccessPkIds());
    }

    @Test
    void aSubmitRefusedForAShortOpeningSaysWhatDiffers() {
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("id", 801L);
        payBill.set("billno", "FK-801");
        payBill.set("org", stored("bos_org", 100L));
        payBill.set("payerbank", stored("bd_finorginfo", 12L));
        payBill.set("currency", stored("bd_currency", 2L));
        // The bill pays 5000 against an opening amount of 4000. Org 100, bank 12, currency 2,
        // payee type and payee name all match the info, so the amount is the one difference.
        payBill.set("actpayamt", new BigDecimal("5000"));
        payBill.set("payeetype", "bd_supplier");
        payBill.set("payeename", "Acme");
        DataStore.put(payBill);
        Map<String, Object> info = new HashMap<>();
        info.put("payBillId", 801L);
        info.put("creditNo", "LC-1");
        info.put("settletNumber", "LC-1");
        info.put("lcBillId", 9101L);
        info.put("orgId", 100L);
        info.put("bankId", 12L);
        info.put("currencyId", 2L);
        info.put("amount", new BigDecimal("4000"));
        info.put("benefiterType", "bd_supplier");
        info.put("beneficiaryName", "Acme");

        OperationResult result = call("submit", info);

        assertFalse(result.isSuccess());
        // The message has to hold both the bill number FK-801 and the fixed text for a short
        // opening. The message itself is shown on failure.
        assertTrue(result.getMessage().contains("FK-801") && result.getMessage().contains("开证金额小于付款金额。"),
                result.getMessage());
    }
}
