/*
 * Reads a receipt bill's header and entry rows into a JournalInfo, copying each value as it stands
 * except a zero exchange rate; the two collection methods run the single-bill method for each bill
 * and either concatenate the results or key them by bill id, collecting failures separately.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * Journal builder of the receipt bill (cas_recbill): one income journal on the receiving bank or
 * cash account for the amount actually received, with a row for each bill entry. Draft receipts
 * (settlement types 5 and 6) book nothing.
 */
public class RecBillBookJournalbuilder extends AbstractBookJournalBuilder {

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject recBill) {
        List<JournalInfo> journalInfos = new ArrayList<>(1);
        DynamicObject settleType = recBill.getDynamicObject("settletype");
        String settlementType = settleType == null ? null : settleType.getString("settlementtype");
        // A null settlement type object gives a null settlementType, which is not a draft, so the
        // bill still books; a draft gets an empty list, never null, so callers can add or store it
        // as is.
        if ("5".equals(settlementType) || "6".equals(settlementType)) {
            return journalInfos;
        }
        JournalInfo journal = new JournalInfo();
        journal.setOrg(recBill.getDynamicObject("org"));
        journal.setCurrency(recBill.getDynamicObject("currency"));
        journal.setAccountBank(recBill.getDynamicObject("accountbank"));
        journal.setAccountCash(recBill.getDynamicObject("accountcash"));
        BigDecimal rate = recBill.getBigDecimal("exchangerate");
        // A zero rate becomes 1, so for example a rate of 0 is booked as 1 while 6.5 passes
        // unchanged.
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        journal.setExchangeRate(rate);
        // 收入
        journal.setDirection(1);
        journal.setDebitAmount(recBill.getBigDecimal("actrecamt"));
        journal.setCreditAmount(BigDecimal.ZERO);
        journal.setLocalAmount(recBill.getBigDecimal("localamt"));
        journal.setFee(recBill.getBigDecimal("fee"));
        journal.setBizDate(recBill.getDate("bizdate"));
        // Only read when the bill carries that property; otherwise the book date stays null.
        if (recBill.containsProperty("bookdate")) {
            journal.setBookDate(recBill.getDate("bookdate"));
        }
        journal.setDescription(recBill.getString("txt_description"));
        journal.setSource(2);
        journal.setSettlementType(settleType);
        journal.setSettlementNumber(recBill.getString("settletnumber"));
        // The bill's raw cashier value is passed to DynamicObjectHelper.wapDynamic with the
        // bos_user entity rather than read as a record.
        journal.setCashier(DynamicObjectHelper.wapDynamic("bos_user", recBill.get("cashier")));
        journal.setSourceBillType(recBill.getDataEntityType().getName());
        journal.setSourceBillNumber(recBill.getString("billno"));
        journal.setBillno(recBill.getString("billno"));
        journal.setSourceBillId(recBill.getLong("id"));
        journal.setOppUnit(recBill.getString("payername"));
        journal.setOppAcctNumber(recBill.getString("payeracctbanknum"));
        DynamicObject payerBank = recBill.getDynamicObject("payerbank");
        journal.setOppBank(payerBank != null ? payerBank.getString("name") : recBill.getString("payerbankname"));
        journal.setBankCheckFlag(recBill.getString("bankcheckflag_tag"));
        journal.setBatchNo(recBill.getString("bankcheckflag_tag"));
        journal.setTraceDate(recBill.getDate("acttradedate"));
        journal.setPreparationdate(recBill.getDate("createtime"));
        journal.setRpBaseType("cas_receivingbilltype");
        journal.setRpType(recBill.getDynamicObject("receivingtype"));

        DynamicObjectCollection rows = recBill.getDynamicObjectCollection("entry");
        List<JournalEntryInfo> entryInfos = new ArrayList<>(rows.size());
        // One entry info per bill row, in row order; oppUnit and fundFlowItemId of each are left
        // null.
        for (DynamicObject row : rows) {
            JournalEntryInfo entryInfo = new JournalEntryInfo();
            entryInfo.setAmount(row.getBigDecimal("e_actamt"));
            entryInfo.setLocalAmount(row.getBigDecimal("e_localamt"));
            entryInfo.setFundFlowItem(row.getDynamicObject("e_fundflowitem"));
            entryInfos.add(entryInfo);
        }
        journal.setEntry(entryInfos);
        journalInfos.add(journal);
        return journalInfos;
    }

    /**
     * Concatenates each bill's list, so drafts add nothing; an exception from one bill ends the
     * whole call.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection recBills) {
        List<JournalInfo> journalInfos = new ArrayList<>(recBills.size());
        for (DynamicObject recBill : recBills) {
            journalInfos.addAll(getJournalInfoList(recBill));
        }
        return journalInfos;
    }

    /**
     * Isolates failures: a bill that throws gets its exception in errorResult under its id and no
     * key in the returned map, while a draft gets its id mapped to an empty list; errorResult is
     * written only when a bill fails.
     */
    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection recBills,
            Map<Long, Exception> errorResult) {
        Map<Long, List<JournalInfo>> journalInfos = new HashMap<>(recBills.size());
        for (DynamicObject recBill : recBills) {
            try {
                journalInfos.put(recBill.getLong("id"), getJournalInfoList(recBill));
            } catch (Exception e) {
                errorResult.put(recBill.getLong("id"), e);
            }
        }
        return journalInfos;
    }
}
