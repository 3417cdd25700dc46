package kd.fi.cas.business.ebservice;

/**
 * 付款业务关联单据block name
 */
public class BankPayingBillProp extends TmcBillDataProp {

    /** 单据日期 bizdate*/
    public static final String HEAD_BIZDATE = "bizdate";

    /** 源单类型 */
    public static final String HEAD_SRCBILLTYPE = "srcbilltype";
    /** 源单编号 */
    public static final String HEAD_SRCBILLNO = "srcbillno";

    /**申请组织*/
    public static final String HEAD_APPLYORG = "applyorg";

    /**币种*/
    public static final String HEAD_CURRENCY = "currency";

    /** 用途 */
    public static final String HEAD_USAGE = "usage";

    /** 是否退票 */
    public static final String HEAD_ISBITBACK = "isbitback";

    /** 源单ID */
    public static final String HEAD_SOURCEBILLID = "sourcebillid";

    /** 付款银行账号 */
    public static final String HEAD_ACCOUNTBANK = "accountbank";

    /** 付款银行 */
    public static final String HEAD_BANK = "bank";

    /** 期望处理时间 */
    public static final String HEAD_EXPECTDEALTIME = "expectdealtime";

    /** 银行接口 */
    public static final String HEAD_BANKINTERFACE = "bankinterface";

    /** 摘要 */
    public static final String HEAD_DESCRIPTION = "description";

    // 收款人信息
    /** 收款人名称 */
    public static final String HEAD_PAYEENAME = "payeename";

    /** 收款人账号 */
    public static final String HEAD_PAYEEACCT = "payeeacct";

    /** 收款人开户行 */
    public static final String HEAD_PAYEEBANK = "payeebank";

    /** 收款方行号 */
    public static final String HEAD_RECBANKNUMBER = "recbanknumber";

    /** 收款人信息国家 */
    public static final String HEAD_RECCOUNTRY = "reccountry";

    /** 收款人信息省份 */
    public static final String HEAD_RECPROVINCE = "recprovince";

    /** 收款人信息城市 */
    public static final String HEAD_RECCITY = "reccity";

    /** 审核取审核人 */
    public static final String HEAD_PAYBILLAUDITOR = "paybillauditor";
    /** 审核取提交人 */
    public static final String HEAD_PAYBILLCREATOR = "paybillcreator";

    /** 收款人地址 */
    public static final String INCOMERADDS = "incomeradds";

    /** 收款行地址 */
    public static final String RECBANKADDS = "recbankadds";

    /** 收款行签约账号(阿联酋合约号) */
    public static final String RECADDRESS = "recaddress";

    /** 付款行签约账号  */
    public static final String PAYERADDRESS = "payeraddress";

    /** 收款行swiftcode */
    public static final String INCOMESWIFTCODE = "incomeswiftcode";

    /** 收款行支行/分行代码 */
    public static final String INCOMEBANKCODE = "incomebankcode";

    /**是否转汇费*/
    public static final String ISTRANSPAY = "istranspay";

    /** 是否通知依据国别 */
    public static final String USECN = "usecn";

    /** 依据国别 */
    public static final String EXCONTRACT = "excontract";

    /** 手续费付款账号  */
    public static final String PAYERFEEACCNO = "payerfeeaccno";

    /** 付款类型 */
    public static final String PAYMENTMETHOD = "paymentmethod";

    /** 服务级别 */
    public static final String SERVICELEVEL = "servicelevel";
    /** 转账参考号 */
    public static final String TRANSREMARKS = "transremarks";
    /** 代理行账号 */
    public static final String PROXYACCNO = "proxyaccno";
    /** 代理行账户名称 */
    public static final String PROXYACCNAME = "proxyaccname";
    /** 代理行国家*/
    public static final String PROXYBANKCOUNTRY = "proxybankcountry";
    /** 代理行城市 */
    public static final String PROXYBANKAREA = "proxybankarea";
    /** 代理行swiftcode */
    public static final String PROXYSWIFTCODE = "proxyswiftcode";
    /** 代理行名称 */
    public static final String PROXYBANKNAME = "proxybankname";
    /** 代理行地址 */
    public static final String PROXYBANKADDS = "proxybankadds";

    /** 支票领取方式 */
    public static final String DELIVERYMETHOD = "deliverymethod";

    /** 支票类型 */
    public static final String CHEQUETYPE = "chequetype";

    /** 票据用途 */
    public static final String CHEQUEUSAGE = "chequeusage";

    /** 付款人手续费方式 */
    public static final String PAYERFEETYPE = "payerfeetype";

    /** 付款人手续费币种 */
    public static final String PAYERFEECURRENCY = "payerfeecurrency";

    /** 手续费支付汇率 */
    public static final String TOLEXCHANGERATE = "tolexchangerate";

    /** 清算方式 */
    public static final String SETTLEMENTMETHOD = "settlementmethod";

    /** 手机号 */
    public static final String MOBILE = "mobile";

    /** 联系人 */
    public static final String APPLYNAME = "applyname";

    /** 联系人电话 */
    public static final String APPLYPHONE = "applyphone";

    /** 是否多币种支付 */
    public static final String ISDIFFCUR = "isdiffcur";

    /** 转出币种 */
    public static final String EXCHANGECURRENCY = "exchangecurrency";

    /** 转出金额 */
    public static final String EXCHANGEAMOUNT = "exchangeamount";

    /** 付款性质 */
    public static final String PAYMENTANTURE = "paymentanture";

    /** 统一社会信用代码  */
    public static final String UNIFORMSOCIALCREDITCODE = "uniformsocialcreditcode";

    /** 保税标识 */
    public static final String ISBONDED = "isbonded";

    /** 合同号 */
    public static final String CONTRACT = "contract";

    /** 合同金额 */
    public static final String CONTRACTAMOUNT = "contractamount";

    /** 发票号码 */
    public static final String INVOICENUMBER = "invoicenumber";

    /** 申报业务类型 */
    public static final String REPORTBIZTYPE = "reportbiztype";

    /** 交易编码 */
    public static final String TRANSACTIONCODE = "transactioncode";

    /** 交易金额 */
    public static final String TRANSACTIONAMOUNT = "transactionamount";
    /** 交易附言 */
    public static final String TRANSACTIONPOSTSCRIPT = "transactionpostscrip";


    /** 收款人用途 */
    public static final String PAYEEUSE = "payeeuse";

    /** 银行国家代码  */
    public static final String BANKLOCALCODE = "banklocalcode";

    /** 分行代码 */
    public static final String BRANCHCODE = "branchcode";
    /** 自动审核参数*/
    public static final String AUDITPARAM = "auditparam";

    /** 是否对私付款 G3 */
    public static final String HEAD_ISPRIVATEPAY = "isprivatepay";

    /** 付款状态 */
    public static final String BANKPAYSTATE = "bankpaystate";

    /**收款人邮箱*/
    public static final String RECEMAIL = "recemail";

    /**电子银行承兑汇票号码*/
    public static final String HEAD_NETBANKACCT = "netbankacct";

    /**跨行转账系统编号*/
    public static final String HEAD_PAYMENTFPS = "paymentfps";

    /**收款方电子档案号码*/
    public static final String HEAD_PAYMENTAREACODE = "paymentareacode";

    /**收款人通知邮件地址*/
    public static final String HEAD_INFORMRECEMAIL = "informrecemail";

    /**付款人付款通知邮件*/
    public static final String HEAD_INFORPAYMENT = "inforpayment";
    /** 是否联动 */
    public static final String ISLINKPAY = "islinkpay";
    /** 总账户开户行 */
    public static final String PARENTACCTBANK = "parentacctbank";
    /** 子账户所属银行 */
    public static final String CHILDACCTBANK = "childacctbank";

    /** 紧急标识*/
    public static final String ISURGENT = "isurgent";

    /** 业务类型 */
    public static final String HEAD_BUSINESSTYPE = "businesstype";
    /** 受理网点号 */
    public static final String HEAD_INSTITUTIONCODE = "institutioncode";
    /** 受理网点名 */
    public static final String HEAD_INSTITUTIONNAME = "institutionname";
    /** 申报类型 */
    public static final String HEAD_DECLARETYPE = "declaretype";

}
