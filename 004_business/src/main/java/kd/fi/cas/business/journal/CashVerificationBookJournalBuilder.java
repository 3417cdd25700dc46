/*
 * Turns cash verification bills into journal entries: one for the inventory surplus and one for
 * the deficit, each only when BookCheckCashVerification reports its amount as non-zero.
 * getJournalInfoLists maps each bill id to its list of entries, and that list can be empty.
 * createBaseJournal fills the header fields shared by both entries. bookJournal then adds the
 * currency, cash account, amounts and direction for one side.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.journal.book.jourrnalbook.check.bill.BookCheckCashVerification;

/**
 * 出纳清查单日记账构造器
 */
public class CashVerificationBookJournalBuilder extends AbstractBookJournalBuilder {

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection exchangeBillColl) {
        return null;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject exchangeBill) {
        return null;
    }

    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColls, Map<Long, Exception> errorResult) {
        // Sized to the number of bills, since each bill adds exactly one key.
        Map<Long, List<JournalInfo>> returns = new HashMap<>(billColls.size());
        for (DynamicObject billColl : billColls) {
            List<JournalInfo> journalInfoList = new ArrayList<>();
            // A bill with both a surplus and a deficit gets two entries, surplus first.
            if (BookCheckCashVerification.getInstance().notZeroAmount(billColl.getBigDecimal("inventorysurplus"))) {
                journalInfoList.add(bookJournal(billColl, true));
            }
            if (BookCheckCashVerification.getInstance().notZeroAmount(billColl.getBigDecimal("inventorydeficit"))) {
                journalInfoList.add(bookJournal(billColl, false));
            }

            // A bill whose two amounts are both zero maps to an empty list; bills sharing an id
            // keep only the last list.
            returns.put(billColl.getLong("id"), journalInfoList);
        }

        return returns;
    }

    /**
     * A surplus is booked on the debit side with direction 1 and a deficit on the credit side with
     * direction 2. For example, a surplus of 50 gives debit 50, credit 0 and direction 1.
     */
    private JournalInfo bookJournal(DynamicObject billColl, boolean isPanyin) {
        JournalInfo journalInfo = createBaseJournal(billColl);
        String amountField = isPanyin ? "inventorysurplus" : "inventorydeficit";
        BigDecimal amount = billColl.getBigDecimal(amountField);
        DynamicObject account = billColl.getDynamicObject("cashaccount");
        journalInfo.setCurrency(billColl.getDynamicObject("currency"));
        journalInfo.setAccountCash(account);
        journalInfo.setDebitAmount(isPanyin ? amount : BigDecimal.ZERO);
        journalInfo.setCreditAmount(isPanyin ? BigDecimal.ZERO : amount);
        journalInfo.setDirection(isPanyin ? 1 : 2);
        return journalInfo;
    }

    private JournalInfo createBaseJournal(DynamicObject billColl) {
        JournalInfo journalBaseInfo = new JournalInfo();
        // The source is fixed at 2. The bill number is used both as the source number and as the
        // journal's own number, and the source type is the bill's entity name.
        journalBaseInfo.setSource(2);
        journalBaseInfo.setSourceBillId(billColl.getLong("id"));
        journalBaseInfo.setSourceBillNumber(billColl.getString("billno"));
        journalBaseInfo.setBillno(billColl.getString("billno"));
        journalBaseInfo.setSourceBillType(billColl.getDataEntityType().getName());
        journalBaseInfo.setBizDate(billColl.getDate("checkdate"));
        journalBaseInfo.setOrg(billColl.getDynamicObject("org"));
        journalBaseInfo.setCashier(billColl.getDynamicObject("cashier"));
        journalBaseInfo.setPreparationdate(billColl.getDate("createtime"));
        journalBaseInfo.setEntry(new ArrayList<>());
        // The book date is set only when the bill's entity has a bookdate property; otherwise it
        // is left unset.
        if (billColl.containsProperty("bookdate"))
            journalBaseInfo.setBookDate(billColl.getDate("bookdate"));
        return journalBaseInfo;
    }


}
