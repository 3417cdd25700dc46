/*
 * Builds book journal records for agent payment bills. getJournalInfoList keeps only entries that
 * succeeded or were refunded and turns each into entry info. Without isagencypersonpay, each such
 * entry also becomes its own credit journal. With it set, all entry infos are combined under one
 * journal for the bill's actual paid amount. A fee journal is appended when the bill carries a
 * payable fee. setBaseValue fills the fields these journals share, and getJournalInfoLists applies
 * the whole build to each bill, keyed by bill id.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.QuotationHelper;

public class AgentPayBookJournalBuilder extends AbstractBookJournalBuilder {
    private static final Log logger = LogFactory.getLog(AgentPayBookJournalBuilder.class);


    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject billObject) {
        List<JournalInfo> journalInfos = new ArrayList<>();
        DynamicObject basecurrency = billObject.getDynamicObject("basecurrency");
        // Base currency amount precision, used only to round the converted local amount of the
        // combined journal.
        int round = basecurrency.getInt("amtprecision");
        DynamicObjectCollection entrys = billObject.getDynamicObjectCollection("entry");
        List<JournalEntryInfo> journalEntryInfos = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            // An entry is dropped only when both flags are false. An entry marked as refunded but
            // not successful is still journaled.
            if (!entry.getBoolean("e_issuccess") &&!entry.getBoolean("e_isrefund") ){
                //流水只生成“成功”或“退款”的分录
                continue;
            }
            JournalEntryInfo journalEntry = new JournalEntryInfo();

            journalEntry.setOppUnit(entry.getString("payeename"));
            //未付金额，等于本次支付金额
            journalEntry.setAmount(entry.getBigDecimal("e_amount"));
            journalEntry.setLocalAmount(entry.getBigDecimal("e_localamt"));
            // For a bill in a different currency, the entry's amounts are replaced by its e_dpamt
            // and e_dplocalamt values.
            if (billObject.getBoolean("isdiffcur")) {
                //外币情况
                journalEntry.setAmount(entry.getBigDecimal("e_dpamt"));
                journalEntry.setLocalAmount(entry.getBigDecimal("e_dplocalamt"));
            }
            journalEntry.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));

            // Entry info is collected in both modes, but the list is only attached to a journal in
            // the combined mode below.
            journalEntryInfos.add(journalEntry);

            if (!billObject.getBoolean("isagencypersonpay")) {
                //分录生成
                List<JournalEntryInfo> entryList = new ArrayList<>();
                entryList.add(journalEntry);

                JournalInfo journal = new JournalInfo();
                // isCombine false makes the book date come from the entry's e_bookdate rather than
                // the bill's bookdate.
                setBaseValue(journal, billObject, entry, false);
                journal.setEntry(entryList);
                journal.setLocalAmount(entry.getBigDecimal("e_localamt"));
                journal.setCreditAmount(entry.getBigDecimal("e_amount"));

                journal.setBankCheckFlag(entry.getString("e_bankcheckflag"));
                // The batch number reuses the entry's bank check flag, replacing the bill-level
                // value set in setBaseValue.
                journal.setBatchNo(entry.getString("e_bankcheckflag"));
                journal.setOppUnit(entry.getString("payeename"));
                journal.setOppBank(entry.getString("payeebankname"));
                journal.setOppAcctNumber(entry.getString("payeeacctbank"));

                journal.setSourceBillEntryId(entry.getLong("id"));
                journal.setIsencryption(billObject.getBoolean("isencryption"));

                // Foreign-currency case: rate and currency come from the bill's dp fields, and the
                // credit and local amounts come from the entry's dp amounts, replacing the values
                // set above.
                if (billObject.getBoolean("isdiffcur")) {
                    journal.setExchangeRate(billObject.getBigDecimal("dpexchangerate"));
                    journal.setCurrency(billObject.getDynamicObject("dpcurrency"));
                    journal.setCreditAmount(entry.getBigDecimal("e_dpamt"));
                    journal.setLocalAmount(entry.getBigDecimal("e_dplocalamt"));

                }
                //金额>0
                if (journal.getCreditAmount().compareTo(BigDecimal.ZERO) > 0){
                    journalInfos.add(journal);
                }
            }
        }
        logger.info("ISAGENCYPERSONPAY:{}",billObject.getBoolean("isagencypersonpay"));
        // Combined mode: one journal for the whole bill, with the bill's book date and every kept
        // entry attached.
        if (billObject.getBoolean("isagencypersonpay")) {
            JournalInfo journal = new JournalInfo();
            setBaseValue(journal, billObject);
            BigDecimal actPayAmount = billObject.getBigDecimal("actpayamount");
            //分录生成
            journal.setEntry(journalEntryInfos);

            BigDecimal exchangerate = billObject.getBigDecimal("exchangerate");
            String quotation = billObject.getString("payquotation");

            // Local amount is actpayamount converted with the bill's raw exchangerate and
            // payquotation, rounded to the base currency precision. This differs from the
            // journal's own rate, which setBaseValue turns from 0 into 1.
            journal.setLocalAmount(QuotationHelper.callToCurrency(actPayAmount, exchangerate, quotation, round));
            journal.setCreditAmount(actPayAmount);
            journal.setIsencryption(billObject.getBoolean("isencryption"));

            // When currencies differ, the credit amount becomes dpamt and the local amount becomes
            // dplocalamt, so the converted value above is discarded.
            if (billObject.getBoolean("isdiffcur")) {
                //外币情况
                actPayAmount = billObject.getBigDecimal("dpamt");
                BigDecimal dpexchangerate = billObject.getBigDecimal("dpexchangerate");
                journal.setExchangeRate(dpexchangerate);
                journal.setCurrency(billObject.getDynamicObject("dpcurrency"));
                journal.setCreditAmount(actPayAmount);
                journal.setLocalAmount(billObject.getBigDecimal("dplocalamt"));
            }
            //金额>0
            if (journal.getCreditAmount().compareTo(BigDecimal.ZERO) > 0){
                journalInfos.add(journal);
            }else logger.info("journal.getCreditAmount():{}", journal.getCreditAmount());
        }

        //手续费
        getBankJournalFee(journalInfos, billObject);

        return journalInfos;
    }

    /**
     * Adds nothing when the fee is zero, the fee account or fee currency is missing, or the fee
     * payer is neither PAY nor BOTH.
     */
    private void getBankJournalFee(List<JournalInfo> list, DynamicObject billObject) {
        String feePayer = billObject.getString("feepayer");
        //手续费不为空
        if (billObject == null || billObject.getBigDecimal("fee").compareTo(BigDecimal.ZERO) == 0
                || billObject.getDynamicObject("feeactbank") == null || billObject.getDynamicObject("feecurrency") == null ||
                (!FeePayerEnum.PAY.getValue().equals(feePayer) && !FeePayerEnum.BOTH.getValue().equals(feePayer))) {
            return;
        }
        JournalInfo journal = new JournalInfo();
        journal.setAccountBank(billObject.getDynamicObject("feeactbank"));
        setBaseValue(journal, billObject);
        // The rate starts from the bill's exchangerate, with 0 treated as 1, and switches to
        // dpexchangerate for different-currency bills.
        if (billObject.getBoolean("isdiffcur")) {
            journal.setExchangeRate(billObject.getBigDecimal("dpexchangerate"));
        }
        journal.setCurrency(billObject.getDynamicObject("feecurrency"));
        // The fee's local amount is fee times the rate, without rounding. A fee of 10 at rate 7
        // gives local 70, credit 10 and debit 0.
        journal.setLocalAmount(billObject.getBigDecimal("fee").multiply(journal.getExchangeRate()));
        journal.setCreditAmount(billObject.getBigDecimal("fee"));
        journal.setDebitAmount(BigDecimal.ZERO);

        List<JournalEntryInfo> journalEntryInfos = new ArrayList<>();
        JournalEntryInfo journalEntry = new JournalEntryInfo();
        // The single entry info carries the same fee and local amount as the journal itself.
        journalEntry.setAmount(billObject.getBigDecimal("fee"));
        journalEntry.setLocalAmount(billObject.getBigDecimal("fee").multiply(journal.getExchangeRate()));
        journalEntryInfos.add(journalEntry);
        journal.setEntry(journalEntryInfos);

        list.add(journal);
    }
    /**
     * Combined form: no entry, so the book date comes from the bill's bookdate.
     */
    public void setBaseValue(JournalInfo journal,DynamicObject billObject){
       setBaseValue(journal,billObject,null,true);
    }
    /**
     * Fills the fields every journal of this bill type shares. Callers override currency, rate,
     * amounts and check flags afterwards where they differ.
     */
    public void setBaseValue(JournalInfo journal, DynamicObject billObject, DynamicObject entry, boolean isCombine) {
        Date bizDate = billObject.getDate("bizdate");
        journal.setBizDate(bizDate);
        // If the chosen source lacks the book-date property, the book date is left unset.
        if (isCombine){
            if (billObject.containsProperty("bookdate")) {
                journal.setBookDate(billObject.getDate("bookdate"));
            }
        }else {
            if (entry !=null && entry.containsProperty("e_bookdate")) {
                journal.setBookDate(entry.getDate("e_bookdate"));
            }
        }
        journal.setOrg(billObject.getDynamicObject("org"));
        journal.setDescription(billObject.getString("description"));
        journal.setCurrency(billObject.getDynamicObject("currency"));
        journal.setAccountBank(billObject.getDynamicObject("payeracctbank"));
        journal.setAccountCash(billObject.getDynamicObject("accountcash"));
        // A zero exchange rate is replaced by 1, so a fee of 10 then gets a local amount of 10
        // rather than 0.
        BigDecimal rate = billObject.getBigDecimal("exchangerate");
        if (rate.compareTo(BigDecimal.ZERO) == 0) {
            rate = BigDecimal.ONE;
        }
        journal.setExchangeRate(rate);
        journal.setSourceBillType("cas_agentpaybill");
        journal.setSource(2);
        journal.setDebitAmount(BigDecimal.ZERO);
        journal.setSourceBillNumber(billObject.getString("billno"));
        journal.setBillno(billObject.getString("billno"));
        journal.setSourceBillId(billObject.getLong("id"));
        journal.setSettlementType(billObject.getDynamicObject("settletype"));
        journal.setSettlementNumber(billObject.getString("settletnumber"));
        journal.setDirection(2);
        // The cashier is the current request user, built as a bos_user object that carries only
        // the id.
        Object userId = RequestContext.get().getUserId();
        DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"), userId);
        journal.setCashier(user);
        // Bill-level bank check flag, which per-entry journals replace with the entry's own flag.
        journal.setBankCheckFlag(billObject.getString("bankcheckflag_tag"));
        journal.setBatchNo(billObject.getString("bankcheckflag_tag"));
        journal.setPayDate(billObject.getDate("paytime"));
        journal.setPaychannel(billObject.getString("paymentchannel"));
        journal.setTraceDate(billObject.getDate("acttradedate"));
        //账期日期
        journal.setPd(billObject.getDate("paytime"));
        journal.setPreparationdate(billObject.getDate("createtime"));
        journal.setRpBaseType("cas_paymentbilltype");
        journal.setRpType(billObject.getDynamicObject("paymenttype"));
    }

    /**
     * The collection form is not supported and always throws. getJournalInfoLists handles several
     * bills.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        throw new RuntimeException("Not implemented yet");
    }

    /**
     * Returns null for a null or empty collection. Otherwise each bill id maps to its journals,
     * and a repeated id keeps the last result. errorResult is not written here, so an exception
     * from one bill stops the whole call.
     */
    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        if (billColl == null || billColl.size() == 0) {
            return null;
        }
        Map<Long, List<JournalInfo>> returns = new HashMap<>(billColl.size());
        billColl.forEach(e -> {
            List<JournalInfo> put = returns.put(e.getLong("id"), getJournalInfoList(e));
        });
        return returns;
    }
}
