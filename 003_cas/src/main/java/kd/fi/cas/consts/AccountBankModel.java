/*
 * String keys for a bank account entity's fields, operations and enum values, so other code names
 * them by constant rather than by literal. Most keys are plain field names. The dotted ones, such
 * as accountbank.id, bankaccount.id, org.id and period.name, join a field name and a sub-property.
 * CLOSESTATUS and ACCTSTATUS hold the same value, acctstatus, so either constant reads the same
 * field. The account type enum values are in_out, in and out, and normal is the status value. The
 * class has no state and no methods.
 */
package kd.fi.cas.consts;

/**
 * 银行账户模型的内容
 */
public class AccountBankModel {

    /**
     * id
     */
    public static final String ID = "id";
    /**
     * 币种
     */
    public static final String CURRENCY = "currency";
    /**
     * 默认币别
     */
    public static final String DEFAULTCURRENCY = "defaultcurrency";
    /**
     * 公司
     */
    public static final String COMPANY = "company";
    /**
     * 所属组织
     */
    public static final String ORG = "org";
    /**
     * 银行账户
     */
    public static final String NUMBER = "number";
    /**
     * 账户名称
     */
    public static final String NAME = "name";
    /**
     * 银行账户
     */
    public static final String BANKACCOUNTNUMBER = "bankaccountnumber";
    /**
     * 开户银行
     */
    public static final String BANK = "bank";
    /**
     * 默认收款
     */
    public static final String ISDEFAULTRECK = "isdefaultrec";
    /**
     * 默认付款
     */
    public static final String ISDEFAULTPAYMENT = "isdefaultpay";
    /**
     * 日支付限额
     */
    @Deprecated
    public static final String MAXPAYAMOUNT = "maxpayamount";
    /**
     * 银企联接口
     */
    public static final String BANKINTERFACE = "bankinterface";
    /**
     * 是否只适用于本账户
     */
    @Deprecated
    public static final String ISONLYREAD = "isonlyread";
    /**
     * 账户名称(银行端)
     */
    public static final String ACCTNAME = "acctname";
    /**
     * 银行账号(银行端)
     */
    @Deprecated
    public static final String BANKNUMBER = "banknumber";
    /**
     * 是否有授权账号
     */
    public static final String ISSETBANKINTERFACE = "issetbankinterface";
    /**
     * 账户类型
     */
    public static final String ACCOUNTTYPE = "accttype";
    /**
     * Default-payee key, a separate field from isdefaultrec held by ISDEFAULTRECK, so setting one
     * does not set the other.
     */
    public static final String ISDEFAULTPAYEE = "isdefaultpayee";
    /**
     * Default-payer key, likewise a separate field from isdefaultpay held by ISDEFAULTPAYMENT.
     */
    public static final String ISDEFAULTPAYER = "isdefaultpayer";
    /**
     * 按币别控制
     */
    @Deprecated
    public static final String ISBYCURRENCY = "isbycurrency";
    /**
     * 是否允许多币别
     */
    public static final String ISMULCURRENCY = "ismulcurrency";

    /**
     * 已废弃，改用 ACCTSTATUS
     */
    @Deprecated
    public static final String CLOSESTATUS = "acctstatus";
    /**
     * 账户状态
     */
    public static final String ACCTSTATUS = "acctstatus";

    /**
     * 开户日期
     */
    public static final String OPENDATE = "opendate";
    /**
     * 银行账户共享
     */
    public static final String SHARETYPE = "sharetype";
    /**
     * Deprecated, so uses still compile but draw a warning; unlike CLOSESTATUS, no replacement key
     * is named for it.
     */
    @Deprecated
    public static final String CHECKCOMPANY = "checkcompany";

    /**
     * 销户日期
     */
    public static final String CLOSEDATE = "closedate";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";

    /**
     * Currency name key, a different field from the currency reference key and from
     * defaultcurrency.
     */
    public static final String CURRENCYNAME = "currencyname";

    /**
     * 账户属性
     */
    public static final String ACCOUNTPROPERTY = "acctproperty";
    /**
     * 账户属性
     */
    public static final String ACCOUNTPROPERTYF7 = "accountpropertyf7";
    /**
     * 账户属性编码
     */
    public static final String ACCOUNTPROPERTYNAME = "accountpropertyname";
    /**
     * 销户操作
     */
    public static final String OP_CLOSEACCT = "closeacct";
    /**
     * 恢复账户
     */
    public static final String OP_UNCLOSEACCT = "uncloseacct";
    /**
     * 正常状态
     */
    public static final String ENUM_STATUS_NORMAL = "normal";

    /**
     * 账户类型：收付
     */
    public static final String ENUM_ACCTTYPE_ALL = "in_out";
    /**
     * 账户类型：收款
     */
    public static final String ENUM_ACCTTYPE_IN = "in";
    /**
     * 账户类型：付款
     */
    public static final String ENUM_ACCTTYPE_OUT = "out";

    /**
     * 账户模型：是否开户
     */
    public static final String IS_OPEN_BANK = "isopenbank";
    /**
     * 账户模型：开户表单
     */
    public static final String ACCOUNT_BANK = "accountbank";

    /**
     * Business date key, a plain field name, unlike the dotted keys that follow it.
     */
    public static final String BIZDATE = "bizdate";
    
    /**
     * cas_bankjournal 银行账户id
     */
    public static final String ACCOUNT_BANK_ID = "accountbank.id";
    
    /**
     * cas_bankjournal 银行账户银行账号
     */
    public static final String BANK_ACCOUNT_ID = "bankaccount.id";
    
    /**
     * 开户组织
     */
    public static final String ORG_ID = "org.id";
    
    /**
     * cas_accountbank 期初信息-期初期间
     */
    public static final String PERIOD_NAME = "period.name";
    
    /**
     * Unlike the dotted PERIOD_NAME path, this is a single camel-case name, periodId, not a path
     * under period.
     */
    public static final String PERIOD_ID = "periodId";

}
