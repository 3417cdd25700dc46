/*
 * Defines the string keys that name a payment bill's toolbar buttons, its header fields and its
 * entry fields, plus arrays that list the allowed values for some enumerated fields. The class
 * holds no state and no methods. Every member is a static final constant. The String keys are
 * compile-time constants that Java inlines into the code reading them, so changing a literal means
 * recompiling that code. Some keys are declared twice under different names; for example,
 * HEAD_FUNDFLOWITEM and HEAD_FUNFLOWITEM both hold fundflowitem. Any static keys BillDataModel
 * declares can also be reached through this class's name.
 */
package kd.fi.cas.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The class carries the SDK deprecation annotation from kd.sdk.annotation, but its constants stay
 * readable as static members and have no instance state.
 */
@SdkDeprecated
public class PaymentBillModel extends BillDataModel {
    /** 新增 */
    public final static String BAR_NEW = "bar_new";
    /** 暂存 */
    public final static String BAR_SAVE = "bar_save";
    /** 申请 */
    public final static String BAR_SUBMIT = "bar_submit";
    /** 撤销 */
    public final static String BAR_UNSUBMIT = "bar_unsubmit";
    /** 申请并新增 */
    public final static String BAR_SUBMITANDNEW = "bar_submitandnew";
    /** 删除 */
    public final static String BAR_DEL = "bar_del";
    /** 打印 */
    public final static String BAR_PRINT = "bar_print";
    /** 审批 */
    public final static String BAR_AUDIT = "bar_audit";
    /** 反审批 */
    public final static String BAR_UNAUDIT = "bar_unaudit";
    /** 申请付款 */
    public final static String BAR_PAY = "bar_pay";
    /** 取消付款 */
    public final static String BAR_CANCELPAY = "bar_cancelpay";
    /** 提交银行 */
    public final static String BAR_BEFORESUBMIT = "bar_beforesubmit";
    /** 确认付款 */
    public final static String BAR_COMMITBE = "bar_commitbe";

    /**
     * The literal bizdate is what matters when a field is matched. Renaming the constant is
     * harmless, but changing the literal breaks any code that spells bizdate directly instead of
     * using this constant.
     */
    public final static String HEAD_BIZDATE = "bizdate";
    /**
     * This is the header payment type key. The entry-level key is ENTRY_E_PAYMENTTYPE, which holds
     * e_paymenttype, so header and entry values go under different names.
     */
    public final static String HEAD_PAYMENTTYPE = "paymenttype";
    //收款方类型
    public final static String HEAD_PAYEETYPE = "payeetype";
    public final static String DRAFTAMTTOTAL = "draftamttotal";
    /**
     * The five allowed payee type values, in this order: four entity codes, then the literal
     * other. A membership test compares exact strings, so case and underscores must match.
     */
    public final static String[] ENUMS_PAYEETYPE = new String[] { "bos_org", "bd_supplier", "bd_customer",
            "bos_user", "other" };
    //描述
    public final static String HEAD_DESCRIPTION = "description";
    //现金流量项目
    public final static String HEAD_FUNDFLOWITEM = "fundflowitem";
    //付款方式
    public final static String HEAD_PAYMENTMODE = "paymentmode";
    /**
     * The two allowed payment mode values, both upper case. The literal CASH also appears in
     * ENUMS_ENTRANCE, so one string can be a valid value for two different fields.
     */
    public final static String[] ENUMS_PAYMENTMODE = new String[] { "CASH", "CREDIT" };
    //单据类型
    public final static String HEAD_BILLTYPE = "billtype";
    //付款金额
    public final static String HEAD_ACTPAYAMT = "actpayamt";
    //币别
    public final static String HEAD_CURRENCY = "currency";
    //本位币
    public final static String HEAD_BASECURRENCY = "basecurrency";
    /**
     * This is the header local-currency amount key. Its entry counterpart, ENTRY_ACTAMTLOC, is
     * e_localamt, which is the same word with the e_ prefix.
     */
    public final static String HEAD_LOCALAMT = "localamt";
    //汇率
    public final static String HEAD_EXCHANGERATE = "exchangerate";
    //汇率日期
    public final static String HEAD_EXRATEDATE = "exratedate";
    //汇率表
    public final static String HEAD_EXRATETABLE = "exratetable";
    /**
     * The key payeracctcash has no HEAD_ prefix. It pairs with HEAD_PAYERACCTBANK (payeracctbank),
     * just as HEAD_PAYEEACCTCASH (payeeacctcash) pairs with HEAD_PAYEEACCTBANK (payeeacctbank),
     * with payee in place of payer.
     */
    public final static String ACCOUNTCASH = "payeracctcash";
    //结算方式
    public final static String HEAD_SETTLETYPE = "settletype";
    //结算号
    public final static String HEAD_SETTLENUMBER = "settletnumber";
    public final static String HEAD_USAGE = "usage";
    //收款人
    public final static String HEAD_PAYEENAME = "payeename";
    //收款银行号
    public final static String HEAD_PAYEEBANKNUM = "payeebanknum";
    //收款账户开户行名称
    public final static String HEAD_RECACCBANKNAME = "recaccbankname";
    /**
     * The key itempayee is separate from HEAD_PAYEE (payee) and HEAD_PAYEENAME (payeename). All
     * three are distinct literals, so one cannot stand in for another in a field lookup.
     */
    public final static String HEAD_ITEMPAYEE = "itempayee";
    //收款人开户银行
    public final static String HEAD_PAYEEBANK = "payeebank";
    //收款人开户行
    public final static String HEAD_PAYEEBANKNAME = "payeebankname";
    //收款人开户行账号（累计行号）
    public final static String HEAD_RECBANKNUMBER = "recbanknumber";
    /**
     * The key reccountry is separate from HEAD_PAYCOUNTRY (paycountry) and HEAD_PROXYBEBANKCOUNTRY
     * (proxybebankcountry). These are three distinct country keys.
     */
    public final static String HEAD_RECCOUNTRY = "reccountry";
    public final static String HEAD_PAYERACCTBANK = "payeracctbank";
    public final static String HEAD_PAYERBANK = "payerbank";
    public final static String HEAD_PAYEEFORMID = "payeeformid";
    /**
     * The key expectdate is declared without the HEAD_ prefix, as are DRAFTAMTTOTAL, ACCOUNTCASH
     * and SUBMIT. A constant's prefix therefore does not decide which field is meant; only its
     * literal does.
     */
    public final static String EXPECTDATE = "expectdate";
    public final static String HEAD_PAYEE = "payee";
    //来源类型
    public final static String HEAD_SOURCETYPE = "sourcetype";
    /**
     * The eighteen allowed source type codes. All are upper case except the last one, pmct, so an
     * exact-case comparison must use that entry in lower case.
     */
    public final static String[] ENUMS_SOURCETYPE = new String[] { "CAS", "AP", "AR", "ER", "BE", "PM", "FCA", "CFM",
            "FR", "IFM", "OM", "CIM", "FS", "LC", "TM", "CDM", "FL", "pmct" };
    /**
     * The header key sourcebilltype is separate from the entry key ENTRY_COREBILLTYPE
     * (e_corebilltype). The only value listed for the entry key in ENTRY_ENUMS_COREBILLTYPE is PO.
     */
    public final static String HEAD_SOURCEBILLTYPE = "sourcebilltype";
    /**
     * The header has this source id key, and entry rows have their own keys: ENTRY_SOURCEBILLID
     * (e_sourcebillid) and ENTRY_SOURCEBILLENTRYID (e_sourcebillentryid).
     */
    public final static String HEAD_SOURCEBILLID = "sourcebillid";
    public final static String HEAD_CASHIER = "cashier";
    public final static String HEAD_PAYDATE = "paydate";
    //入口类型
    public final static String HEAD_ENTRANCE = "entrance";
    /**
     * The seven allowed entrance codes, all upper case, matched by exact string.
     */
    public final static String[] ENUMS_ENTRANCE = new String[] { "AP", "ER", "OTR", "SYN", "SPAN", "CASH", "DCEP" };
    public final static String HEAD_PAYEEACCFORMID = "payeeaccformid";
    public final static String HEAD_PAYEEACCTBANK = "payeeacctbank";
    public final static String HEAD_PAYEEACCTCASH = "payeeacctcash";
    //收款人省份
    public final static String HEAD_RECPROVINCE = "recprovince";
    //收款人城市
    public final static String HEAD_RECCITY = "reccity";
    /**
     * The key iscommitbe relates to the button key BAR_COMMITBE (bar_commitbe) only by text. Each
     * is a separate literal, and neither is built from the other.
     */
    public final static String HEAD_ISCOMMITBE = "iscommitbe";
    public final static String HEAD_BATCHSEQID = "batchseqid";
    public final static String HEAD_DETAILSEQID = "detailseqid";
    public final static String HEAD_BANKPAYINGID = "bankpayingid";
    public final static String HEAD_COMMITBETIME = "commitbetime";
    public final static String HEAD_BANKPAYSTATUS = "bankpaystatus";
    /**
     * The seven allowed bank pay status codes. Unlike the other value arrays, this one is
     * protected, so only subclasses and classes in kd.fi.cas.consts can see it, while
     * HEAD_BANKPAYSTATUS itself is public.
     */
    protected final static String[] ENUMS_BANKPAYSTATUS = new String[] { "OP", "OS", "BP", "TS", "TF", "NC", "OF" };
    public final static String HEAD_BANKRETURNMSG = "bankreturnmsg";
    /**
     * HEAD_BANKCHECKFLAG_TAG, further down, holds bankcheckflag_tag, which is this literal plus
     * _tag. The two are separate keys.
     */
    public final static String HEAD_BANKCHECKFLAG = "bankcheckflag";
    public final static String HEAD_ISVOUCHER = "isvoucher";
    public final static String HEAD_TAXRATE = "taxrate";
    public final static String HEAD_TAXAMT = "taxamt";
    //付款单分录
    public final static String ENTRY = "entry";
    // 银行付款/收款单中间表
    public final static String CAS_DRAFTINFO = "cas_draftinfo";
    // 汇票信息
    public final static String DRAFTBILLINFO = "draftbillinfo";
    // 金额
    public final static String TRANSAMOUNT = "transamount";
    // 付款单币别
    public final static String PAYBILLCURRENCY = "paybillcurrency";
    // 汇票交易记录日志主键
    public final static String DRAFTBILLLOGID = "draftbilllogid";
    // cas-draftinfo拉取完毕后，中间表id清空辅助字段
    public final static String LOGIDS = "logids";
    // 对方银行账号
    public final static String HEAD_NETBANKACCT = "netbankacct";
    // 直联支付渠道
    public final static String HEAD_PAYMENTCHANNEL = "paymentchannel";
    // 用于判断是否为（单位+个人单据分离）单据
    public final static String HEAD_ISPERSONPAY = "ispersonpay";

    // 付款单分录 - 应付原币
    public final static String ENTRY_PAYABLEAMT = "e_payableamt";
    // 付款单分录 - 应付本币
    public final static String ENTRY_PAYABLEAMTLOC = "e_payablelocamt";
    // 付款单分录 - 物料
    public final static String ENTRY_MATERIAL = "e_material";
    // 付款单分录 - 减免金额
    public final static String ENTRY_DISCOUNTAMT = "e_discountamt";
    // 付款单分录 - 本位币(减免金额)
    public final static String ENTRY_DISCOUNTAMTLOC = "e_discountlocamt";
    /**
     * Together with ENTRY_ACTAMTLOC, this key mirrors the header pair HEAD_ACTPAYAMT and
     * HEAD_LOCALAMT. The header amount key is actpayamt, not actamt, so the entry and header names
     * do not line up word for word.
     */
    public final static String ENTRY_ACTAMT = "e_actamt";
    /**
     * The literal e_localamt adds e_ to the header key localamt. ENTRY_PAYABLEAMTLOC and
     * ENTRY_DISCOUNTAMTLOC instead end in locamt (e_payablelocamt, e_discountlocamt), so there is
     * no single suffix rule for local-currency entry keys.
     */
    public final static String ENTRY_ACTAMTLOC = "e_localamt";
    // 付款单分录 - 原币已锁定金额
    public final static String ENTRY_LOCKAMT = "e_lockamt";
    // 付款单分录 - 原币可用金额
    public final static String ENTRY_UNLOCKAMT = "e_unlockamt";
    // 付款单分录 - 原币结算金额
    public final static String ENTRY_SETTLEDAMT = "e_settledamt";
    // 付款单分录 - 原币未结算金额
    public final static String ENTRY_UNSETTLEDAMT = "e_unsettledamt";
    // 付款单分录 - 费用项目
    public final static String ENTRY_EXPENSEITM = "e_expenseitem";
    // 付款单分录 - 资金流向项目
    public final static String ENTRY_FUNFLOWITEM = "e_fundflowitem";
    //付款单分录 - 源单类型
    public final static String ENTRY_COREBILLTYPE = "e_corebilltype";
    //付款单分录 - 排程点ID
    public final static String ENTRY_SCHEID = "e_scheid";
    //付款单分录 - 源单类型可选值
    public final static String[] ENTRY_ENUMS_COREBILLTYPE = new String[] { "PO" };
    // 付款单分录 - 源单编号
    public final static String ENTRY_COREBILLNO = "e_corebillno";
    // 付款单分录 - 备注
    public final static String ENTRY_REMARK = "e_remark";
    // 实付组织
    public final static String HEAD_ENTRUSTORG = "entrustorg";
    // 申请组织
    public final static String HEAD_APPLYORG = "applyorg";
    // 实付组织
    public final static String ENTRY_SETTLEORG = "e_settleorg";
    // 编号
    public final static String HEAD_BILLNO = "billno";
    // 资金流向项目
    public final static String HEAD_FUNFLOWITEM = "fundflowitem";
    // 业务类型
    public final static String HEAD_BUSINESSTYPE = "businesstype";
    // 机构号
    public final static String HEAD_INSTITUTIONCODE = "institutioncode";
    // 机构名称
    public final static String HEAD_INSTITUTIONNAME = "institutionname";

    /**
     * The dp-prefixed header keys that follow repeat plain keys with dp in front: dpcurrency,
     * dpexratetable, dpexratedate, dpexchangerate and dplocalamt match currency, exratetable,
     * exratedate, exchangerate and localamt.
     */
    public final static String HEAD_ISDIFFCUR = "isdiffcur";
    // 扣款币别
    public final static String HEAD_DPCURRENCY = "dpcurrency";
    // 锁定汇率表
    public final static String HEAD_DPEXRATETABLE = "dpexratetable";
    // 锁汇日期
    public final static String HEAD_DPEXRATEDATE = "dpexratedate";
    // 锁定汇率
    public final static String HEAD_DPEXCHANGERATE = "dpexchangerate";
    // 扣款金额
    public final static String HEAD_DPAMT = "dpamt";
    // 扣款本位币金额
    public final static String HEAD_DPLOCALAMT = "dplocalamt";
    // 约定汇率
    public final static String HEAD_AGREEDRATE = "agreedrate";
    // 汇兑损益
    public final static String HEAD_LOSSAMT = "lossamt";
    // 手续费扣款方
    public final static String HEAD_FEEPAYER = "feepayer";
    // 手续费账户
    public final static String HEAD_FEEACTBANK = "feeactbank";
    // 手续费币别
    public final static String HEAD_FEECURRENCY = "feecurrency";
    // 手续费
    public final static String HEAD_FEE = "fee";
    // 是否跨境支付
    public final static String HEAD_ISCROSSPAY = "iscrosspay";
    // 交易类型
    public final static String HEAD_CROSSTRANTYPE = "crosstrantype";
    // 合同号码
    public final static String HEAD_CONTRACTNO = "contractno";
    // 收款人邮箱
    public final static String HEAD_RECEMAIL = "recemail";
    // 收款人通讯地址
    public final static String HEAD_CONTACTADDRESS = "contactaddress";
    // 收款行地址
    public final static String HEAD_RECBANKADDRESS = "recbankaddress";
    // 收款人地址
    public final static String HEAD_RECADDRESS = "recaddress";
    // 收款行SWIFTCODE
    public final static String HEAD_RECSWIFTCODE = "recswiftcode";
    // 收款行RoutingNum
    public final static String HEAD_RECROUTINGNUM = "recroutingnum";
    // 收款人其他代码
    public final static String HEAD_RECOTHERCODE = "recothercode";
    // 用途和指令信息
    public final static String HEAD_INSTRUCTMSG = "instructmsg";
    // 审批参数
    public final static String HEAD_AUDITPARAM = "auditparam";
    // 调拨交易类型
    public final static String HEAD_TRANSTYPE = "transtype";
    // 支付方式
    public final static String HEAD_PAYMETHOD = "paymethod";
    // 服务级别
    public final static String HEAD_SERLEVEL = "serlevel";
    // 转汇代理行
    public final static String HEAD_PAYPROXYBANK = "payproxybank";
    // 支票类型
    public final static String HEAD_CHECKTYPE = "checktype";
    // 领取方式
    public final static String HEAD_SENDWAY = "sendway";
    // 支票用途
    public final static String HEAD_CHECKUSE = "checkuse";
    // 收款人国家
    public final static String HEAD_PAYCOUNTRY = "paycountry";
    // 结算方式
    public final static String HEAD_SETTLEMENTMETHOD = "settlementmethod";
    // 手机
    public final static String HEAD_MOBILE = "mobile";
    // 申请请ID
    public final static String HEAD_APPLYID = "applyid";
    // 申请请名
    public final static String HEAD_APPLYNAME = "applyname";
    // 电话
    public final static String HEAD_APPLYPHONE = "applyphone";
    // 付款性质
    public final static String HEAD_PAYNATURE = "paynature";
    // 是否保税
    public final static String HEAD_ISBONDED = "isbonded";
    // 合同/提单号
    public final static String HEAD_CONTRACT = "contract";
    // 合同金额
    public final static String HEAD_CONTRACTAMOUNT = "contractamount";
    // 发票号码
    public final static String HEAD_INVOICENUMBER = "invoicenumber";
    // 申报业务类型
    public final static String HEAD_REPORTBIZTYPE = "reportbiztype";
    // 交易代码
    public final static String HEAD_TRANSACTIONCODE = "transactioncode";
    // 交易金额
    public final static String HEAD_TRANSACTIONAMOUNT = "transactionamount";
    // 附言
    public final static String HEAD_TRANSACTIONPOSTSCRIPT = "transactionpostscrip";
    // 用途
    public final static String HEAD_PAYEEUSE = "payeeuse";
    // 收款账号-本地账号
    public final static String HEAD_BANKLOCALCODE = "banklocalcode";
    // 收款账号-联行号
    public final static String HEAD_BRANCHCODE = "branchcode";
    // 单据id
    public final static String HEAD_ID = "id";
    // 单据状态
    public final static String HEAD_BILLSTATUS = "billstatus";
    // 行源单id
    public final static String ENTRY_SOURCEBILLID = "e_sourcebillid";
    // 行源单分录id
    public final static String ENTRY_SOURCEBILLENTRYID = "e_sourcebillentryid";
    // 汇票交易流水表
    public final static String HEAD_DRAFTBILL = "draftbill";
    // 是否支出走排程(共享域)
    public final static String HEAD_ISWAITSCHE = "iswaitsche";
    // 自动生单的属性
    public final static String HEAD_ISHEADPUSH = "isheadpush";

    /**
     * This key has the HEAD_ prefix and holds sourceentryid. It is distinct from the entry key
     * ENTRY_SOURCEBILLENTRYID (e_sourcebillentryid).
     */
    public final static String HEAD_SOURCEENTRYID = "sourceentryid";

    /**
     * The key sourceentry is the HEAD_SOURCEENTRYID literal without the id suffix. The two name
     * different fields and are easy to confuse when written as literals.
     */
    public final static String HEAD_SOURCEENTRY = "sourceentry";
    // 是否置顶
    public final static String HEAD_ISTOP = "istop";
    /**
     * The key priority is separate from HEAD_ISTOP (istop). Each literal names its own field.
     */
    public final static String HEAD_PRIORITY = "priority";

    /**
     * For the keys payernumber and payeenumber that follow, the literal drops the underscore used
     * in the constant names HEAD_PAYER_NUMBER and HEAD_PAYEE_NUMBER.
     */
    public final static String HEAD_UNIFORMSOCIALCREDITCODE = "uniformsocialcreditcode";
    public final static String HEAD_PAYER_NUMBER = "payernumber";
    public final static String HEAD_PAYEE_NUMBER = "payeenumber";


    // 动态字段
    public final static String HEAD_ORG_NUMBER = "number";
    /**
     * Along with HEAD_ORG_NUMBER, whose literal is simply number, this generic key sits under the
     * dynamic-field heading.
     */
    public final static String HEAD_NAME = "name";
    /**
     * The keys orgv and payeenamev add a trailing v. HEAD_PAYEENAME holds the unsuffixed
     * payeename, which is a different key.
     */
    public final static String HEAD_ORGV = "orgv";
    public final static String HEAD_PAYEENAMEV = "payeenamev";
    //是否是热点账户
    public final static String HEAD_HOTACCOUNT = "hotaccount";
    //是否存在分录内部户
    public final static String FLEX_INNERACCOUNT = "flex_inneraccount";
    //内部账户
    public final static String HEAD_INNERACCOUNT = "inneraccount";
    //内部账户币别
    public final static String HEAD_INNERACCOUNTCURRENCY = "inneraccountcurrency";
    // 内部账户可用金额
    public final static String HEAD_INNERACCOUNTAMOUNT = "inneraccountamount";
    //是否冻结
    public final static String ENTRY_ISFREEZE = "e_isfreeze";
    //冻结金额
    public final static String ENTRY_FREEZEAMT = "e_freezeamt";

    // 付款退回   退款单Id
    public final static String HEAD_REFUNDBILLID = "refundbillid";

    /**
     * 分录上的业务日期字段
     */
    public final static String ENTRY_BIZ_DATE = "entrybizdate";

    /**
     * The key submit has no prefix and differs from the button key BAR_SUBMIT (bar_submit). A
     * comparison against one literal will not match the other.
     */
    public final static String SUBMIT = "submit";
    //实付合计
    public final static String HEAD_TOTALPAYAMT = "totalpayamt";

    /**
     * This key starts a trio: dppayquotation adds the dp prefix used by the deduction keys, and
     * agreedquotation starts with agreed, as HEAD_AGREEDRATE (agreedrate) does.
     */
    public final static String  PAYQUOTATION = "payquotation";

    public final static String  DPPAYQUOTATION = "dppayquotation";

    public final static String  AGREEDQUOTATION = "agreedquotation";
    //预占成功单据流水号
    public final static String HEAD_SINGLESTREAM = "singlestream";
    //手续费扣费方式
    public final static String HEAD_FEEPAY = "feepay";
    //手续费扣费日期
    public final static String HEAD_FEEPAYDATE = "feepaydate";
    //代理行行号
    public final static String HEAD_PROXYBEBANK = "proxybebank";
    //代理行行名
    public final static String HEAD_PROXYBEBANKNAME = "proxybebankname";
    //代理行SC
    public final static String HEAD_PROXYBEBANKSC = "proxybebanksc";
    //代理行地址
    public final static String HEAD_PROXYBEBANKAD = "proxybebankad";
    //代理行国家
    public final static String HEAD_PROXYBEBANKCOUNTRY = "proxybebankcountry";
    //代理行账号
    public final static String HEAD_PROXYBEBANKACTNO = "proxybebankactno";
    //代理行账号户名
    public final static String HEAD_PROXYBEBANKACTNAME = "proxybebankactname";

    //供应商银行id
    public final static String HEAD_SUPPLIERBANKID = "supplierBankId";

    // 是否为跨行跨境
    public final static String IS_BILL_DIBS = "isbilldibs";

    //票据承兑承兑人主键
    public final static String RECEIVE_ID = "receiveid";
    //  付款结算第三方标识
    public final static String HEAD_PAYMENT_IDENTIFY = "paymentidentify";
    //银行账号父节点字段
    public static final String HEAD_PARENT_ACCT = "parentacct";
    //匹配类型字段
    public static final String HEAD_MATCH_FLAG = "matchflag";
    //数据同步标记位
    public static final String HEAD_CHANGESTATUS = "changestatus";
    //付款单分录-付款类型
    public static final String ENTRY_E_PAYMENTTYPE = "e_paymenttype";
    //多种付款方式
    public static final String HEAD_MULTIPAYMENTTYPE = "multipaymenttype";
    //现金支出额
    public static final String HEAD_CASHOUT = "cashout";
    //现金收入额
    public static final String HEAD_CASHIN = "cashin";
    //银行校验结果标记
    public static final String HEAD_BANKCHECKFLAG_TAG = "bankcheckflag_tag";
    //本单委托金额
    public static final String HEAD_ENTRUST_AMT = "entrustamt";
    //锁定金额(单据币)
    public static final String E_DPAMT = "e_dpamt";
    //可退汇款剩余金额
    public static final String TOTAL_REMAIN_REFUNDAMT ="totalremainrefundamt";
    //已退汇款总金额
    public static final String TOTAL_REFUNDED_AMT ="totalrefundedamt";
    //走单类型
    public final static String HEAD_DECLARETYPE = "declaretype";
    // 是否历史单据
    public final static String HEAD_ISHISTORY = "ishistory";
    /**
     * The key transstatus is separate from HEAD_TRANSTYPE (transtype) and from the bank status key
     * HEAD_BANKPAYSTATUS (bankpaystatus).
     */
    public final static String HEAD_TRANS_STATUS = "transstatus";
    //是否等额冲抵
    public final static String HEAD_ISFROMWRITEOFF = "isfromwriteoff";
    // 汇票编号
    public final static String HEAD_SRCDRAFTBILLNO = "srcdraftbillno";
}
