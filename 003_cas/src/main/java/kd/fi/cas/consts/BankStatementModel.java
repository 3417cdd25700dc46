/*
 * Collects the string keys of a bank statement record's fields, such as organisation, account,
 * amounts, counterparty and status. After those come keys for a download form and its parameters,
 * then keys for an automatic download schedule. The class holds no state and no methods; each
 * member is a public static final String, so code that reads or writes these fields can share one
 * spelling. Several values appear under two names, and either name then points at the same field.
 */
package kd.fi.cas.consts;

/**
 * @Description: 银行流水模型
 */
public class BankStatementModel {

    /** 财务组织 **/
    public static final String ORG = "org";
    /** 银行账号 **/
    public static final String ACCOUNTBANK = "accountbank";
    /** 币别 **/
    public static final String CURRENCY = "currency";
    /** 会计期间 **/
    public static final String PERIOD = "period";
    /** 日期 **/
    public static final String BIZDATE = "bizdate";
    /** 摘要 **/
    public static final String DESCRIPTION = "description";
    /** 结算方式 **/
    public static final String SETTLETYPE = "settlementtype";
    /** 结算号 **/
    public static final String SETTLENUMBER = "settlementnumber";
    /** 借方金额：**/
    @Deprecated
    public static final String DEBITACCOUNT = "debitamount";
    /**
     * Holds the same value as the deprecated DEBITACCOUNT above, so both names read and write the
     * same debit amount field; new code can use this one.
     */
    public static final String DEBITAMOUNT = "debitamount";

    /** 贷方金额 **/
    public static final String CREDITAMOUNT = "creditamount";
    /** 方向**/
    public static final String DIRECTION = "direction";
    /** 余额 **/
    public static final String BALANCEAMT = "balanceamt";
    /** 出纳 **/
    public static final String CASHIER = "cashier";
    /** 凭证号 **/
    public static final String VOUCHERNUMBER = "vouchernumber";
    /** 银行凭证编号 **/
    public static final String BANKVOUVHERNO = "bankvouvherno";
    /** 银行明细号 **/
    public static final String BANKDETAILNO = "bankdetailno";
    /** 对方单位 **/
    public static final String OPPUNIT = "oppunit";
    /** 对方账号**/
    public static final String OPPACCOUNTBANK = "oppaccountnumber";
    /** 对方银行 **/
    public static final String OPPBANK = "oppbank";
    /** 序号 **/
    public static final String SEQNUMBER = "sequencenumber";
    /** 序号 **/
    public static final String SORTNO = "sortno";
    /** 交易流水号 **/
    public static final String TRADENUMBER = "tradenumber";
    /** 认领状态 **/
    public static final String VERIFYSTATUS = "verifystatus";
    /** 业务类型 **/
    public static final String BIZTYPE="biztype";

    /** 来源(含手动) **/
    public static final String SOURCE="source";

    /**
     * Key of the source bill id field, kept next to SOURCE.
     */
    public static final String SOURCEBILLID="sourcebillid";
    /** 银企对账状态 **/
    public static final String BANKCHECKFLAG="bankcheckflag";
    /** 创建时间 **/
    public static final String CREATETIME="createtime";
    /** 修改时间 **/
    public static final String MODIFYTIME="modifytime";
    /** 修改人 **/
    public static final String MODIFIER="modifier";

    /**
     * ISBANK and ISCHECK are flag keys whose values are lower-case field names, like the other
     * record keys.
     */
    public static final String ISBANK="isbank";

    public static final String ISCHECK="ischeck";

    public static final String AUDITDATE="auditdate";

    public static final String AUDITOR="auditor";

    public static final String BILLNO="billno";

    public static final String BILLSTATUS="billstatus";

    /**交易时间 银行交易时间*/
    public static final String TRANSTIME="transtime";

    /**
     * Key cas_downbankstate under a FORMID_ name; the PARAM_ keys that follow are camel-case
     * strings, unlike the lower-case field keys above.
     */
    public static final String FORMID_DOWNLOAD = "cas_downbankstate";

    public static final String PARAM_ORGIDS = "orgIds";

    /**
     * Together with PARAM_ORGIDS, PARAM_BEGINDATE and PARAM_ENDDATE, these give the parameter
     * names for organisation ids, account ids and a date range.
     */
    public static final String PARAM_ACCTIDS = "acctIds";
    public static final String PARAM_BEGINDATE = "beginDate";
    public static final String PARAM_ENDDATE = "endDate";

    /**含更新上传**/
    public static final String PARAM_CONTAINSUPDOWN="iscontainsupdown";
    /**含无记录**/
    public static final String PARAM_CONTAINSNORECERED="iscontainsnoreced";
    //************************自动下载配置相关*****************************************
    public static final String FORMID_SCHEDULE = "cas_bankstateschedule";

    /**
     * Schedule keys start here. CONTAINSUPDOWN and CONTAINSNORECED below hold the same strings as
     * PARAM_CONTAINSUPDOWN and PARAM_CONTAINSNORECERED, so a schedule setting and a download
     * parameter share one key.
     */
    public static final String ISCLOSED="isclosed";
    /**含更新上传**/
    public static final String CONTAINSUPDOWN="iscontainsupdown";
    /**含无记录**/
    public static final String CONTAINSNORECED="iscontainsnoreced";
    /**启用时间**/
    public static final String ENABLETIME="enabletime";
    /**上次下载时间**/
    public static final String LASTDOWNTIME="lastdowntime";
    /**服务状态**/
    public static final String STATUS="status";
    /**批次号**/
    public static final String BATCHNO="batchno";
}
