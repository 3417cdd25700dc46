package kd.fi.cas.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;

/** The e-receipts of payment bills, as the receipt viewer asks the bank interface for them: by the bills' bank check flags. */
class HandLinkReceiptTest {

    private static DynamicObject stored(String entity, String field, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(field, value);
        return DataStore.put(row)[0];
    }

    @Test
    void aBillGetsTheReceiptsOfItsBankCheckFlagsInTheBillsOrder() {
        DataStore.clear();
        DynamicObject flagged = stored("cas_paybill", "billno", "FK-1");
        flagged.getDynamicObjectCollection("bankcheckentity").addNew().set("ebankcheckflag", "BCF-1");
        DataStore.put(flagged);
        DynamicObject none = stored("cas_paybill", "billno", "FK-2");
        DynamicObject receipt = stored("bei_elecreceipt", "bankcheckflag", "BCF-1");
        stored("bei_elecreceipt", "bankcheckflag", "BCF-9");

        assertEquals(Collections.singletonList(receipt.getPkValue()), HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_paybill",
                Arrays.asList((Long) none.getPkValue(), (Long) flagged.getPkValue())));
    }
}
