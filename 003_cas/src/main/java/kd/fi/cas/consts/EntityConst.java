/*
 * Collects entity keys as public static final String literals, so code elsewhere can name forms,
 * bills and base data by a constant rather than a typed string. Nothing here runs or keeps state:
 * there are no methods. Each field is a compile-time constant, which Java copies into the classes
 * that use it, so a changed value only takes effect in callers after they are recompiled. The
 * class carries @SdkDeprecated, and several fields are also @Deprecated while still holding
 * values. Some names share one value: ENTITY_SUPPLIER and ENTITY_SUPPLIER2 both give bd_supplier,
 * and ENTITY_BANK and ENTITY_BD_FINORGINFO both give bd_finorginfo.
 */
package kd.fi.cas.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 实体对象
 */
@SdkDeprecated
public class EntityConst {

    /**
     * Most values are lowercase words joined by underscores and begin with a short group prefix,
     * such as cas_ here. Keys such as bd_currency and bd_customer, or bos_user and bos_org, share
     * a prefix. The prefix is the quickest way to tell apart keys whose remaining words look
     * alike.
     */
    public static final String ENTITY_CASHMGTINIT = "cas_cashmgtinit";

    /*公司现金账户*/
    public static final String ENTITY_ACCOUNTCASH = "cas_accountcash";
    
    /*公司银行账户*/
    public static final String ENTITY_ACCOUNTBANK = "bd_accountbanks";
    /*资金账户分配*/
    @Deprecated
    public static final String ENTITY_ACCOUNTASSIGN = "cas_accountassign"; 
    /* 日记账余额 */
    public static final String ENTITY_JOURNALBALANCE = "cas_journalbalance";
    /* 收款单据类型 */
    public static final String ENTITY_RECEIVINGBILLTYPE = "cas_receivingbilltype";
    /* 付款单据类型 */
    public static final String ENTITY_PAYMENTBILLTYPE = "cas_paymentbilltype";
    /* 资金流向项目 */
    public static final String ENTITY_FUNDFLOWITEM = "cas_fundflowitem";
    /*资金账户分类*/
    @Deprecated
    public static final String ENTITY_ACCOUNTPROPERTY = "cas_accountproperty";
    /*期末结账*/
    public static final String ENTITY_FINALCHECKOUT = "cas_finalcheckout";
    
    /*用户*/
    public static final String ENTITY_USER = "bos_user";
    /*供应商*/
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    /*供应商-后续版本直接使用ENTITY_SUPPLIER*/
    @Deprecated
    public static final String ENTITY_SUPPLIER2 = "bd_supplier";
    /*客户*/
    public static final String ENTITY_CUSTOMER = "bd_customer";
    /*客户-后续版本直接使用ENTITY_CUSTOMER*/
    @Deprecated
    public static final String ENTITY_CUSTOMER2 = "bd_customer";
    /* 币别 */
    public static final String ENTITY_CURRENCY = "bd_currency";
    /* 银行*/
    public static final String ENTITY_BEBANK = "bd_bebank";
    /*现金流水*/
    public static final String ENTITY_CASHJOURNAL = "cas_cashjournal";
    /*银行流水*/
    public static final String ENTITY_BANKJOURNAL = "cas_bankjournal";
    /*付款结算单*/
    public static final String ENTITY_PAYMENTBILL = "cas_paybill";
    /* 定时作业 */
    public static final String ENTITY_SCHEDULEJOB = "be_schedulejob";
    // 银行网银对账单
    public static final String ENTITY_BANKSTATEMENT = "cas_bankstatement";
    

    // 银行对账单/原明细：银行指令调度
    @Deprecated
    public static final String ENTITY_BANKSTATESCHEDULE = "cas_bankstateschedule";

    /* 现金收款单 */
    @Deprecated
    public static final String ENTITY_CASHRECEIVINGBILL = "cas_cashrecbill";
    /* 通用收款单 */
    public static final String ENTITY_COMMONRECEIVINGBILL = "cas_recbill";
    /*银行付款单*/
    @Deprecated
    public static final String ENTITY_BANKPAYINGBILL = "be_bankpaying";
    /*银企联付款结算单*/
    public static final String ENTITY_TMCBANKPAYBILL = "bei_bankpaybill";

    /*代理收款单*/
    public static final String ENTITY_AGENTRECEIVINGBILL = "cas_agentrecbill";

    /*电子对账单行号*/
    public static final String ENTITY_TRANSDETAIL = "bei_transdetail_cas";
    /*电子对账单*/
    public static final String ENTITY_BEIDETAIL = "bei_transdetail";
    /*现金日记账报表*/
    public static final String ENTITY_CASHJOURNALRPT = "cas_cashjournalformrpt";
    /*银行日记账报表*/
    public static final String ENTITY_BANKJOURNALRPT = "cas_bankjournalformrpt";
    /*代理付款单*/
    public static final String ENTITY_AGENTPAYBILL = "cas_agentpaybill";
    /*银行代理付款结算单*/
    @Deprecated
    public static final String ENTITY_BANKAGENTPAY = "be_bankagentpay";
    /*银企联代理付款结算单*/
    public static final String ENTITY_BANKAGENTPAYBILL = "bei_bankagentpay";
    /*企业未达账项*/
    public static final String ENTITY_COMPANYUNREACH = "cas_companyunreach";
    /*银企对账记录*/
    public static final String ENTITY_BANKVCCHECK = "cas_bankvccheck";
    /*银行验证对账结果(生成相应类别单据)*/
    public static final String ENTITY_CHECKRESULT = "cas_checkresult";
    /*已对账结果(不生成单据)*/
    public static final String ENTITY_CHECKEDRESULT = "cas_checkedresult";
    /*未达项自动生成规则*/
    public static final String ENTITY_RECONCILIATIONRULE = "cas_reconciliationrule";
    /* 组织机构*/
    public static final String ENTITY_ORGRESULT = "bos_org";
    /* 银行*/
    public static final String ENTITY_BANK = "bd_finorginfo";
    /* 对账方案*/
    public static final String ENTITY_CHECKSCHEME = "cas_checkscheme";
    /* 生成单据设置*/
    public static final String ENTITY_CHECKSCHEMESET = "cas_checkschemeset";
    /** 服务调用设置**/
    @Deprecated
    public static final String ENTITY_SERVICECONFIG = "be_serviceconfig";
    /**
     * 银企联余额查询
     */
    public static final String ENTITY_BALANCEINQUIRE = "bei_bankbalance";
    /** 查看已对账明细 */
    public static final String ENTITY_SHOWCHECKEDDETAIL = "cas_showcheckeddetail";
    
    /**
     * Holds be_banklog, in the be_ group with be_schedulejob and the deprecated be_bankpaying,
     * be_serviceconfig, be_bankagentpay and be_bankagentpayconfig keys. It is unrelated by value
     * to ENTITY_BEBANK, whose key bd_bebank belongs to the bd_ group. That key in turn differs
     * from ENTITY_BANK, even though both carry the same bank label.
     */
    public static final String ENTITY_BEBANKLOG = "be_banklog";  //请求报文日志记录
    /** 余额调节表 */
    public static final String ENTITY_BALANCEADJUST = "cas_balanceadjust";

    /** 电子回单 */
    public static final String ENTITY_RECEIPT = "bei_elecreceipt";
    /** 未到账回单 */
    @Deprecated
    public static final String ENTITY_UNMATCHRECEIPT = "cas_unmatchreceipt";
    /**智能匹配任务计算结果**/
    public static final String ENTITY_CAS_AUTOCALRESULT = "cas_autocalresult";
    /**智能匹配规则**/
    public static final String ENTITY_MATCHINGRULE = "cas_matchingrule";

    /**智能匹配**/
    public static final String ENTITY_CAS_SMARTMATCH = "cas_smartmatch";

    /**自动核销规则**/
    public static final String ENTITY_CAS_WRITEOFFRULE = "cas_writeoff_rule";

    /**自动核销匹配策略**/
    public static final String ENTITY_CAS_WRITEOFFMATCHPLAN = "cas_writeoffmatchplan";

    /**自动核销单据范围**/
    public static final String ENTITY_CAS_WRITEOFFBILLRANGE = "cas_writeoffbillrange";

    /**自动核销结果**/
    public static final String ENTITY_CAS_AUTOWRITEOFFRESULT= "cas_autowriteoffresult";

    /** 匹配策略 */
    public static final String ENTITY_CAS_MATCHPLAN = "cas_matchplan";
    /** 往来规则 */
    public static final String ENTITY_RECPAYRULE = "cas_recpayrule";
    /** 业务伙伴*/
    public static final String ENTITY_BIZPARTNER = "bd_bizpartner";
    /** 代理付款套餐配置*/
    @Deprecated
    public static final String ENTITY_AGENTPACKAGECONFIG = "be_bankagentpayconfig";
    /** 付款预警设置 **/
    public static final String ENTITY_PAYWARNSET = "cas_paywarnset";

    /**
     * This key and ENTITY_RECEIVINGBILLTYPE and ENTITY_PAYMENTBILLTYPE are three separate values
     * (bos_billtype, cas_receivingbilltype, cas_paymentbilltype), so a bill-type lookup must pick
     * the one it means. bos_billtype shares the bos_ prefix with ENTITY_USER, ENTITY_ORGRESULT and
     * the two org relation keys below.
     */
    public static final String ENTITY_BOSBILLTYPE = "bos_billtype";
    /** 银行账户调度计划 */
    public static final String ENTITY_CASSCHEDULEBYACCOUNT = "am_acctbank_schedule";
    /** 组织多形态类型关系*/
    public static final String ENTITY_ORG_TYPERELATION = "bos_org_typerelation";

    /** 组织关系*/
    public static final String ENTITY_ORG_ORGRELATION = "bos_org_orgrelation";
    /** 应收*/
    public static final String ENTITY_AR_FINARBILL = "ar_finarbill";
    /** 应付*/
    public static final String ENTITY_AP_FINAPBILL = "ap_finapbill";
    /** 应收票据*/
    public static final String ENTITY_CDM_RECEIVABLEBILL = "cdm_receivablebill";
    /** 电子签章单据 */
    public static final String ENTITY_CDM_ELECTRONIC_SIGN_DEAL = "cdm_electronic_sign_deal";
    /** 应付票据*/
    public static final String ENTITY_CDM_PAYABLEBILL = "cdm_payablebill";
    /** 票据交易*/
    public static final String ENTITY_CDM_DRAFTTRAN = "cdm_drafttradebill";

    /** 付款申请单*/
    public static final String ENTITY_AP_PAYAPPLY = "ap_payapply";

    /** 联查资金计划报表配置*/
    public static final String ENTITY_CAS_IDE_REPORTCONFIG = "cas_ide_reportconfig";

    /** 日间内部账户调拨计划*/
    public static final String ENTITY_CAS_INTERPAYPLAN = "cas_interpayplan";
    
    /** 结算单付款业务属性*/
    public static final String ENTITY_CAS_PAYBIZINFO = "cas_paybizinfo";
    
    /** 交易确认单*/
    public static final String ENTITY_CAS_OPERATIONCONFIRM = "cas_operationconfirm";
    /**
     * cas_automatchresult is separate from ENTITY_CAS_AUTOCALRESULT (cas_autocalresult) and
     * ENTITY_CAS_AUTOWRITEOFFRESULT (cas_autowriteoffresult). The three result keys differ only in
     * the middle word, and because all are plain strings, the compiler would not catch one used in
     * place of another.
     */
    public static final String ENTITY_CAS_AUTOMATCHRESULT = "cas_automatchresult";    
    /**
     * cas_enterconfirm is a different key from ENTITY_CAS_OPERATIONCONFIRM (cas_operationconfirm)
     * just above and from the claim confirmation key CAS_CLAIM_CONFIRM (cas_claim_confirm) near
     * the end of the class.
     */
    public static final String ENTITY_CAS_ENTERCONFIRM = "cas_enterconfirm";

    /**
     * cas_intelpay and ENTITY_BEI_INTELPAY's bei_intelpay share a suffix but not a prefix, as do
     * ENTITY_CAS_INTELREC and ENTITY_BEI_INTELREC. Only the bei_ pair has the _list companions
     * ENTITY_BEI_INTELPAY_LIST and ENTITY_BEI_INTELREC_LIST.
     */
    public static final String ENTITY_CAS_INTELPAY = "cas_intelpay";// 智能付款
    /**
     * One of four distinct transaction-detail keys, none equal to another: bei_transdetail
     * (ENTITY_BEIDETAIL), bei_transdetail_cas (ENTITY_TRANSDETAIL), this import key, and
     * cas_betransdetail (ENTITY_CAS_BETRANSDETAIL).
     */
    public static final String ENTITY_BEI_BETRANSDETAIL_IMP = "bei_betransdetail_imp";// 对账明细表导入

    // 收款预警
    public static final String ENTITY_CAS_RECWARNSET = "cas_recwarnset";// 收款预警设置
    /**
     * cas_recwarnresult joins cas_recwarnset and cas_recwarnmsg in the cas_recwarn family. The
     * payment side has only the single ENTITY_PAYWARNSET key, cas_paywarnset, in this class.
     */
    public static final String ENTITY_CAS_RECWARNRESULT = "cas_recwarnresult";// 收款预警计算
    /**
     * Last of the three collection-warning keys; each ends in a different word (set, result, msg)
     * after the common cas_recwarn stem.
     */
    public static final String ENTITY_CAS_RECWARNMSG = "cas_recwarnmsg";// 收款预警消息
    

    /** 资金账户资金余额表 */
    @Deprecated
    public static final String ENTITY_MON_ACCOUNTBALANCE = "mon_accountbalance";

    // 资金账户资金余额表
    public static final String ENTITY_CAS_ACCOUNTBALANCE = "cas_accountbalance";
    //资金账户
    public static final String ENTITY_AM_ACCOUNTBANK = "am_accountbank";
    // 金融机构
    public static final String ENTITY_BD_FINORGINFO = "bd_finorginfo";
    // 资金用途
    public static final String ENTITY_BD_ACCTPURPOSE = "bd_acctpurpose";

    // 汇率类型
    public static final String ENTITY_BD_EXRATE_TREE = "bd_exrate_tree";

    //智能收款
    public static final String ENTITY_CAS_INTELREC = "cas_intelrec";
    
    //代发单
    public static final String ENTITY_HSAS_AGENCYPAYBILL= "hsas_agencypaybill";

    // 日常报销单
    public static final String ENTITY_ER_DAILYREIMBURSEBILL = "er_dailyreimbursebill";
    // 智能认领单认领通知
    public static final String ENTITY_CAS_CLAIMANNOUNCE = "cas_claimannounce";
    // 智能认领单
    public static final String ENTITY_CAS_CLAIMBILL = "cas_claimbill";
    // 认领通知单
    public static final String ENTITY_CAS_CLAIMNOTICEBILL = "cas_claimcenterbill";

    // 自定义通知对象
    public static final String ENTITY_CAS_NOTICECLAIM = "cas_noticeclaim";
    // 认领通知规则
    public static final String ENTITY_CAS_NOTIFISCHEMES = "cas_notifischemes";
    // 用户组
    public static final String ENTITY_FBD_USERGROUP = "fbd_usergroup";
    /**
     * cas_rejectclaimres stands among the claim keys cas_claimannounce, cas_claimbill,
     * cas_claimcenterbill and cas_claimappeal. ENTITY_CAS_CLAIMNOTICEBILL's value is
     * cas_claimcenterbill, so that Java name and its key share no word.
     */
    public static final String ENTITY_CAS_REJECTCLAIMRES = "cas_rejectclaimres";
    //核销记录实体
    public static final String ENTITY_AP_SETTLERECORD = "ap_settlerecord";
    // 单据变更单--收款单变更单
    public static final String ENTITY_CAS_RECBILL_CHANGE = "cas_recbill_change";
    // 待收款变更单 收款处理变更单--处理变更
    public static final String ENTITY_CAS_RECCHGBILLE = "cas_recchgbill";
    //认领申诉
    public static final String ENTITY_CAS_CLAIMAPPEAL = "cas_claimappeal";
    //资金协同生成凭证单据（驳回再生成单据）
    public static final String ENTITY_FR_GLREIM_PAYBILL = "fr_glreim_paybill";
    /**
     * fr_glreim_recbill shares the fr_glreim_ prefix with ENTITY_FR_GLREIM_PAYBILL above and
     * ENTITY_FR_GLREIM_BILL below, so the three keys differ only in their last word.
     */
    public static final String ENTITY_FR_GLREIM_RECBILL = "fr_glreim_recbill";
    public static final String ENTITY_FR_GLREIM_BILL = "fr_glreim_bill";
    // 销售订单
    public static final String ENTITY_SM_SALORDER = "sm_salorder";

    /**
     * cas_handselectbill has no label here. Like ENTITY_CAS_MANUALMATCH further down it is a cas_
     * key, and the two values differ.
     */
    public static final String ENTITY_CAS_HANDSELECTBILL = "cas_handselectbill";
    /* 付款智能单据*/
    public static final String ENTITY_BEI_INTELPAY = "bei_intelpay";
    /* 智能收款单*/
    public static final String ENTITY_BEI_INTELREC = "bei_intelrec";

    /* 付款智能单据分录对应关系*/
    public static final String ENTITY_BEI_INTELPAY_LIST = "bei_intelpay_list";
    /* 智能收款单分录对应关系*/
    public static final String ENTITY_BEI_INTELREC_LIST = "bei_intelrec_list";

    /**
     * 银企联企业代理付款单
     */
    public static final String ENTITY_SHR_CMPAGENTPAYBILL= "CmpAgentPayBill" ;
    /** 同义词信息维护实体*/
    public static final String ENTITY_PAYMENTBILL_SYNONYM = "cas_paybill_synonym";
    /** 现金调拨单*/
    public static final String ENTITY_PAYMENTBILL_CASH = "cas_paybill_cash";
    /** 数字货币调拨单*/
    public static final String ENTITY_PAYMENTBILL_DCEP = "cas_paybill_dcep";
    /** 外汇买卖单*/
    public static final String ENTITY_CAS_EXCHANGEBILL = "cas_exchangebill";
    //银行客户经理
    public static final String ENTITY_BD_BANKCGSETTING = "bd_bankcgsetting";
    //付申提交审核后缓存变更信息
    public static final String ENTITY_CAS_RECOPLOGBILL = "cas_recoplogbill";

    //结算方式
    public static final String ENTITY_BD_SETTLEMENTTYPE = "bd_settlementtype";

    //凭证簿设置
    public static final String ENTITY_CAS_VOUCHERBOOK = "cas_voucherbook";

    //票据池上行转账单
    public static final String ENTITY_FCA_TRANSUPBILL = "fca_transupbill";
    //票据池下行转账单
    public static final String ENTITY_FCA_TRANSDOWNBILL = "fca_transdownbill";

    /** 电子对账单 new*/
    public static final String ENTITY_CAS_BETRANSDETAIL = "cas_betransdetail";
    
    /* 还款计划（票据）*/
    public static final String ENTITY_CFM_REPAYMENTBILL = "cfm_repaymentbill";
    /* 还息计划（票据）*/
    public static final String ENTITY_CFM_INTERESTBILL = "cfm_interestbill";
    
    /* 票据付息计划*/
    public static final String ENTITY_CFM_PREINTERESTBILL = "cfm_preinterestbill";
    
    /**票据放款计划*/
    public static final String ENTITY_CFM_LOANBILL = "cfm_loanbill";
    
    /**投资还款计划*/
    public static final String ENTITY_CIM_INVEST_REPAYBILL = "cim_invest_repaybill";
    /**投资付息计划*/
    public static final String ENTITY_CIM_INVEST_INTERESTBILL = "cim_invest_interestbill";
    /**电票池*/
    public static final String ENTITY_CDM_BILLPOOL = "cdm_billpool";
    // 关联生单选择票据
    public static final String ENTITY_CAS_PAYMENT_SELECTDRAFT = "cas_payment_selectdraft";
    /**
     * Receiving counterpart to ENTITY_CAS_PAYMENT_SELECTDRAFT. Both fall under the comment above,
     * and their keys differ only in payment versus receiver.
     */
    public static final String ENTITY_CAS_RECEIVER_SELECTDRAFT = "cas_receiver_selectdraft";
    /**
     * From here on, many field names drop the ENTITY_ prefix (CAS_PAYAPPLYBILL, LC_, TM_ and other
     * CAS_ names), though their values are entity keys of the same shape. When looking for a key,
     * search by value as well as by name. cas_payapplybill is a different value from
     * ENTITY_AP_PAYAPPLY's ap_payapply.
     */
    public static final String CAS_PAYAPPLYBILL = "cas_payapplybill";
    /**
     * The three lc_ keys (lc_arrival, lc_present, lc_lettercredit) form one group.
     * CAS_PAYMENT_SELECTCREDIT below follows the selectdraft naming of the two keys above.
     */
    public static final String LC_ARRIVAL = "lc_arrival";
    public static final String LC_PRESENT = "lc_present";
    public static final String LC_LETTERCREDIT = "lc_lettercredit";
    public static final String CAS_PAYMENT_SELECTCREDIT = "cas_payment_selectcredit";
    /**
     * tm_businessbill opens the tm_ group, which continues with the structured deposit, rate swap,
     * bond and forex option keys.
     */
    public static final String TM_BUSINESSBILL = "tm_businessbill";
    // 结构性存款
    public static final String TM_STRUCTDEPOSIT = "tm_structdeposit";
    //利率掉期
    public static final String TM_RATESWAP = "tm_rateswap";
    //固定利率债券
    public static final String TM_BOND_FIX = "tm_bond_fix";
    //浮动利率债券
    public static final String TM_BOND_FLOAT = "tm_bond_float";
    //外汇期权
    public static final String TM_FOREX_OPTIONS = "tm_forex_options";

    /**
     * fbd_export_template shares the fbd_ prefix with ENTITY_FBD_USERGROUP (fbd_usergroup). Like
     * the neighbouring CAS_ fields, it is named without the ENTITY_ prefix.
     */
    public static final String FBD_EXPORT_TEMPLATE = "fbd_export_template";
    //付款变更单
    public static final String CAS_PAYCHGBILL = "cas_paychgbill";
    //付款变更单关联的付款申请
    public static final String CAS_PAYCHGBILL_PAYAPPLY = "cas_paychgbill_payapply";
    //消息队列拉取记录SDK
    public static final String CAS_MQ_RECORD = "cas_mq_record";
    /**
     * 业务推送配置
     */
    public static final String CAS_EXTEND_CONFIG = "cas_extend_config";
    
    /** 费用结转单*/
    public static final String CAS_TRANSFERAPPLY = "cas_transferapply";

    //智能结单匹配表数据缓存                              
    public static final String CAS_PAYMENTBILL_SPANMAINPART = "cas_paybill_spanmainpart";
    //银行对账单导入方案
    public static final String CAS_BANKSTAIMPSCHE = "cas_bankstaimpsche";
    //银行对账单自动导入方案行引用源字段映射关系
    public static final String CAS_BANKSTAFIELDRULE = "cas_bankstafieldrule";

    //支付发起申请记录
    public static final String CAS_PAYSCHE_RECORD = "cas_paysche_record";
    /**
     * 电子回单查询配置
     */
    public static final String CAS_REC_EDC = "cas_rec_edc";
    /**
     * 电子回单停止查询日志
     */
    public static final String CAS_REC_STOPEDCLOG = "cas_rec_stopedclog";
    /**
     * 电子回单初始化数据
     */
    public static final String CAS_REC_INIT = "cas_rec_init";

    /** 资金调拨单 */
    public static final String IFM_TRANS_HANDLE_BILL = "ifm_transhandlebill";
    /** 银企联收费单 */
    public static final String CFM_FEEBILL = "cfm_feebill";

    /**
     * cas_billconvertfieldcfg is one of several cas_ configuration keys ending in cfg, next to
     * cas_claimfieldextcfg and cas_detailinfoextcfg below. cas_payapplyentryfieldext is similar
     * but ends in ext.
     */
    public static final String ENTITY_CAS_BILLCONVERTFIELDCFG = "cas_billconvertfieldcfg";
    // 差旅费报销单
    public static final String ENTITY_ER_TRIPREIMBURSEBILL = "er_tripreimbursebill";

    //智能认领详情政策字段配置
    public static final String ENTITY_CAS_CLAIMFIELDEXTCFG = "cas_claimfieldextcfg";
    //付款申请政策字段配置
    public static final String ENTITY_CAS_PAYAPPLYENTRYFIELDEXT = "cas_payapplyentryfieldext";

    /**
     * 人工匹配
     */
    public static final String ENTITY_CAS_MANUALMATCH = "cas_manualmatch";
    /**
     * 部分匹配金额分配确认单
     */
    public static final String ENTITY_CAS_PARTAMTALLOTCONFIRM = "cas_partamtallotconfirm";
    /**
     * 差异匹配
     */
    public static final String ENTITY_CAS_DIFFERMATCH = "cas_differmatch";
    /** 老版银行流水汉字转ASCII码手动确认日志单据 */
    public static final String CAS_FLOWCONFIRMLOG = "cas_flowconfirmlog";

    //原单分摊比例缓存设置表
    public static final String CAS_COREBILL_SETTING = "cas_corebill_setting";

    //详细信息展示政策
    public static final String ENTITY_CAS_DETAILINFOEXTCFG = "cas_detailinfoextcfg";
    /**
     * 银行工作日历
     */
    public static final String CAS_BANK_WORK_CALENDAR = "cas_bank_work_calendar";
    /**
     * 关联表
     */
    public static final String BOTP_CONDITION = "botp_condition";

    /**
     * 关联字段表
     */
    public static final String BOTP_SELECT_FIELD = "botp_selectfield";
    /**
     * 业务对象操作记录
     */
    public static final String CAS_BILL_OPERATION = "cas_bill_operation";

    /**
     * 银行工作日历-明细
     */
    public static final String CAS_BANK_WORK_TIME = "cas_bank_work_time";

    /**
     * 银行工作日历-下载单据
     */
    public static final String CAS_BANK_WORK_CAL_CONFIRM = "cas_bankworkcal_confirm";

    /**行政区划*/
    public static final String BD_ADMIN_DIVISION = "bd_admindivision";
    /**国家*/
    public static final String BD_COUNTRY = "bd_country";
    /** 智能匹配手工创建工作流配置 */
    public static final String CAS_MANUALWF_CONFIG = "cas_manualwf_config";
    /** 智能认领确认单 */
    public static final String CAS_CLAIM_CONFIRM = "cas_claim_confirm";
    /** 智能认领确认单 分录 */
    public static final String CAS_CLAIM_CONFIRM_RES = "cas_claimconfirmres";
    /** 付款用途编码 */
    public static final String CAS_PAY_PURPOSE_CODE = "cas_pay_purpose_code";
    /** 自由辅助资料类型 **/
    public static final String BD_FREE_CHOICE = "bd_freechoice";
    /**
     * 回单回写记录表
     */
    public static final String WRITE_BACK_TASK_LOG = "cas_writebacktask_log";
}
