/*
 * String keys for the fields, entry collections and toolbar controls of a balance adjustment form.
 * The keys fall into header, amount, two entry collections, audit and toolbar blocks. Row fields
 * carry the prefix of their collection, enter_ for ENTER_ENTRY rows and bank_ for BANK_ENTRY rows,
 * so each key shows which collection it belongs to. Toolbar keys use bar_ and btn_ prefixes.
 */
package kd.fi.cas.consts;

public class BalanceAdjustModel {
	//基本信息
	public static final String BILLNO = "billno";
	public static final String ORG = "org";
	public static final String BANKACCOUNT = "bankaccount";
	public static final String CURRENCY = "currency";
	public static final String PERIOD = "period";
	public static final String BIZDATE = "bizdate";
	public static final String BOOKDATE = "bookdate";
	public static final String ISCHECK = "ischeck";
	public static final String BILLSTATUS = "billstatus";
	public static final String BANKACCOUNTNUMBER = "bankaccountnumber";
	//金额信息
	public static final String JOURNALBALAMT = "journalbalamt";
	public static final String BANKGOTAMT = "bankgotamt";
	public static final String BANKPAYEDAMT = "bankpayedamt";
	public static final String ADJUSTJOURNALAMT = "adjustjournalamt";
	/**
	 * The statement-side keys start here and mirror the journal side above. Each block ends in its
	 * own adjusted amount key, adjustjournalamt or adjuststatementamt.
	 */
	public static final String STATMNTBALAMT = "statmntbalamt";
	public static final String ENTPRGOTAMT = "entprgotamt";
	public static final String ENTPRPAYEDAMT = "entprpayedamt";
	public static final String ADJUSTSTATEMENTAMT = "adjuststatementamt";
	//录入信息
	public static final String ENTER_ENTRY = "enter_entry";
	public static final String ENTER_BIZDATE = "enter_bizdate";
	public static final String ENTER_DESCRIPTION = "enter_description";
	public static final String ENTER_SETTLETYPE = "enter_settletype";
	public static final String ENTER_SETTLENUMBER = "enter_settlenumber";
	/**
	 * Debit and credit are separate keys on each row, and the bank rows below use the same pair
	 * under the bank_ prefix.
	 */
	public static final String ENTER_DEBITAMOUNT = "enter_debitamount";
	public static final String ENTER_CREDITAMOUNT = "enter_creditamount";
	//银行明细
	public static final String BANK_ENTRY = "bank_entry";
	/**
	 * Bank rows carry a book date as well as a business date, plus bill type and number. The
	 * enter_ rows have only a business date.
	 */
	public static final String BANK_BOOKDATE = "bank_bookdate";
	public static final String BANK_BIZDATE = "bank_bizdate";
	public static final String BANK_DESCRIPTION = "bank_description";
	public static final String BANK_BILLTYPE = "bank_billtype";
	public static final String BANK_BILLNUMBER = "bank_billnumber";
	public static final String BANK_SETTLETYPE = "bank_settletype";
	public static final String BANK_SETTLENUMBER = "bank_settlenumber";
	public static final String BANK_DEBITAMOUNT = "bank_debitamount";
	public static final String BANK_CREDITAMOUNT = "bank_creditamount";
	//审核区
	public static final String CREATOR = "creator";
	public static final String CREATETIME = "createtime";
	public static final String AUDITOR = "auditor";
	public static final String AUDITDATE = "auditdate";
	//工具栏
	public static final String BAR_SAVE = "bar_save";
	public static final String BAR_SUBMIT = "bar_submit";
	public static final String BAR_REFRESH = "bar_refresh";
	/**
	 * btn_ keys sit beside the bar_ items, so bar_submit and btn_submit are two different
	 * controls.
	 */
	public static final String BTN_SUBMIT = "btn_submit";
	public static final String BTN_UNAUDIT = "btn_unaudit";
	public static final String BAR_AUDIT = "bar_audit";
	public static final String BAR_CLOSE = "bar_close";
	public static final String BAR_PRINT = "bar_print";
	
	//其他
	public static final String ID = "id";
	/**
	 * CURRENT_PERIOD is a different key from PERIOD in the header block.
	 */
	public static final String CURRENT_PERIOD = "currentperiod";
}
