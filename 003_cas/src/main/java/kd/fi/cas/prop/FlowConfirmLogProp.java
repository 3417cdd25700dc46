/*
 * Lists field keys of the flow confirmation log: header fields for the operation, the bank journal
 * it concerns and the linked business bill, the amounts, the match rule, and an entry whose rows
 * point to detail records by id and number. Several values, such as billno, org and currency,
 * equal keys in other classes, but they are separate constants, so changing one here does not
 * change the others.
 */
package kd.fi.cas.prop;

public class FlowConfirmLogProp {

	/* 流水确认日志表 */
	// 操作类型
	public static final String OPTYPE = "optype";
	// 操作时间
	public static final String OPTIME = "optime";
	// 操作人
	public static final String CREATOR = "creator";
	// 单据状态
	public static final String BILLSTATUS = "billstatus";
	// 银行流水编号
	public static final String BILLNO = "billno";
	// 银行账户
	public static final String ACCOUNTBANK = "accountbank";
	// 币别
	public static final String CURRENCY = "currency";
	// 交易流水号
	public static final String TRACEID = "traceid";
	// 业务对象
	public static final String BIZOBJECT = "bizobject";
	// 单据类型
	public static final String BILLTYPE = "billtype";
	// 业务关联单据ID
	public static final String BIZBILLID = "bizbillid";
	// 业务关联单据编号
	public static final String BIZBILLNO = "bizbillno";
	// 业务组织
	public static final String ORG = "org";
	// 收款金额
	public static final String RECAMOUNT = "recamount";
	// 付款金额
	public static final String PAYAMOUNT = "payamount";
	//业务日期
	public static final String BIZDATE = "bizdate";
	// 匹配规则
	public static final String MATCHRULE = "matchrule";
	// 分录
	public static final String ENTRYENTITY = "entryentity";
	// 明细主键
	public static final String DETAILID = "detailid";
	// 明细单据编号
	public static final String DETAILNUM = "detailnum";

}
