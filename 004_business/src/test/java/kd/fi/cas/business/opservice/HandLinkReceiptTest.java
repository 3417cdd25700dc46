package kd.fi.cas.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;

/**
 * The e-receipts of payment bills, as the receipt viewer asks the bank interface for them: by the bills' bank check flags;
 * and the unlinking of an exchange bill from its hand-linked transaction details.
 */
class HandLinkReceiptTest {

    /**
     * Saves a new row with one field set and returns the row DataStore.put hands back, whose pk
     * the callers read later.
     */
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
        // Put again so the stored bill carries the check-flag entry added after its first save.
        DataStore.put(flagged);
        DynamicObject none = stored("cas_paybill", "billno", "FK-2");
        DynamicObject receipt = stored("bei_elecreceipt", "bankcheckflag", "BCF-1");
        // No bill carries flag BCF-9, so this receipt must stay out of the result.
        stored("bei_elecreceipt", "bankcheckflag", "BCF-9");

        // The bill without check flags comes first in the ids and adds nothing, so only the BCF-1
        // receipt is returned.
        assertEquals(Collections.singletonList(receipt.getPkValue()), HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_paybill",
                Arrays.asList((Long) none.getPkValue(), (Long) flagged.getPkValue())));
    }

    // Each detail's flag leaves the buy, sell or fee list that holds it; a list emptied by one detail is null for the next.
    @Test
    void unlinkingAnExchangeBillFromTwoDetailsEmptiesTheirFlagLists() {
        DataStore.clear();
        DynamicObject bill = stored("cas_exchangebill", "billno", "WB-1");
        bill.set("buybankcheckflag", "F1");
        bill.set("sellingbankcheckflag", "F2");
        bill.set("feebankcheckflag", "F3");
        DataStore.put(bill);
        DynamicObject account = stored("bd_accountbanks", "number", "ACC-1");
        DynamicObject currency = stored("bd_currency", "number", "CNY");
        Long[] details = new Long[2];
        for (int i = 0; i < 2; i++) {
            // The details get flags F1 and F2, the bill's buy and sell flags; no detail has F3, so
            // the fee list keeps it.
            DynamicObject detail = stored("bei_transdetail_cas", "bankcheckflag", "F" + (i + 1));
            detail.set("accountbank", account);
            detail.set("currency", currency);
            details[i] = (Long) DataStore.put(detail)[0].getPkValue();
        }

        // The details go in as a JSON array of their ids.
        HandLinkBillHelper.dealHandLinkExChange(JSON.toJSONString(details), "cas_exchangebill", bill.getPkValue());

        DynamicObject unlinked = DataStore.byId("cas_exchangebill", bill.getPkValue());
        assertNull(unlinked.getString("buybankcheckflag"));
        assertNull(unlinked.getString("sellingbankcheckflag"));
        assertEquals("F3", unlinked.getString("feebankcheckflag"));
    }

    // A detail's flag that begins another flag of the list takes only itself out of the list.
    @Test
    void unlinkingADetailKeepsTheFlagThatItsFlagBegins() {
        DataStore.clear();
        DynamicObject bill = stored("cas_exchangebill", "billno", "WB-2");
        // The list is comma separated, and F12 begins with F1; unlinking the F1 detail must still
        // leave F12.
        bill.set("buybankcheckflag", "F12,F1");
        DataStore.put(bill);
        DynamicObject detail = stored("bei_transdetail_cas", "bankcheckflag", "F1");
        detail.set("accountbank", stored("bd_accountbanks", "number", "ACC-1"));
        detail.set("currency", stored("bd_currency", "number", "CNY"));
        DataStore.put(detail);

        HandLinkBillHelper.dealHandLinkExChange(JSON.toJSONString(new Long[] {(Long) detail.getPkValue()}), "cas_exchangebill",
                bill.getPkValue());

        assertEquals("F12", DataStore.byId("cas_exchangebill", bill.getPkValue()).getString("buybankcheckflag"));
    }
}
