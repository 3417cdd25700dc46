/*
 * Stores a bank and one payment apply bill with two apply entries and one pay info row, all
 * pointing at that bank. It then runs the apply entry step and the pay info step in turn and reads
 * back the stored names.
 */
package kd.fi.cas.business.upgrade.payapply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The bank name steps give the payment apply rows with a bank but a blank name the bank's name, and keep given names. */
class BankNameUpgradeServiceTest {

    @Test
    void blankBankNamesOfTheApplyAndPayInfoRowsTakeTheBanksName() {
        DataStore.clear();
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        bank.set("id", 61L);
        bank.set("name", "ICBC Beijing Branch");
        DataStore.put(bank);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        bill.set("id", 951L);
        DynamicObject blank = bill.getDynamicObjectCollection("cas_payapplyentry").addNew();
        blank.set("id", 9501L);
        blank.set("e_payeebank", bank);
        // A single space counts as blank, so this row is expected to take the bank's name.
        blank.set("e_payeebankname", " ");
        DynamicObject named = bill.getDynamicObjectCollection("cas_payapplyentry").addNew();
        named.set("id", 9502L);
        named.set("e_payeebank", bank);
        // A given name is kept even though it differs from the bank's name.
        named.set("e_payeebankname", "Kept name");
        DynamicObject payInfo = bill.getDynamicObjectCollection("cas_payinfo").addNew();
        payInfo.set("id", 9511L);
        payInfo.set("entry_payeebank", bank);
        // The pay info row is blank too, and it is filled by the second step.
        payInfo.set("entry_payeebankname", " ");
        DataStore.put(bill);

        new ApplyEntryBankNameUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "cas", "upgrade.sql");
        new PayInfoEntryBankNameUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "cas", "upgrade.sql");

        // Index 0 is the apply row that was blank, and index 1 is the one that had a name.
        DynamicObject stored = DataStore.byId("cas_payapplybill", 951L);
        assertEquals("ICBC Beijing Branch", stored.getDynamicObjectCollection("cas_payapplyentry").get(0).getString("e_payeebankname"));
        assertEquals("Kept name", stored.getDynamicObjectCollection("cas_payapplyentry").get(1).getString("e_payeebankname"));
        assertEquals("ICBC Beijing Branch", stored.getDynamicObjectCollection("cas_payinfo").get(0).getString("entry_payeebankname"));
    }
}
