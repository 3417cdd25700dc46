/*
 * Lists the field keys of the payment change bill: header fields such as change date, change type
 * and source bill, and the entrys entry, whose fields mostly come in pairs of a bare key and an
 * after key (settletype with aftersettletype, payerbank with afterpayerbank, and so on). It
 * carries the SdkDeprecated annotation and declares only string constants. The entry keys have no
 * prefix, so some equal keys in other classes: payeracctbank, payeeamount and payeebankname match
 * PayApplyProp.PAYERACCTBANK, PayApplyProp.PAYEEAMOUNT and PayeeInfoProp.PAYEE_BANK_NAME.
 */
package kd.fi.cas.prop;

import kd.fi.cas.consts.BillDataModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款变更单属性
 *
 * @Description 付款变更单属性
 */
@SdkDeprecated
public class PayChgProp extends BillDataModel {
    public static final String BILLNO = "billno";//单据编号
    public static final String CHGDATE = "chgdate";//变更日期
    public static final String APPLYUSER = "applyuser";//申请人
    public static final String ALTERATIONUSER = "alterationuser";//变更人
    public static final String CHGTYPE = "chgtype";//变更类型
    public static final String ORG = "org";//付款组织
    /**
     * SOURCETYPE "sourcetype" and SOURCEBILLTYPE "sourcebilltype" are two different keys even
     * though both comments say source type, and SBILLTYPE is a third.
     */
    public static final String SOURCETYPE = "sourcetype";//源单类型

    public static final String SOURCEBILLNO = "sourcebillno";//源单编号
    public static final String BILLSCODE = "billscode";//币种
    public static final String BILLNAME = "billname";//单据名称
    public static final String BILLSTATUS = "billstatus";//单据状态
    public static final String REMARK = "remark";//备注
    public static final String MODIFIER = "modifier";//修改人
    public static final String AUDITDATE = "auditdate";//审核日期
    public static final String CREATETIME = "createtime";//创建时间
    public static final String MODIFYTIME = "modifytime";//修改时间
    public static final String CREATOR = "creator";//创建人
    public static final String AUDITOR = "auditor";//审核人
    public static final String SOURCEBILLID = "sourcebillid";//源单标识
    public static final String SOURCEBILLTYPE = "sourcebilltype";//源单类型
    public static final String SOURCECURRENCY = "sourcecurrency";//币别
    public static final String ISCASHCONFIRM = "iscashconfirm";//是否出纳确认
    public static final String SBILLTYPE = "sbilltype";
    public static final String ENTRYS = "entrys";//明细分录
    public static final String ENTRY_SETTLETYPE="settletype";//结算方式
    public static final String ENTRY_SETTLETNUMBER ="settletnumber";//结算号
    public static final String ENTRY_PAYERBANK ="payerbank";//付款银行

    public static final String ENTRY_USAGE = "usage";//用途
    public static final String ENTRY_ACTPAYAMT ="actpayamt";//实际付款金额
    public static final String ENTRY_AFTERSETTLETYPE="aftersettletype";//结算方式
    public static final String ENTRY_AFTERSETTLETNUMBER ="aftersettletnumber";//结算号
    public static final String ENTRY_AFTERPAYERACCTBANK ="afterpayeracctbank";//付款账户
    public static final String ENTRY_AFTERPAYERBANK ="afterpayerbank";//付款银行
    public static final String ENTRY_AFTERUSAGE = "afterusage";//用途
    /**
     * Not every field has an after key: recer has only the name pair (recername, afterrecername),
     * the receiving account changes through ENTRY_CHANGERECACCTBANK, and the payer account has
     * ENTRY_AFTERPAYERACCTBANK.
     */
    public static final String ENTRY_RECER ="recer";//收款人
    public static final String ENTRY_RECERNAME="recername";//收款人名称
    public static final String ENTRY_RECACCTBANK ="recacctbank";//收款账户
    public static final String ENTRY_RECERBANK ="recerbank";//收款银行
    public static final String ENTRY_AFTERRECERNAME ="afterrecername";//变收款人名称
    public static final String ENTRY_AFTERRECERBANK ="afterrecerbank";//变收款银行
    public static final String ENTRY_PAYERACCTBANK ="payeracctbank";//付款账户
    public static final String ENTRY_PAYCHANNEL ="paychannel";//支付渠道
    public static final String ENTRY_AFTERPAYCHANNEL ="afterpaychannel";//变支付渠道
    public static final String ENTRY_BIZDATE ="bizdate";//业务日期
    public static final String ENTRY_AFTERBIZDATE ="afterbizdate";//变业务日期

    public static final String ENTRY_LINENUMBER = "linenumber";//排序字段
    public static final String ENTRY_CHANGERECACCTBANK = "changerecacctbank";//变更收款银行账号

    public static final String ENTRY_PAYEETYPE = "payeetype";//收款人类型
    /**
     * These chg keys equal PayApplyProp's e_chg keys without the e_ prefix.
     */
    public static final String ENTRY_CHGPAYEEACCBANK = "chgpayeeaccbank";//收款人加载银行账号
    public static final String ENTRY_CHGUSERACCBANK = "chguseraccbank";//付款人加载银行账号
    public static final String ENTRY_CHGPAYEEACCBANKID = "chgpayeeaccbankid";//收款人加载银行账号id
    public static final String ENTRY_RECERID="recerid";//收款人名称id（签约银行）
    public static final String ENTRY_CHGACCOUNTNAME="chgaccountname";//收款人户名

    /**
     * 带有合并明细标记的字段
     */
    //是否是合并明细
    public static final String ENTRY_ISCOMBINERECORD = "iscombinerecord";
    /**
     * There are two combine flags, one for the bare side and one for the after side of an entry
     * row.
     */
    public static final String ENTRY_ISAFTERCOMBINERECORD = "isaftercombinerecord";
    //源分录ID
    public static final String ENTRY_SOURCEENTRYID = "sourceentryid";


    public static final String ENTRY_PAYEEBANKNAME = "payeebankname";//对方开户行名称
    public static final String ENTRY_PAYEEAMOUNT = "payeeamount";//变更后金额
    public static final String ENTRY_AFTER_RECER_BANK_NAME  = "afterrecerbankname";//变收款开户银行全称

    /**
     * SWIFT相关信息
     */
    public static final String ENTRY_AFTER_REC_PROVINCE     = "afterrecprovince";//变收款开户所在省
    public static final String ENTRY_AFTER_REC_CITY         = "afterreccity";//变收款开户所在市
    public static final String ENTRY_AFTER_REC_BANK_NUMBER  = "afterrecbanknumber";//变收款开户行联行号

    public static final String ENTRY_BUSINESSTYPE = "businesstype";//交易业务类型

    /**
     * The constant names use CHG while the values use after, matching the after naming of the
     * other changed fields.
     */
    public static final String ENTRY_CHGINSTITUTIONCODE       = "afterinstitutioncode";//变更后跨行机构号
    public static final String ENTRY_CHGINSTITUTIONNAME       = "afterinstitutionname";//变更后跨行机构

    /**
     * Same values as SAVE and SUBMIT in PayApplyProp.
     */
    public static final String SAVE="save";//保存
    public static final String SUBMIT="submit";//提交
}
