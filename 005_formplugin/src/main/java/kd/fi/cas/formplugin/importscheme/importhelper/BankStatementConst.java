/*
 * Names the keys under which the rows of an AcctBankStatement store their fields, so that the
 * readers, recognizers and AcctBankStatement agree on them.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

public class BankStatementConst {
    /**
     * AcctBankStatement reads DEBITAMOUNT, CREDITAMOUNT, BIZDATE, TRANSTIME and BALANCEAMT
     * directly. It expects BigDecimal values under the amount and balance keys, and values whose
     * text orders correctly under the date and time keys.
     */
    public static final String DEBITAMOUNT = "debitamount";
    public static final String CREDITAMOUNT = "creditamount";
    public static final String CREDIT_OR_DEBIT = "credit_or_debit";
    public static final String BIZDATE = "bizdate";
    public static final String TRANSTIME = "transtime";
    public static final String BALANCEAMT = "balanceamt";
    public static final String CREDIT_FLAG = "credit_flag";
    public static final String DEBIT_FLAG = "debit_flag";
    public static final String FILE_FIELD_DELIMITER = ";";

    public static final String RECEIPT_EXPENDITURE_FLAG = "credit_debit_flag";
    public static final String OPPUNITNAME = "oppunitname";
    public static final String OPPACCOUNTNUMBER = "oppaccountnumber";
    public static final String OPPBANK = "oppbank";

    public static final String PAYERNAME = "payername";
    public static final String PAYERACCOUNTNUMBER = "payeraccountnumber";
    public static final String PAYERBANK = "payerbank";

    public static final String PAYEENAME = "payeeName";
    public static final String PAYEEACCOUNTNUMBER = "payeeaccountnumber";
    public static final String PAYEEBANK = "payeebank";

    public static final String DESCRIPTION = "description";
    public static final String SETTLEMENTTYPE = "settlementtype";
    public static final String SETTLEMENTNUMBER = "settlementnumber";
    public static final String BANKCHECKFLAG = "bankcheckflag";
    public static final String BANKVOUVHERNO = "bankvouvherno";


    public static final String CASHIER = "cashier";
    public static final String TRADENUMBER = "tradenumber";
    public static final String RATESDATE = "ratesdate";
    public static final String SEQUENCENUMBER = "sequencenumber";
    public static final String USE = "use";
    public static final String POSTSCRIPT = "postscript";
    public static final String NOTE = "note";


}
