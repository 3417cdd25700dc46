/*
 * Holds one recognized bank statement page: its rows as maps keyed by the BankStatementConst
 * names, the bank account guessed for it, an outcome flag and message, and the source file and
 * page names. BankStatementImportService fills these fields one after another and then reads them
 * back. The date, time, balance, sum and count methods recompute their values from dataRows on
 * every call. Each of them returns an empty string, 0.00 or 0 when dataRows is null or empty.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行对账单实体
 */
 public class AcctBankStatement {
    public List<Map<String, Object>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<String, Object>> dataRows) {
        this.dataRows = dataRows;
    }

    public DynamicObject getPossibleBankAccount() {
        return possibleBankAccount;
    }

    public void setPossibleBankAccount(DynamicObject possibleBankAccount) {
        this.possibleBankAccount = possibleBankAccount;
    }

    /**
     * Starts false, so a statement counts as failed until setSuccess(true) is called.
     */
    private Boolean isSuccess = false;
    public Boolean getSuccess() {
        return isSuccess;
    }
    public void setSuccess(Boolean success) {
        isSuccess = success;
    }
    private String resultMessage = "";
    private DynamicObject possibleBankAccount;
    private List<Map<String, Object>> dataRows;
    private String fileName;
    private String dataPageName;
    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }



    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public String getDataPageName() {
        return dataPageName;
    }

    public void setDataPageName(String dataPageName) {
        this.dataPageName = dataPageName;
    }



    /**
     * Chooses the row whose bizdate text is smallest, because the values are compared as strings
     * and not as dates. Dates in a zero-padded year-month-day form therefore order correctly,
     * while an unpadded day such as "-9" sorts after "-10". Every row must hold a non-null
     * bizdate, because toString is called on each value.
     */
    public String getFirstBizDate(){
        if(dataRows != null && dataRows.size() > 0){
            return (dataRows.stream().min((one, another) ->
                            one.get(BankStatementConst.BIZDATE).toString()
                                    .compareTo(another.get(BankStatementConst.BIZDATE).toString()))
                    .get()).get(BankStatementConst.BIZDATE).toString();
        }
        return "";
    }



    /**
     * Uses the same string comparison as getFirstBizDate, but with max, so it returns the
     * lexically largest bizdate.
     */
    public String getLastBizDate(){
        if(dataRows != null && dataRows.size() > 0){
            return (dataRows.stream().max((one, another) ->
                            one.get(BankStatementConst.BIZDATE).toString()
                                    .compareTo(another.get(BankStatementConst.BIZDATE).toString()))
                    .get()).get(BankStatementConst.BIZDATE).toString();
        }
        return "";
    }



    /**
     * Orders transtime text in the same way as getFirstBizDate, so the result is the smallest
     * transtime string.
     */
    public String getFirstTransTime(){
        if(dataRows != null && dataRows.size() > 0){
            return (dataRows.stream().min((one, another) ->
                            one.get(BankStatementConst.TRANSTIME).toString()
                                    .compareTo(another.get(BankStatementConst.TRANSTIME).toString()))
                    .get()).get(BankStatementConst.TRANSTIME).toString();
        }
        return "";
    }



    public String getLastTransTime(){
        if(dataRows != null && dataRows.size() > 0){
            return (dataRows.stream().max((one, another) ->
                            one.get(BankStatementConst.TRANSTIME).toString()
                                    .compareTo(another.get(BankStatementConst.TRANSTIME).toString()))
                    .get()).get(BankStatementConst.TRANSTIME).toString();
        }
        return "";
    }



    /**
     * Works back from the first row to the balance before that row: balance + debit − credit, with
     * any missing field counted as zero. For example, balance 1000.00, debit 200.00 and credit
     * 50.00 give 1150.00. This treats debits as having lowered the balance and credits as having
     * raised it.
     */
    public BigDecimal getFirstBalanceAmt(){
        if(dataRows != null && dataRows.size() > 0){
            BigDecimal balanceAmt = (BigDecimal)dataRows.get(0).get(BankStatementConst.BALANCEAMT);
            BigDecimal firstRowCreditamount = (BigDecimal)dataRows.get(0).get(BankStatementConst.CREDITAMOUNT);
            BigDecimal firstRowDebitamount = (BigDecimal)dataRows.get(0).get(BankStatementConst.DEBITAMOUNT);
            return getBigDecimalValue(balanceAmt).add(getBigDecimalValue(firstRowDebitamount)).subtract(getBigDecimalValue(firstRowCreditamount));
        }
        return new BigDecimal("0.00");
    }



    /**
     * Returns the last row's stored balance as it is, with no zero substitution, so a row without
     * balanceamt yields null. The row order is whatever toOrder left in dataRows.
     */
    public BigDecimal getLastBalanceAmt(){
        if(dataRows != null && dataRows.size() > 0) {
            return  (BigDecimal)dataRows.get(dataRows.size() -1).get(BankStatementConst.BALANCEAMT);
        }

        return new BigDecimal("0.00");
    }

    /**
     * Rows without a debit add 0.00, and the sum starts from 0.00. As a result, the scale is at
     * least 2: 0.00 + 12.5 gives 12.50.
     */
    public BigDecimal getDebitAmtSum(){
        if(dataRows != null && dataRows.size() > 0) {
            return dataRows.stream().map(row -> {
                BigDecimal debitamount = (BigDecimal)row.get(BankStatementConst.DEBITAMOUNT);
                if(debitamount == null){
                    return new BigDecimal("0.00");
                }
                return debitamount;
            }).reduce(new BigDecimal("0.00"), (a, b) -> a.add(b));
        }
        return new BigDecimal("0.00");
    }

    /**
     * Mirrors getDebitAmtSum over creditamount, with the same null-as-zero rule.
     */
    public BigDecimal getCreditAmtSum(){
        if(dataRows != null && dataRows.size() > 0) {
            return dataRows.stream().map(row -> {
                BigDecimal creditamount = (BigDecimal)row.get(BankStatementConst.CREDITAMOUNT);
                if(creditamount == null){
                    return new BigDecimal("0.00");
                }
                return creditamount;
            }).reduce(new BigDecimal("0.00"), (a, b) -> a.add(b));
        }
        return new BigDecimal("0.00");
    }

    public int getRowCount(){
        if(dataRows != null && dataRows.size() > 0){
            return dataRows.size();
        }
        return 0;
    }

    /**
     * Used only by getFirstBalanceAmt, so that absent amounts take part in the arithmetic as 0.00.
     */
    private BigDecimal getBigDecimalValue(BigDecimal value){
        if(null == value){
            return new BigDecimal("0.00");
        }
        return value;
    }

    /**
     * 获取合格的文件名，即：当样表（dataPageName）与文件名同名时，则返回文件名，否则返回“文件名_数据页签名”
     */
    public String getQualifiedFileName(){
        String fname = fileName;
        if (fileName.equals(dataPageName)){
            return fileName;
        }
        // For example, file "a.xlsx" with sheet "Sheet1" gives "a.xlsx_Sheet1". CSV pages carry
        // the file name as their page name, so they return just the file name.
        return String.join("_", Arrays.asList(fileName, dataPageName));
    }
}
