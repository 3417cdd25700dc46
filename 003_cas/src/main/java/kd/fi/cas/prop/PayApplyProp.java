/*
 * Defines the keys of the payment application bill: header fields, the application detail entries,
 * the paid-detail and scheduling entries, draft bill data, currency exchange and interbank
 * institution fields, plus toolbar operations, callbacks and parameter names. It declares only
 * string constants and keeps no state. Several constants carry the same value under different
 * names, for example INVALIDFLAG and HEAD_INVALIDFLAG, PAYDELETEENTRY and OP_PAYDELETEENTRY, and
 * CAS_PAYINFO and CAS_PAYINFOENTRY, so a changed value silently changes what the others refer to.
 * Many fields appear twice, once with an e_ prefix and once with an entry_ prefix.
 */
package kd.fi.cas.prop;

import kd.fi.cas.consts.BillDataModel;

/**
 * 付款申请单属性
 */
public class PayApplyProp extends BillDataModel {
    public static final String BILLNO = "billno";//单据编号
    public static final String APPLYDATE = "applydate";//申请日期
    public static final String APPLYORG = "applyorg";//申请组织
    public static final String PAYORG = "payorg";//付款组织
    public static final String CREATOR = "creator";//创建人
    public static final String APPLYCAUSE = "applycause";//申请原因
    public static final String PAYEECURRENCY = "payeecurrency";//申请币别
    public static final String PAYEEAMOUNT = "payeeamount";//申请金额
    public static final String PAYAMOUNT = "payamount";//付款金额
    public static final String PAYMENTTYPE = "paymenttype";//结算方式
    public static final String PAYERACCTBANK = "payeracctbank";//付方账户
    public static final String CAS_BUSINESSENTRY = "cas_businessentry";
    public static final String CAS_PAYINFO = "cas_payinfo";
    public static final String CAS_PAYAPPLYENTRY = "cas_payapplyentry";
    public static final String PLANPAYDATE = "planpaydate";//计划付款日期
    public static final String PAYCHANNEL = "paychannel";//支付渠道
    public static final String HEAD_PAIDSTATUS = "paidstatus";
    public static final String HEAD_BACKBILLFLAG = "backbillflag";//回传单据标识
    public static final String HEAD_INVALIDFLAG = "invalidflag";//付款单作废标识
    public static final String HEAD_PARTPAYSCHE = "partpaysche";
    public static final String HEAD_PARTPAY = "partpay";
    public static final String HEAD_SETTLEMENTTYPE="settlementtype";//整单结算方式
    public static final String HEAD_SCHEUSER = "scheuser";//调度人
    public static final String ACCTSTATUS = "acctstatus";//账户冻结
    /**
     * Unlike the flat keys around it, this value is a dotted path of three segments, currency,
     * then fbasedataid, then id, so it names a nested value rather than a single field.
     */
    public static final String ACCTCURRENCYID = "currency.fbasedataid.id";//账户主币别
    public static final String ID = "id";
    public static final String HEAD_REFUNDANDREPAY = "refundandrepay";//单据上是否一退多补
    public static final String HEAD_ISPARTPAYMENT = "ispartpayment";//是否部分付款
    /*****付款申请单分录标识********/
    public static final String ENTRY_ID = "entryid";
    public static final String E_PAYDATE = "e_paydate";//付款日期
    public static final String E_SETTLEMENTTYPE = "e_settlementtype";//结算方式
    public static final String E_PAYEEBANK = "e_payeebank";//对方开户行
    public static final String E_PAYEE_BANK_NAME = "e_payeebankname";//对方开户行名称
    public static final String E_PAYEEAMOUNT = "e_payeeamount";//本次申请付款金额
    public static final String E_PAYEETYPE = "e_payeetype";//收款人类型
    public static final String E_PAYEE = "e_payee";//收款人
    public static final String E_PAYEEID = "e_payeeid";//收款人id
    public static final String E_PAYEENAME = "e_payeename";//收款人(全称)
    public static final String E_PAYEEACCBANK = "e_payeeaccbank";//对方账号
    public static final String E_PAYEEACCBANKID = "e_payeeaccbankid";//对方账号id
    /**
     * The counterparty account has three separate keys, the account field, its id and its number,
     * so code setting one must set the others itself if it needs them to agree.
     */
    public static final String E_PAYEEACCBANKNUM = "e_payeeaccbanknum";//对方账号
    public static final String E_ACCOUNTNAME = "e_accountname";//对方账户(全称)
    public static final String E_USERACCBANK = "e_useraccbank";//付款账户id
    public static final String E_PAIDAMOUNT = "e_paidamount";//已付金额
    public static final String E_LOCKEDAMOUNT = "e_lockedamount";//冻结金额
    /*****付款申请分录********/
    public static final String ENTRY_PAYSTATUS = "entry_paystatus";//付款状态
    public static final String ENTRY_PAYEEAMOUNT = "entry_payeeamount";//本次申请金额
    public static final String ENTRY_SETTLEMENTTYPE = "entry_settlementtype";//结算方式
    public static final String ENTRY_PAYERACCBANK = "entry_payeraccbank";//付款银行账户
    public static final String ENTRY_PAYMENTCHANNEL = "entry_paymentchannel";//支付渠道
    public static final String ENTRY_EXPECTDATE = "entry_expectdate";//预计到账日期
    public static final String ENTRY_USAGE = "entry_usage";//用途
    public static final String ENTRY_PAIDAMOUNT = "entry_paidamount";//已付金额
    public static final String ENTRY_LOCKEDAMOUNT = "entry_lockedamount";//冻结金额
    public static final String ENTRY_REFUNDAMOUNT = "entry_refundamount";//回单金额
    public static final String ENTRY_REMAINRFAMOUNT = "entry_remainrfamount";//回单余额
    public static final String ENTRY_REFUND = "entry_refund";//是否退款
    public static final String ENTRY_RELARECBILLID = "entry_relarecbillid";//关联收款单id
    public static final String ENTRY_RELAENTRYID = "entry_relaentryid";//关联收款单明细id
    public static final String ENTRY_PAYDATE = "entry_paydate";//付款日期
    public static final String ENTRY_BACKBILL = "entry_backbill";//是否回传单据
    public static final String ENTRY_APPLYID = "entry_applyid";
    public static final String ENTRY_STATUSEXPLAIN = "entry_statusexplain";//状态说明
    public static final String ENTRY_ARRIVALNO = "entry_arrivalno";//到账通知书编号
    public static final String ENTRY_ARRIVALUNLOCKAMT = "entry_arrivalunlockamt";//到账通知书解冻金额
    public static final String ENTRY_PAYEEID = "entry_payeeid";//收款人
    /**
     * This value names an entry, not a column, and the ENTRY_E_ constants right after it hold e_
     * values rather than entry_ ones.
     */
    public static final String ENTRY_NAME_CAS_PAYAPPLYPAIDENTRY = "cas_payapplypaidentry"; //付款计划付款明细分录
    public static final String ENTRY_E_PAYEDAMOUNT = "e_payedamount";//已申请付款金额
    public static final String ENTRY_E_PAYMENTID = "e_paymentid";//付款单id
    public static final String ENTRY_E_APPLYID = "e_applyid";//付款申请单明细id
    public static final String ENTRY_E_WBTIME = "e_wbtime";
    public static final String ENTRY_ISDOSCHE = "entry_isdosche";//是否已调度
    public static final String ENTRY_SETTLETNUMBER = "entry_settletnumber";//结算号
    //支票信息
    public static final String ENTRY_DRAFTBILL = "entry_draftbill";
    public static final String ENTRY_DRAFTAMTTOTAL = "entry_draftamttotal";
    public static final String ENTRY_ISDIFFCUR = "entry_isdiffcur";//是否不同币别
    /**换汇相关信息*/
    public static final String ENTRY_PAYCURRENCY = "entry_paycurrency"; //换汇币别
    public static final String ENTRY_EXRATETABLE = "entry_exratetable"; //汇率表
    public static final String ENTRY_EXRATEDATE = "entry_exratedate"; //牌价日期
    public static final String ENTRY_EXCHANGERATE = "entry_exchangerate"; //折算汇率
    public static final String ENTRY_PAYAMOUNT = "entry_payamount"; //付款金额(付款币别)
    public static final String ENTRY_RECACCBANKNAME = "entry_recaccbankname";//收款方银行简码名称

    //工具条
    public static final String OP_BATCHSCHE = "batchsche";//批量调度
    /**
     * The value "invalid" has no sche in it, unlike the neighbouring scheduling operation keys.
     */
    public static final String OP_INVALIDSCHE ="invalid";
    public static final String OP_COMFIRMSCHE = "comfirmsche";//调度确认
    public static final String OP_CANCLECOMFIRMSCHE = "canclecomfirmsche";//取消调度
    public static final String OP_PUSHANDSAVE = "pushandsave";//生成付款单
    public static final String OP_EXPORTNETBANKFILE = "exportnetbankfile";//网银导出

    /**
     * The callback keys mix styles: this value is upper case while the two below are lower case,
     * so each must be matched exactly as written.
     */
    public static final String OP_KEY_DOSCHE_CALLBACK = "DOSCHE_CALLBACK";
    public static final String PAYSPLIT_CALLBACK = "paysplit_callback";
    public static final String PAYAPPLYEXPORTNETBANKFILE_CALLBACK="payapplyexportnetbankfile_callback";
    /*****付款申请调度信息分录********/
    public static final String CAS_DOSCHEINFO = "cas_doscheinfo";
    public static final String CAS_PAYAPPLYBILL = "cas_payapplybill";
    /**
     * Repeats CAS_PAYINFO's value "cas_payinfo", so either name refers to the same entry.
     */
    public static final String CAS_PAYINFOENTRY = "cas_payinfo";
    public static final String ENTRY_PAYERBANK ="entry_payerbank";
    public static final String BANK= "bank";

    /**
     * SAVE and SUBMIT hold the same "save" and "submit" values as the constants of the same name
     * in PayChgProp.
     */
    public static final String SAVE="save";//保存
    public static final String SUBMIT="submit";//提交

    public static final String BAR_REFRESH = "bar_refresh";
    /*****新增分录、删除分录按钮********/
    public static final String PAYNEWENTRY="paynewentry";
    /**
     * Same value as OP_PAYDELETEENTRY further down.
     */
    public static final String PAYDELETEENTRY = "paydeleteentry";


    public static final String ENTRY_PAYBILLNO = "entry_paybillno";//付款单编号
    public static final String ENTRY_BALANCE= "entry_balance";//验证余额返回值写入到该字段中

    public static final String ENTRY_PAYEEBANK = "entry_payeebank";
    public static final String ENTRY_PAYEE_BANK_NAME = "entry_payeebankname";

    /**
     * The receiving bank codes are four separate entry_ keys: bank number, SWIFT code, routing
     * number and another code.
     */
    public static final String ENTRY_RECBANKNUMBER   = "entry_recbanknumber"; //开户银行编码
    public static final String ENTRY_RECSWIFTCODE    = "entry_recswiftcode"; //SWIFTCODE
    public static final String ENTRY_RECROUTINGNUM   = "entry_recroutingnum";
    public static final String ENTRY_RECOTHERCODE    = "entry_recothercode"; //国结码



    //最后修改时间
    public static final String ENTRY_LASTMODIFYTIME = "entry_lastmodifytime";

    /**
     * Same value "invalidflag" as HEAD_INVALIDFLAG.
     */
    public static final String INVALIDFLAG = "invalidflag";//付款单作废标识
    //拆分
    public static final String BILLSTATUS = "billstatus";
    public static final String BAR_PUSHTOPAYBILL = "bar_pushtopaybill";
    public static final String TBLPUSHTOPAYBILL = "tblpushtopaybill";
    public static final String PAYSPLIT = "paysplit";
    public static final String CAS_PAYAPPLYBILL_PAYSPLIT = "cas_payapplybill_paysplit";
    public static final String FS_ENTRY_PAYINFO = "fs_entry_payinfo";



    public static final String E_REMARK = "e_remark";//明细备注
    /* 变更相关字段*/
    public static final String E_PRIORITY = "e_priority";//优先级
    public static final String E_CHGSTATUS= "e_chgstatus";//变更后状态
    /**
     * The e_chg keys match PayChgProp's chg keys apart from the e_ prefix; for example
     * "e_chgpayeeaccbank" here corresponds to "chgpayeeaccbank" there.
     */
    public static final String E_CHGPAYEEACCBANK = "e_chgpayeeaccbank";//收款人加载银行账号
    public static final String E_CHGPAYEEACCBANKID = "e_chgpayeeaccbankid";//收款人加载银行账号id
    public static final String E_CHGPAYEEACCBANKNUM = "e_chgpayeeaccbanknum";//收款人账号
    public static final String E_CHGUSERACCBANK = "e_chguseraccbank";//付款人加载银行账号
    public static final String E_CHGPAYEEBANK = "e_chgpayeebank";//变更后收款人开户行
    public static final String E_CHG_PAYEE_BANK_NAME = "e_chgpayeebankname";//变更后收款人开户行名称
    /**
     * These entry_ payee keys parallel the e_ payee keys above, for example entry_payeeaccbanknum
     * beside e_payeeaccbanknum.
     */
    public static final String ENTRY_PAYEEACCBANKNUM= "entry_payeeaccbanknum";//收款人账号
    public static final String ENTRY_ACCOUNTNAME="entry_accountname";//收款人账号户名
    public static final String ENTRY_PAYEETYPE = "entry_payeetype";//收款人类型
    public static final String ENTRY_PAYEE = "entry_payee";//收款人


    //流程变更显示交易明细
    public static final String OP_RECCHG = "recchg";
    public static final String OP_SEACHRECCHG = "seachrecchg";//收款方查询
    public static final String E_BUSPAYEEAMOUNT = "e_buspayeeamount";//重排序后限额

    //明细操作（上移、下移、隐藏字段）
    public static final String E_OPERATION = "e_operation";
    //收款人名称
    public static final String ENTRY_PAYEENAME = "entry_payeename";

    /**
     * From here, several values are camelCase ("successPkIds", "payOrgId", "payCurrencyId",
     * "payeeCurrencyId", "doScheInfo"), unlike the lower-case field keys, so they must keep that
     * exact case when read or written.
     */
    public static final String SUCCESSPKIDS = "successPkIds";
    //组织ID
    public static final String PAYORGID = "payOrgId";
    //付方币别ID
    public static final String PAYCURRENCYID = "payCurrencyId";
    //收方币别ID
    public static final String PAYEECURRENCYID = "payeeCurrencyId";
    //操作
    public static final String OP = "op";
    //调度结果DTO
    public static final String DOSCHEINFO = "doScheInfo";

    //付款申请单下推外币转账申请单
    public static final String TRANSFERAPPLY_ENTRY = "cas_transferapply_entry";

    public static final String TRANSFERTYPE = "transfertype";//业务类型
    public static final String REFRESH="refresh";//刷新


    public static final String ADVCONTOOLBARAP = "advcontoolbarap";//菜单Toolbar
    public static final String GETBALANCE = "getbalance";//查询余额按钮

    //试算额度不足直接调度
    public static final String ENTRY_ACCTSHORT = "entry_acctshort";//额度不足分录
    /**
     * NEWENTRY, COPYENTRY and DELETEENTRY are distinct from PAYNEWENTRY and PAYDELETEENTRY;
     * COPYENTRY's value ends in "row", which its name does not.
     */
    public static final String NEWENTRY = "newentry";
    public static final String COPYENTRY = "copyentryrow";
    public static final String DELETEENTRY = "deleteentry";

    //票据信息相关
    public static final String CAS_DRAFTINFO = "cas_draftinfo"; // 票据信息分录标识

    public static final String RPTYPE = "rptype"; //票据类型
    public static final String DRAFTBILLTYPE = "draftbilltype"; //票据种类
    public static final String DRAFTBILLNO = "draftbillno"; //票据号码
    public static final String DRAFTBILLEXPIREDATE = "draftbillexpiredate"; //票据到期日
    /**
     * The draft fields have no entry prefix, and CURRENCY holds the same "currency" that
     * ManualWriteOffProp uses for its currency keys.
     */
    public static final String CURRENCY = "currency"; //币别
    public static final String AMOUNT = "amount"; //金额
    public static final String DESCRIPTION= "description"; //说明
    /**
     * Draft number and status each have two keys: DRAFT_BILLNO and DRAFT_BILLSTATUS carry a draft_
     * prefix, while DRAFT_BILLNO1 and DRAFT_BILLSTATUS1 hold the bare "billno" and "billstatus",
     * equal to BILLNO and BILLSTATUS.
     */
    public static final String DRAFT_BILLNO= "draft_billno"; //票据号码
    public static final String DRAFT_BILLNO1= "billno"; //票据号码
    public static final String DRAFT_BILLSTATUS= "draft_billstatus"; //票据状态
    public static final String DRAFT_BILLSTATUS1= "billstatus"; //票据状态

    /**
     * A third status key, separate from both status keys above and from the transaction status key
     * on the next line.
     */
    public static final String DRAFTBILLSTATUS = "draftbillstatus"; //票据状态
    public static final String DRAFTBILLTRANSTATUS = "draftbilltranstatus"; //票据交易状态

    public static final String ELECTAG = "electag"; //电子票据
    public static final String ELEDRAFTSTATUS ="eledraftstatus";

    //票据详情标识
    public static final String DRAFTBILLINFO = "draftbillinfo";
    //转让金额
    public static final String TRANSAMOUNT = "transamount";
    //付申单据为收款退款单时传其单据币别
    public static final String PAYBILLCURRENCY = "paybillcurrency";
    //票据流转记录用:初始填付申单据类型,如果付款申请单拆开了,该字段写成付款申请单单号
    public static final String SRCBILLTYPE = "srcbilltype";
    //票据流转记录用:初始填付款申请单分录索引,如果付款申请单拆开了,该字段写成付款申请单子单分录索引
    public static final String SRCBILLINDEX = "srcbillindex";

    public static final String DRAFTBILLLOGID = "draftbilllogid";
    public static final String SRCBILLID = "srcbillid";
    public static final String SUBBILLRANGE = "subbillrange";

    /**
     * Same value as PAYDELETEENTRY.
     */
    public static final String OP_PAYDELETEENTRY = "paydeleteentry";

    //上移下移按钮
    public static final String OP_APPLYENTRYENTRYUP = "applyentryentryup";
    public static final String OP_APPLYENTRYENTRYDOWN = "applyentryentrydown";

    //付款计划明细相关
    public static final String OP_PAYMOVEENTRYUP = "paymoveentryup";
    public static final String OP_PAYMOVEENTRYDOWN = "paymoveentrydown";
    /**
     * These unprefixed exchange keys repeat the entry_ exchange set without its prefix;
     * ENTRY_QUOTATION sits with them but keeps the entry_ prefix.
     */
    public static final String PAYCURRENCY = "paycurrency";
    public static final String ISDIFFCUR = "isdiffcur";
    public static final String EXRATETABLE = "exratetable";
    public static final String EXRATEDATE = "exratedate";
    public static final String EXCHANGERATE = "exchangerate";
    public static final String ENTRY_QUOTATION = "entry_quotation"; //取汇价

    /***
     * 付款申请拆分单id
     */
    public static final String E_SPLITID  ="e_splitid";

    /**
     * ENTRY_INVALID and PAYINVALID are distinct keys from the invalidflag keys above.
     */
    public static final String ENTRY_INVALID ="entry_invalid";

    public static final String PAYINVALID ="payinvalid";

    /***
     * 刷新余额
     */
    public static final String OP_REFRESH_BALANCE = "refreshbalance";

    //回传明细
    public static final String E_BUSINESSTYPE = "e_businesstype"; //交易业务类型
    /**
     * In the e_ form the interbank institution has one code key and one name key, while the entry_
     * form splits code and name into payer and receiver sides.
     */
    public static final String E_INSTITUTIONCODE = "e_institutioncode"; //跨行机构号
    public static final String E_INSTITUTIONNAME = "e_institutionname"; //跨行机构
    public static final String ENTRY_BUSINESSTYPE = "entry_businesstype"; //交易业务类型
    public static final String ENTRY_PAYINSTITUTIONCODE = "entry_payinstitutioncode"; //付款人跨行机构号
    public static final String ENTRY_RECINSTITUTIONCODE = "entry_recinstitutioncode"; // 收款人跨行机构号
    public static final String ENTRY_PAYINSTITUTIONNAME = "entry_payinstitutionname"; //付款人跨行机构
    public static final String ENTRY_RECINSTITUTIONNAME = "entry_recinstitutionname"; // 收款人跨行机构


}
