package kd.fi.cas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The old bank check flag of a bill is copied, trimmed, into its flag, and as it was into its tag. */
class HisBankCheckFlagUpServiceTest {

    @Test
    void theFlagIsTrimmedAndTheTagKeepsTheBlanks() {
        DataStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "FK-1");
        // Two blanks on each side: bankcheckflag should get "BCF-1" and bankcheckflag_tag the
        // padded text as it was.
        bill.set("bankcheckflag_old", "  BCF-1  ");
        DataStore.put(bill);

        new HisBankCheckFlagUpService().bankCheckFlagDataUp();

        // Reloaded so the assertions see what the service stored, not the bill held in memory.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill");
        assertEquals("BCF-1", stored.getString("bankcheckflag"));
        assertEquals("  BCF-1  ", stored.getString("bankcheckflag_tag"));
    }
}
