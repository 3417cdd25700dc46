/*
 * Collects the control, column and button keys of the cash and bank journal query screens as
 * static string constants, plus six instance methods that return localized balance and total
 * labels. The keys are compile-time literals, so callers get them copied in at build time. The
 * label methods instead call ResManager.loadKDString on every call, so they need a JournalModel
 * object. Several keys repeat a value under another name: PERIOD_BEGINDATE and HEAD_BEGINDATE are
 * both begindate, and ENTITY_MANUAL_BANK_JOURNAL and BILL_TYPE_MANUAL_BANK are both
 * cas_manualbankjournal.
 */
package kd.fi.cas.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日记账查询界面常量
 */
public class JournalModel extends BaseDataModel {

    /*现金流水查询界面OrgName控件ID*/
    public static final String HEAD_ORG = "org";
    /*银行流水查询界面BankOrgName控件ID*/
    public static final String HEAD_ACCOUNTBANK = "accountbank";
    /*币别ID*/
    public static final String HEAD_CURRENCY = "currency";
    /*本位币ID*/
    public static final String HEAD_BASECURRENCY = "basecurrency";
    /*会计期间*/
    public static final String HEAD_PERIOD = "period";
    /*账户组织ID*/
    public static final String HEAD_ORG_ID = "org.id";
    /*账户币别ID*/
    public static final String HEAD_CURRENCY_ID = "currency.id";
    /*会计期间*/
    public static final String HEAD_PERIOD_ID = "period.id";
    /*期间起始日*/
    public static final String PERIOD_BEGINDATE = "begindate";
    /*期间截止日*/
    public static final String PERIOD_ENDDATE = "enddate";
    /*贷方金额ID*/
    public static final String COLUMN_CREDITAMOUNT = "creditamount";
    /*借方金额ID*/
    public static final String COLUMN_DEBITAMOUNT = "debitamount";
    /*收付对应基类型*/
    public static final String ENTRY_RPBASETYPE = "rpbasetype";
    /*收付类型*/
    public static final String ENTRY_RPTYPE = "rptype";
    /*本位币金额ID*/
    public static final String COLUMN_LOCALAMOUNT = "localamount";
    /* 余额ID */
    public static final String COLUMN_BALANCE = "balance";
    /*入账时间*/
    public static final String COLUMN_BOOKDATE = "bookdate";
    /*来源*/
    public static final String COLUMN_SOURCE = "source";
    /* 借贷方向ID */
    public static final String COLUMN_DIRECTION = "direction";
    /*业务日期*/
    public static final String COLUMN_BIZDATE = "bizdate";
/* 摘要ID */

    public static final String COLUMN_DESCRIPTION = "description";
    /*汇率*/
    public static final String COLUMN_EXCHANGERATE = "exchangerate";
    /* 出纳 */
    public static final String COLUMN_CASHIER = "cashier";
    /*日记账序号*/
    public static final String COLUMN_SEQ = "seq";
    /*业务组织*/
    public static final String COLUMN_ORG = "orgname";
    /*单据状态*/
    public static final String COLUMN_BILLSTATUS = "billstatus";
    /**
     * isvalid is named IS_VALIDE here. Unlike the COLUMN_ keys around it, it has no prefix, so it
     * is easiest to find by its value.
     */
    public static final String IS_VALIDE = "isvalid";
    
    /*删除*/
    public static final String BTN_DELROW = "delrow";
    /*增加*/
    public static final String BTN_ADDROW = "addrow";
    /*复制*/
    public static final String BTN_COPYROW = "copyrow";
    /*保存*/
    public static final String BTN_SAVEDATA = "savedata";
    
    /*期间显示类型 01-日期,02-会计期间*/
    public static final String HEAD_DATETYPE = "datetype";
    /*会计期间类型*/
    public static final String HEAD_PERIODTYPE = "periodtype";   
    /*会计期间*/
    public static final String HEAD_BEGINPERIOD = "beginperiod";  
    /*会计期间*/
    public static final String HEAD_ENDPERIOD = "endperiod";   
    /*期间起始日*/
    public static final String HEAD_BEGINDATE = "begindate";
    /*期间截止日*/
    public static final String HEAD_ENDDATE = "enddate";
    /*同币别合并展示*/
    public static final String HEAD_ISCOMBINE = "iscombine";
    /*查询组织类型-业务组织或资金开户组织*/
    public static final String HEAD_QUERYORGTYPE = "queryorgtype";
    /**
     * org and openorg are the two values the query org type field is compared against. org is also
     * HEAD_ORG's value, so comparing a read value with either constant gives the same result.
     */
    public static final String HEAD_QUERYORGTYPE_USE = "org";  // 使用组织
    public static final String HEAD_QUERYORGTYPE_OPEN = "openorg"; // 开户组织
    
    /*分录明细*/
    public static final String ENTRYGRID = "entryentity";

    /** 单据编号Key **/
    public static final String HEAD_BILLNO = "billno";
    //手工银行日记账
    public static final String ENTITY_MANUAL_BANK_JOURNAL = "cas_manualbankjournal";
    //手工现金日记账
    public static final String ENTITY_MANUAL_CASH_JOURNAL = "cas_manualcashjournal";

    // 单据类型
    public static final String BILL_TYPE_MANUAL_BANK = "cas_manualbankjournal";
    /**
     * Same string as ENTITY_MANUAL_CASH_JOURNAL, so the bill type key and the entity key are
     * interchangeable in equality checks.
     */
    public static final String BILL_TYPE_MANUAL_CASH = "cas_manualcashjournal";

    /*帐户交易*/
    public static final String FROM_ACCOUNT_TRADE = "fromAccountTrade";
    /*帐户分配取消*/
    public static final String FROM_ACCOUNT_ASSIGN_CANCEL = "fromAccountAssignCancel";
    
    /**
     * periodId is camelCase and is a different string from HEAD_PERIOD_ID's period.id and
     * HEAD_PERIOD's period, so the three must not be swapped.
     */
    public static final String PERIOD_ID = "periodId";

    /**
     * @描述 期初余额
     */
    public String DESC_BEGINBALANCE() {
        // Looks up resource key JournalModel_0 in fi-cas-common on each call, with the Chinese
        // literal as the default text. The six label methods use keys numbered 0 to 5 in
        // declaration order, so a new label takes an unused number.
        return ResManager.loadKDString("期初余额", "JournalModel_0", "fi-cas-common", new Object[0]);
    }

    /**
     * @描述  日初余额
     */
    public String DESC_DAYBEGINBALANCE() {
        return ResManager.loadKDString("日初余额", "JournalModel_1", "fi-cas-common", new Object[0]);
    }

    /**
     * @描述  年初余额
     */
    public String DESC_YEARBEGINBALANCE() {
        return ResManager.loadKDString("年初余额", "JournalModel_2", "fi-cas-common", new Object[0]);
    }

    /**
     *  本日合计
     */
    public String DESC_DAYTOTAL() {
        return ResManager.loadKDString("本日合计", "JournalModel_3", "fi-cas-common", new Object[0]);
    }

    /**
     *  本期合计
     */
    public String DESC_PERIODTOTAL() {
        return ResManager.loadKDString("本期合计", "JournalModel_4", "fi-cas-common", new Object[0]);
    }

    /**
     *  本年累计
     */
    public String DESC_YEARTOTAL() {
        return ResManager.loadKDString("本年累计", "JournalModel_5", "fi-cas-common", new Object[0]);
    }
}
