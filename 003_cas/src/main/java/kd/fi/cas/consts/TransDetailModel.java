/*
 * Holds string constants for one record type's tables, tags, buttons, fields and operations, so
 * callers refer to each key by name instead of typing the literal. Some values are dotted paths
 * that pass through referenced fields; the rest are single keys. No logic runs here, and each
 * value must match its key exactly, including case, because the string itself is what gets
 * compared.
 */
package kd.fi.cas.consts;

/**
 * 提供常量声明条件，方便引用，减少硬编码
 */
public class TransDetailModel {
	/**
	 * 表格标识
	 */
	/**
	 * 修改金额分录
	 */
	public static final String TBL_UPDATE_AMOUNT = "tblupadteamount";
	/**
	 * 自动修改金额分录
	 */
	public static final String TBL_AUTO_UPDATE_AMOUNT = "autoupdateamount";
	/**
	 * 标签
	 */
	/**
	 * 线上对账单标签
	 */
	public static final String BAR_ONLINE = "bar_online";
	/**
	 * 导出对账单标签
	 */
	public static final String BAR_EXPORT = "bar_export";
	/**
	 * 生成回单按钮
	 */
	public static final String BTN_RECEIPT = "receipt";
	
	/**
	 * 公共字段
	 */
	
	public static final String ACCOUNTBANK_BANK_NAME = "accountbank.bank.name";
	/**银行类别*/
	public static final String BANK_CATE_NAME = "bank.bank_cate.name";
	/**银行类别ID*/
	public static final String BANK_CATE_ID = "bank.bank_cate.id";
	/**
	 * Like the bank name and bank category paths above, these values are dotted, with each segment
	 * naming one step through a referenced field; renaming any segment changes the whole key.
	 */
	public static final String ACCOUNTBANK_BANK_ID = "accountbank.bank.id";
	public static final String ACCOUNTBANK_BANKACCOUNTNUMBER = "accountbank.bankaccountnumber";
	public static final String COMPANY_ID = "company.id";
	public static final String ACCOUNTBANK_ID = "accountbank.id";
	
	/**
	 * OP_TRANSUP and OP_CANCELTRANSUP form a pair, as do the transfer-out, bank and claim
	 * operations below; in every pair the cancel key is the plain key with the prefix cancel
	 * added.
	 */
	public static final String OP_TRANSUP = "transup";
	
	public static final String OP_CANCELTRANSUP = "canceltransup";
	/**
	 * 转出按钮
	 */
	public static final String OP_TRANSDOWN = "transdown";
	/**
	 * 取消转出按钮
	 */
	public static final String OP_CANCELTRANSDOWN = "canceltransdown";
	
	public static final String OP_BANKWITHHOLDING = "bankwithholding";
	/**
	 * 取消转银行交易状态
	 */
	public static final String OP_CANCELBANKWITHHOLDING = "cancelbankwithholding";
	/**
	 * 认领按钮
	 */
	public static final String OP_RECERED = "recered";
	/**
	 * 取消认领按钮
	 */
	public static final String OP_CANCELRECERED = "cancelrecered";
	/**
	 * 明细
	 */
	public static final String DETAIL = "detail";
	/**
	 * 明细主键
	 */
	public static final String DETAILID = "detailid";
	/**
	 * 更新时间字段
	 */
	public static final String MODIFYTIME = "modifytime";
	/**
	 * 贷方金额
	 */
	public static final String CREDITAMOUNT = "creditamount";
	/**
	 * 借方金额
	 */
	public static final String DEBITAMOUNT = "debitamount";
	
	/**
	 * 交易余额
	 */
	public static final String TRANSBALANCE = "transbalance";
	/**
	 * 交易时间
	 */
	public static final String BIZTIME = "biztime";
	/**
	 * 对方单位
	 */
	public static final String OPPUNIT = "oppunit";
	/**
	 * 对方银行账号
	 */
	public static final String OPPBANKNUMBER = "oppbanknumber";
	/**
	 * 对方开户行
	 */
	public static final String OPPBANK = "oppbank";
	/**
	 * 数据导入标识
	 */
	public static final String ISDATAIMPORT = "isdataimport";
	/**
	 * 是否已转入
	 */
	public static final String ISTRANSUP = "istransup";
	/**
	 * 是否已转出
	 */
	public static final String ISTRANSDOWN = "istransdown";
	/**
	 * 是否认领
	 */
	public static final String ISRECED = "isreced";
	/**
	 * 是否转银行交易
	 */
	public static final String ISBANKWITHHOLDING = "isbankwithholding";
	/**
	 * 是否多退少补标识
	 */
	public static final String ISKDRETFLAT = "iskdretflag";
	/**
	 * 银行对账状态
	 */
	public static final String BANKCHECKFLAG = "bankcheckflag";
	/**
	 * 是否下载至网银流水
	 */
	public static final String ISDOWNTOBANKSTATE = "isdowntobankstate";
	/**
	 * RECEIPTNO's value is the only one in this class with an upper-case letter, so a lower-cased
	 * receiptno is a different key and will not match it.
	 */
	public static final String BIZTYPE = "biztype";
	public static final String RECEIPTNO = "receiptNo";
	public static final String DATASOURCE = "datasource";
	public static final String BIZREFNO = "bizrefno";
	public static final String SORTNO = "sortno";
	
	/**
	 * The name segment after the dot selects the referenced company's name, while COMPANY_ID above
	 * selects the id from the same reference.
	 */
	public static final String COMPANYNAME="company.name";
	public static final String RECEREDTYPE="receredtype";
	public static final String DESCRIPTION="description";
	public static final String BIZDATE="bizdate";
	/******* 金融组织机构类型 ****/
	public static final String KEY_FINORGTYPE_TYPE="finorgtype.type";
	/**
	 * 对账单明细交易流水号
	 */
	public static final String BANKDETAILNO="bankdetailno";
	/**
	 * 结算单据编号
	 */
	public static final String BUSINESSBILLNUM = "businessbillnum";
	
}
