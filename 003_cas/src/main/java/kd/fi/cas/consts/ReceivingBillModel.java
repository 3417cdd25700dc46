/*
 * Collects key strings as public constants, grouped by name prefix: HEAD_ and BILL_ for header
 * keys, ENTRY_ and ENTITY_ for entry keys, BAR_ for toolbar keys, and OP_ for an operation. It
 * also holds fixed value lists in two public arrays and one protected array, plus the
 * NOT_WRITE_BACK_BILLS set. Unlike the single strings, those arrays and the set are objects read
 * from this class at run time, so changes made to their contents are seen by every caller. The
 * class carries the SdkDeprecated annotation from kd.sdk.annotation.
 */
package kd.fi.cas.consts;

import java.util.HashSet;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReceivingBillModel {

	/**
	 * HEAD_PAYEE and BILL_ORG both hold org, and HEAD_PAYEEACCBANK and HEAD_ACCOUNTBANK both hold
	 * accountbank. Each pair therefore names one key, and editing one constant without the other
	 * splits them.
	 */
	public static final String HEAD_PAYEE="org";
	public static final String HEAD_PAYEEACCBANK="accountbank";

	public static final String BAR_REC = "bar_rec";
	public static final String BAR_CANCELREC = "bar_cancelrec";
	
	public static final String BILL_BILLNO="billno";
	public static final String BILL_ORG="org";
	public static final String BILL_AUDITDATE="auditdate";
	public static final String BILL_CREATETIME="createtime";
	public static final String BILL_MODIFYTIME = "modifytime";
	public static final String BILL_MODIFIER = "modifier";
	public static final String BILL_BILLSTATUS = "billstatus";
	public static final String BILL_CREATOR = "creator";
	public static final String BILL_AUDITOR = "auditor";
	
	public static final String HEAD_BIZDATE="bizdate";
	public static final String HEAD_RECEIVINGTYPE="receivingtype";
	public static final String HEAD_PAYERTYPE="payertype";
	/**
	 * final fixes only the array reference, so any code can overwrite an element and every reader
	 * then sees it. The order matters to callers that pick by position: index 0 is bd_customer and
	 * index 4 is other.
	 */
	public static final String[] HEAD_ENUMS_PAYERTYPE=new String[]{"bd_customer","bd_supplier","bos_org","bos_user","other"};
	public static final String HEAD_TXTDESCIRPTION="txt_description";
	public static final String HEAD_ISAGENT="isagent";
	public static final String HEAD_PAYEEBANK="payeebank";
	public static final String HEAD_ACCOUNTBANK="accountbank";
	public static final String HEAD_BASECURRENCY="basecurrency";
	public static final String HEAD_PAYER="payer";
	public static final String HEAD_PAYERFORMID="payerformid";
	public static final String HEAD_PAYERACCFORMID="payeraccformid";
	public static final String HEAD_PAYERACCTANK="payeracctbank";
	public static final String HEAD_BIZTYPE="biztype";
	/**
	 * Same rule as HEAD_ENUMS_PAYERTYPE: five values in a fixed order, common at index 0 through
	 * OtherRec at index 4, with elements that can be replaced at run time.
	 */
	public static final String[] HEAD_ENUMS_BIZTYPE=new String[]{"common","cash","agent","SalesRec","OtherRec"};
	public static final String HEAD_CASHIER="cashier";
	public static final String HEAD_PAYEEDATE="payeedate";
	public static final String HEAD_ACCOUNTCASH="accountcash";
	public static final String HEAD_SOURCEBILLID="sourcebillid";
	public static final String HEAD_SOURCEBILLTYPE="sourcebilltype";
	public static final String HEAD_FUNDFLOWITEM="fundflowitem";
	public static final String HEAD_CLERK="clerk";
	public static final String HEAD_BANKCHECKFLAG="bankcheckflag";
	public static final String HEAD_ISVOUCHER="isvoucher";
	public static final String HEAD_PAYERF7="f7_payer";
	public static final String HEAD_PAYERNAME="payername";
	public static final String HEAD_CUSTOMERF7="customerf7";
	public static final String HEAD_USERF7="userf7";
	public static final String HEAD_PAYEECOMPANY="payee_company";
   
	public static final String HEAD_PAYERACCTBANKF7 = "f7_payeracctbank";
	public static final String HEAD_PAYERACCTBANKNUM = "payeracctbanknum";
	public static final String HEAD_PAYERBANK="f7_payerbank";
	public static final String HEAD_PAYERBANKNAME="payerbankname";
	public static final String MATCH_FLAG = "matchflag";
	public static final String HEAD_ACTRECAMT="actrecamt";
	
	public static final String HEAD_CURRENCY="currency";
	public static final String HEAD_EXCHANGERATE="exchangerate";
	public static final String HEAD_LOCALAMT="localamt";
	
	public static final String HEAD_SETTLETYPE="settletype";
	public static final String HEAD_SETTLETNUMBER="settletnumber";
	
	public static final String HEAD_DRAFTBILL = "draftbill";
	public static final String HEAD_OPENORG = "openorg";
	
	public static final String HEAD_FEE = "fee";
	
	public static final String HEAD_REDVIRTUAL = "redvirtual";
	
	/**
	 * Holds isunclaim, the same text as RecClaimNoticeBillModel.HEAD_IS_UN_CLAIM.
	 */
	public static final String HEAD_ISUNCLAIM = "isunclaim";
	public static final String HEAD_ISFROMWRITEOFF = "isfromwriteoff";

	public static final String HEAD_SELECTDRAFTFLAG = "selectdraftflag";

	public static final String ENTRY_REALRECCOMPANY = "realreccompany";


	/**
	 * 收款单分录
	 */
	//	物料
	public static final String ENTRY_EMATERIAL="e_material";
	//	费用项目
	public static final String ENTRY_EEXPENSEITEM="e_expenseitem";
	//	应收金额
	public static final String ENTRY_ERCEIVABLEAMT="e_receivableamt";
	/**应收金额本位币*/
	public static final String ENTRY_RECEIVABLELOCAMT = "e_receivablelocamt";
	//	折扣金额
	public static final String ENTRY_EDISCOUNTAMT="e_discountamt";
	/**折扣金额本位币*/
	public static final String ENTRY_EDISCOUNTLOCAMT = "e_discountlocamt";
	//	实收金额
	public static final String ENTRY_EACTAMT="e_actamt";
	/**实收金额本位币*/
	public static final String ENTRY_ELOCALAMT = "e_localamt";
	//	资金流向项目
	public static final String ENTRY_EFUNDFLOWITEM="e_fundflowitem";
	//	已锁定金额
	public static final String ENTRY_ELOCKAMT="e_lockamt";
	// 未锁定金额
	public static final String ENTRY_EUNLOCKAMT="e_unlockamt";
	// 已结算金额
	public static final String ENTRY_ESETTLEDAMT="e_settledamt";
	// 未结算金额
	public static final String ENTRY_EUNSETTLEDAMT="e_unsettledamt";

	public static final String ENTRY_ECOREBILLTYPE="e_corebilltype";

	public static final String ENTRY_CONBILLENTITY="conbillentity";
	public static final String ENTRY_CONBILLNUMBER="conbillnumber";
	public static final String ENTRY_CONBILLROWNUM="conbillrownum";
	public static final String ENTRY_CONBILLID="conbillid";
	public static final String ENTRY_CONBILLENTRYID="conbillentryid";
	/**
	 * Protected, so it is visible only within this package and to subclasses. Like the public
	 * arrays, its single element PO can be replaced, because final covers the reference alone.
	 */
	protected static final String[]     ENTRY_ENUMS_BIZTYPE =  new String[] { "PO" };
	
	public static final String ENTRY_ECOREBILLNO="e_corebillno";
	
	public static final String ENTRY_ECOREBILLID="e_corebillid";
	public static final String ENTRY_ECOREBILLENTRYID="e_corebillentryid";
	public static final String ENTRY_CONTRACTNUMBER="contractnumber";

	
	public static final String ENTRY_ECOREBILLENTRYSEQ="e_corebillentryseq";
	// 备注
	public static final String ENTRY_EREMARK="e_remark";
	//  来源单据id
	public static final String ENTRY_ESOURCEBILLID = "e_sourcebillid";
	public static final String ENTRY_ESOURCEBILLENTRYID = "e_sourcebillentryid";
	/**
	 * 收款单结算组织
	 */
	public static final String ENTITY_SETTLEORG = "e_settleorg";
	/**
	 * 收款单支付手续费
	 */
	public static final String ENTITY_FEE = "e_fee";

	//汇率表
	public static final String HEAD_EXRATETABLE = "exratetable";
	//汇率日期
	public static final String HEAD_EXRATEDATE = "exratedate";
	/**
	 * 实际付款方
	 */
	public static final String HEAD_ITEMPAYER = "itempayer";
	/**
	 * 实际付款方类型
	 */
	public static final String HEAD_ITEMPAYERTYPE = "itempayertype";
	/**
	 * 热账标识
	 */
	public static final String HEAD_HOTACCOUNT = "hotaccount";
	/**
	 * 是否实际发生
	 */
	public static final String HEAD_CONFIRMLOGO ="confirmlogo";
	/**
	 * Holds e_claimbill, the same text as RecClaimNoticeBillModel.E_CLAIMBILL.
	 */
	public static final String ENTRY_CLAIMBILL = "e_claimbill";
	/**
	 * 收款单交易要素（户主）
	 */
	public static final String FLEX_INNERACCOUNT = "flex_inneraccount";
	public static final String HEAD_INNERACCOUNT = "inneraccount";
	public static final String HEAD_INNERACCOUNTCURRENCY = "inneraccountcurrency";
	public static final String HEAD_INNERACCOUNTAMOUNT = "inneraccountamount";
	public static final String ENTRY_BIZ_DATE = "entrybizdate";
    public static final String R_SUBMIT = "beforesubmit";
    public static final String CAS_DRAFTINFO = "cas_draftinfo"; // 收款单上的票据信息分录
	public static final String DRAFTBILLINFO = "draftbillinfo";// 票据列表
	public static final String TRANSAMOUNT="transamount";//划转金额
	public static final String PAYBILLCURRENCY = "recbillcurrency";//收款单币种
	public static final String SRCBILLTYPE = "srcbilltype";//来源单据类型
	public static final String SRCBILLINDEX = "srcbillindex";//来源单据分录分录号
	public static final String DRAFTBILLLOGID = "draftbilllogid";//票据汇兑申请日志分录Id
	
	//多票据：实体标识
	public static final String HOTED_RECV_NUM = "hotedrecvnum";
	//多票据：字段标识:id
	public static final String HOTED_REC_VID = "hotedrecvid";
	
	/**
	 * The value is receivingtype with an e_ prefix, pairing in text with HEAD_RECEIVINGTYPE, while
	 * HEAD_MULTIRECEIVINGTYPE is a separate header key.
	 */
	public static final String ENTRY_E_RECEIVINGTYPE = "e_receivingtype";
	public static final String HEAD_MULTIRECEIVINGTYPE = "multireceivingtype";
	// 退款id 用于退款的退款单和付款单关联
	public static final String HEAD_REFUNDDETAILID = "refunddetailid";
	
	 /**
     * 单据分录执行写回，主动调服务的套件业务编码集合
     */
    public static final Set<String> NOT_WRITE_BACK_BILLS = new HashSet<String>() {
        {
            // Double-brace initialisation makes this set an anonymous HashSet subclass, filled by
            // its instance initialiser when the class loads. It stays a plain mutable HashSet, so
            // an add or remove anywhere changes membership for every caller.
            this.add("pmct_incomeapply");
            this.add("sm_salorder");
            this.add("fr_glreim_bill");
            this.add("ar_finarbill");
            // Besides the four business codes, the set holds the empty string, a single space and
            // null. So contains(""), contains(" ") and contains(null) all return true, and a blank
            // or missing code counts as a member; HashSet allows the one null element without
            // error.
            this.add("");
            this.add(" ");
            this.add(null);
            
        }
    };
	/**热账生成凭证操作*/
	public static final String OP_HOT_BILL_GENERATE_VOUCHER = "hotbillgeneratevoucher";
	public static final String HEAD_ISHISTORY="ishistory";
	public static final String TANS_STATUS = "transstatus";
}
