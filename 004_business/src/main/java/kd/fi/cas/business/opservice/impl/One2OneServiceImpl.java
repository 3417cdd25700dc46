/*
 * Automatically pairs bank statement rows with bank journal rows one to one, using the
 * reconciliation scheme held by the base class. doCheck counts the statements and either checks
 * them all in one pass or walks them in ascending amount order. In that walk it cuts them into
 * batches of onceCount ids, and each batch gets a journal filter bounded by the batch's lowest and
 * highest amount. doCheckSingle pairs each statement with an unchecked, equal and opposite journal
 * that meets the enabled conditions, preferring the closest business date. It collects result and
 * entry rows and hands them to updateTable once per batch.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.AbstractBankVCCheckService;
import kd.fi.cas.business.pojo.BankVCCheckInfo;
import kd.fi.cas.util.DateUtils;

public class One2OneServiceImpl extends AbstractBankVCCheckService{
    /**
     * When true, the scheme's optional conditions (dates, description, counterparty, settlement
     * number and type) are skipped, and only amount and direction decide a match.
     */
    private boolean noSelectedItem;

    public One2OneServiceImpl(boolean noSelectedItem){
        this.noSelectedItem=noSelectedItem;
    }

    @Override
    public void doCheck(BankVCCheckInfo checkInfo) {
        super.doCheck(checkInfo);
        // super.doCheck runs before any query here; the base filter, onceCount, checkScheme and
        // result fields used below all come from the inherited class.
        int totalCount = getTotalCount(null);
        if (totalCount <= 0) { //如果银行对账单数据为0
            return;
        }else if(totalCount<=onceCount){
            QFilter singleFilter = getBaseFilter();
            // The data fits in one pass, so the same base filter selects both the statements and
            // the journals.
            this.doCheckSingle(singleFilter,singleFilter);
        }else { //如果对账单数据大于对账方案配置值
            QFilter tmpFilter = getBaseFilter();
            DataSet stateSet = null;
            try {
                // Only the id and the combined amount are read, sorted by
                // creditamount+debitamount, so each batch covers a contiguous amount range.
                stateSet=QueryServiceHelper.queryDataSet(this.getClass() + " checkSingle", "cas_bankstatement", "id,creditamount+debitamount as sumamount", tmpFilter.toArray(),"creditamount+debitamount");
                // 按对账方案构建最小对账粒度
                Iterator<Row> stateRows = stateSet.iterator();
                BigDecimal tempSumAmount=null;
                int dataCount=0;
                // Holds the ids of the statements in the current batch and is replaced after each
                // full batch.
                List<Long> stateIdList=new ArrayList<Long>();
                Row stateRow=null;
                BigDecimal beginAmount=null,endAmount=null;
                while(stateRows.hasNext()){
                    stateRow=stateRows.next();
                    stateIdList.add(stateRow.getLong("id"));
                    // The first row's amount opens the first batch's range.
                    if(++dataCount==1){
                        beginAmount=stateRow.getBigDecimal("sumamount");
                    }
                    tempSumAmount=stateRow.getBigDecimal("sumamount");
                    // Every onceCount rows close a batch. Example with onceCount 2 and amounts 10,
                    // 20, 30: the first batch takes the rows 10 and 20 with journals from 10 to
                    // 20, and the next range starts at 20.
                    if(dataCount% onceCount==0){
                        endAmount=tempSumAmount;
                        tmpFilter=new QFilter("id", "in", stateIdList);
                        // Journals are filtered by amount range rather than by id, so each batch
                        // sees every journal whose amount lies in its range.
                        QFilter journalFilter = getBaseFilter().and("creditamount+debitamount", ">=", beginAmount).and("creditamount+debitamount", "<=",endAmount);
                        this.doCheckSingle(tmpFilter, journalFilter);
                        stateIdList=new ArrayList<Long>();
                        // The next range starts at this batch's upper bound, so journals with
                        // exactly that amount fall into both adjacent ranges.
                        beginAmount=endAmount;
                    }

                }
                // Rows left over after the last full batch form a final, shorter batch that ends
                // at the last amount read; in the example above, row 30 with journals from 20 to
                // 30.
                if(stateIdList.size()>0){
                    endAmount=tempSumAmount;
                    tmpFilter=new QFilter("id", "in", stateIdList);
                    QFilter journalFilter = getBaseFilter().and("creditamount+debitamount", ">=", beginAmount).and("creditamount+debitamount", "<=",endAmount);
                    this.doCheckSingle(tmpFilter, journalFilter);
                }
            }finally {
                // The data set is closed even when a batch check throws.
                if (stateSet != null){
                    stateSet.close();
                }
            }
        }

    }


    /**
     * Checks one batch: statements come from stateFilter and journals from journalFilter, both
     * sorted ascending by credit plus debit. A journal's ischeck flag, set in memory once it is
     * paired, keeps it from pairing twice within the batch.
     */
    protected void doCheckSingle(QFilter stateFilter,QFilter journalFilter) {

        String selector="id,org,accountbank,currency,bizdate,creditamount,debitamount,settlementtype,settlementnumber,description,oppunit,bankcheckflag,ischeck";
        DynamicObjectCollection stateColl = QueryServiceHelper.query(this.getClass() + " checkSingle", "cas_bankstatement", selector, stateFilter.toArray(), "creditamount+debitamount");
        DynamicObjectCollection journalColl = QueryServiceHelper.query(this.getClass() + " checkSingle", "cas_bankjournal", selector + ",bankcheckflag_tag,bookdate", journalFilter.toArray(), "creditamount+debitamount");

        //构造对账结果集
        List<Object[]> paramsList = new ArrayList<Object[]>();
        List<Object[]> entryParamsList = new ArrayList<Object[]>();
        Set<Long> stateIdset = new HashSet<Long>();
        Set<Long> journalIdset = new HashSet<Long>();

        // With either side empty nothing can pair, so the method returns before writing anything.
        if (stateColl.size() <= 0 || journalColl.size() <= 0) {
            return;
        }

        int size = stateColl.size();
        for (int i = 0; i < size; ++i) {
            DynamicObject state = stateColl.get(i);
            BigDecimal stateCredit = state.getBigDecimal("creditamount");
            BigDecimal stateDebit = state.getBigDecimal("debitamount");
            // stateSum is the row's total amount, which the journal scan uses to stop early.
            BigDecimal stateSum = stateCredit.add(stateDebit);

            List<DynamicObject> matchedJournalList = null;
            //找出对账结果
            int jSize = journalColl.size();
            for (int j = 0; j < jSize; ++j) {
                DynamicObject journal = journalColl.get(j);
                // Journals already reconciled, or paired earlier in this batch, are skipped.
                if (journal.getBoolean("ischeck")){
                    continue;
                }
                BigDecimal journalCredit = journal.getBigDecimal("creditamount");
                BigDecimal journalDebit = journal.getBigDecimal("debitamount");
                BigDecimal journalSum = journalCredit.add(journalDebit);

                if (journalSum.compareTo(stateSum) > 0){ //按金额升序，后续数据已无法匹配
                    break;
                }
                //匹配方向相反的数据行
                if (stateCredit.compareTo(journalDebit) == 0 &&
                        stateDebit.compareTo(journalCredit) == 0) {

                    // The list is created on the first amount match even if the conditions below
                    // reject that journal; the size check after the loop handles a list left
                    // empty.
                    if(null==matchedJournalList){
                        matchedJournalList = new ArrayList<DynamicObject>();
                    }

                    //当按勾选条件进行匹配对账时
                    boolean isMatch=true;
                    // Each enabled condition is ANDed in, and a missing value on either side fails
                    // that condition.
                    if(!this.noSelectedItem){

                        if (checkScheme.getBoolean("isbizdate")) {
                            // Dates are compared as yyyy-MM-dd text, so different times on the
                            // same day still match.
                            isMatch=isMatch&&state.getDate("bizdate")!=null&&journal.getDate("bizdate")!=null&&strEqual(DateUtils.formatString(state.getDate("bizdate"), "yyyy-MM-dd"), DateUtils.formatString(journal.getDate("bizdate"), "yyyy-MM-dd"));
                        }

                        // The day tolerance applies only when a positive day count is configured.
                        if (checkScheme.getBoolean("isdatediff") && checkScheme.getInt("datediffcount") > 0) {
                            isMatch=isMatch&&state.getDate("bizdate")!=null&&journal.getDate("bizdate")!=null&&dateDiff(state.getDate("bizdate"), journal.getDate("bizdate"), checkScheme.getInt("datediffcount"));
                        }

                        if (checkScheme.getBoolean("isdescription")) {
                            isMatch=isMatch&&state.getString("description")!=null&&journal.getString("description")!=null&&strEqual(state.getString("description"), journal.getString("description"));
                        }

                        if (checkScheme.getBoolean("isoppunit")) {
                            isMatch=isMatch&&state.getString("oppunit")!=null&&journal.getString("oppunit")!=null&&(strEqual(state.getString("oppunit"), journal.getString("oppunit")));
                        }

                        if (checkScheme.getBoolean("issettlenum4auto")) {
                            isMatch=isMatch&&state.getString("settlementnumber")!=null&&journal.getString("settlementnumber")!=null&&strEqual(state.getString("settlementnumber"), journal.getString("settlementnumber"));
                        }

                        if (checkScheme.getBoolean("issettlementtype")) {
                            // A settlement type id of 0 on either side counts as missing and
                            // fails.
                            isMatch=isMatch&&state.getLong("settlementtype")!=0&&journal.getLong("settlementtype")!=0&&(state.getLong("settlementtype")==journal.getLong("settlementtype"));
                        }
                    }

                    if(isMatch) {
                        matchedJournalList.add(journal);
                    }

                }
            }

            // The candidate with the smallest absolute bizdate gap wins; because the comparison is
            // strict, the first such candidate in amount order wins a tie. Example: gaps of 3, 1
            // and 1 days pick the second candidate.
            if(null!=matchedJournalList&&matchedJournalList.size()>0){
                int minDiffIndex=-1;
                long dateDiff=Long.MAX_VALUE;
                for(int j=0;j<matchedJournalList.size();j++){
                    DynamicObject journal = matchedJournalList.get(j);
                    long nextDateDiff=Math.abs(state.getDate("bizdate").getTime() - journal.getDate("bizdate").getTime());
                    if(nextDateDiff<dateDiff){
                        dateDiff=nextDateDiff;
                        minDiffIndex=j;
                    }
                }
                // These flags change only the loaded objects; the journal flag makes later
                // statements in this batch skip that journal.
                state.set("ischeck", true);
                matchedJournalList.get(minDiffIndex).set("ischeck", true);

                addSingleVCResult(paramsList,entryParamsList,state,matchedJournalList.get(minDiffIndex),stateIdset,journalIdset);
            }
        }

        // The batch's results are passed to updateTable in one call after the loop, even when no
        // pair was found.
        updateTable(paramsList,entryParamsList,stateIdset,journalIdset);
    }

    /**
     * Builds one result header and two entry rows that share a new id from the t_cas_checkedresult
     * sequence, and records both source ids for updateTable.
     */
    private void addSingleVCResult(List<Object[]> paramsList,List<Object[]> entryParamsList,DynamicObject state,DynamicObject journal,Set<Long> stateIdset,Set<Long> journalIdset) {
        //构建对账结果记录
        long id = DB.genLongId("t_cas_checkedresult");
        // Ten named parameters fill the header; the inherited accountBankId, currencyId, checkType
        // and checkDate are the same for every pair.
        SqlParameter[] params = new SqlParameter[10];
        params[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, id);
        params[1] = new SqlParameter(":faccountbankid", java.sql.Types.BIGINT, accountBankId);
        params[2] = new SqlParameter(":fcurrencyid", java.sql.Types.BIGINT, currencyId);
        params[3] = new SqlParameter(":fchecktype", java.sql.Types.VARCHAR, checkType);

        long stateId = state.getLong("id");
        long stateOrgId = state.getLong("org");
        // The direction is debit whenever the debit amount is non-zero, otherwise credit.
        BigDecimal stateAmount = state.getBigDecimal("debitamount").signum() != 0 ? state.getBigDecimal("debitamount") : state.getBigDecimal("creditamount");
        // Example: debit 0 and credit 150 give amount 150 with direction credit.
        String stateDirection = state.getBigDecimal("debitamount").signum() != 0 ? "debit" : "credit";

        addEntryResult(state, "cas_bankstatement", stateId, entryParamsList, id, stateOrgId);
        stateIdset.add(stateId);

        long journalId = journal.getLong("id");
        long journalOrgId = journal.getLong("org");
        BigDecimal journalAmount = journal.getBigDecimal("debitamount").signum() != 0 ? journal.getBigDecimal("debitamount") : journal.getBigDecimal("creditamount");
        String journalDirection = journal.getBigDecimal("debitamount").signum() != 0 ? "debit" : "credit";

        addEntryResult(journal, "cas_bankjournal", journalId, entryParamsList, id, journalOrgId);
        journalIdset.add(journalId);

        // The company id is taken from the statement's org, not the journal's.
        params[4] = new SqlParameter(":fcompanyid", java.sql.Types.BIGINT, stateOrgId);
        params[5] = new SqlParameter(":fstateAmount", java.sql.Types.DECIMAL, stateAmount);
        params[6] = new SqlParameter(":fjournalAmount", java.sql.Types.DECIMAL, journalAmount);
        params[7] = new SqlParameter(":fstateDirection", java.sql.Types.VARCHAR, stateDirection);
        params[8] = new SqlParameter(":fjournalDirection", java.sql.Types.VARCHAR, journalDirection);

        params[9] = new SqlParameter(":fcheckdate", java.sql.Types.DATE, checkDate);
        paramsList.add(params); //保存记录对账单和银行日记账的关系
    }

    /**
     * Compares whole days: the millisecond gap is divided by 86,400,000 and truncated, so 2 days
     * 23 hours counts as 2; the result is true when that is within dateDiff.
     */
    private static boolean dateDiff(Date date1, Date date2, int dateDiff) {
        int diff = Math.abs((int) ((date1.getTime() - date2.getTime()) / (24*3600 * 1000)));
        return diff <= dateDiff;
    }

    /**
     * 比较2个字符串是否相等
     */
    private static boolean strEqual(String str1, String str2) {
        // Null and empty strings never match, not even each other, so a condition on a field left
        // blank on both sides fails.
        if (str1 == null) str1 = "";
        if (str2 == null) str2 = "";

        if (str1.equals("") || str2.equals("")) {
            return false;
        }
        return str1.equals(str2);
    }

}
