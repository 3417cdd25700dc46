/*
 * String keys of the manual bank statement form cas_bankstatement_manual. They cover the filter
 * fields, the entryentity rows with their balance, the header debit and credit totals, and the
 * remaining row detail fields. The class holds only constants and no state.
 */
package kd.fi.cas.consts;

public class BankStatementManualModel {

	//过滤
	public static final String ACCOUNTBANK = "accountbank";
	public static final String CURRENCY = "currency";
	/**
	 * Debit and credit amounts have their own keys, and DEBITAMOUNTTOTAL and CREDITAMOUNTTOTAL
	 * hold the matching header totals.
	 */
	public static final String BIZDATE = "bizdate";
	public static final String DEBITAMOUNT = "debitamount";
	public static final String CREDITAMOUNT = "creditamount";
	public static final String ACCTSTATUS = "acctstatus";
	//分录 
	public static final String ENTRYENTITY = "entryentity";
	public static final String BALANCEAMT = "balanceamt";
	//头
	public static final String BANKSTATEMENT_MANUAL = "cas_bankstatement_manual";
	public static final String DEBITAMOUNTTOTAL = "debitamounttotal";//收款合计
	public static final String CREDITAMOUNTTOTAL = "creditamounttotal";//付款合计
	
	public static final String DESCRIPTION = "description";
	public static final String OPPUNITNAME = "oppunitname";
	public static final String OPPBANK = "oppbank";
	public static final String OPPACCOUNTNUMBER = "oppaccountnumber";
	public static final String SETTLEMENTTYPE = "settlementtype";
	public static final String SETTLEMENTNUMBER = "settlementnumber";
	public static final String BANKCHECKFLAG = "bankcheckflag";
	public static final String BANKDETAILNO = "bankdetailno";
	/**
	 * The value is bankvouvherno, a different field from vouchernumber below, so look up data by
	 * the value exactly as written.
	 */
	public static final String BANKVOUVHERNO = "bankvouvherno";
	public static final String SEQUENCENUMBER = "sequencenumber";
	public static final String CASHIER = "cashier";
	public static final String TRADENUMBER = "tradenumber";
	public static final String ORG = "org";
	public static final String VOUCHERNUMBER = "vouchernumber";
	
}
