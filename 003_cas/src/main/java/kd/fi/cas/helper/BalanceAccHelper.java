/*
 * Reads the balance-adjustment opening records (cas_rec_edc) by organization and uses them to
 * check whether reconciliation has started. validateRecInit goes from a bank account to its
 * opening organization, loads that organization's record, and hands the period check to
 * RecDecInitHelper.
 */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 余额调节表期初(cas_rec_edc)的读取
 */
public class BalanceAccHelper {

    private static final String REC_EDC = "cas_rec_edc";
    /**
     * Only these fields are loaded, so other properties of the returned objects are not filled in.
     */
    private static final String REC_EDC_FIELDS = "id, org, recperiod, startperiod";

    /**
     * 组织的余额调节表期初，无则为null
     */
    public static DynamicObject balanceAcc(Long orgId) {
        // Filters on one organization id and loads a single record.
        return BusinessDataServiceHelper.loadSingle(REC_EDC, REC_EDC_FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 多个组织的余额调节表期初
     */
    public static DynamicObject[] balanceAccByOrgIds(Set<Long> orgIds) {
        // Uses an "in" filter, so one query covers the whole organization set.
        return BusinessDataServiceHelper.load(REC_EDC, REC_EDC_FIELDS,
                new QFilter[]{new QFilter("org", "in", orgIds)});
    }

    /**
     * 银行账户开户组织的对账期初在该日期是否有效：无期初时为无效，日期所在期间早于期初期间时为无效
     */
    public static boolean validateRecInit(long acctId, Date date) {
        // Reads the bank account through the cached loader instead of querying the database
        // directly.
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountbanks");
        // An account that cannot be found, or one without an opening organization, counts as not
        // initialized and returns false.
        if (acct == null || acct.getDynamicObject("openorg") == null) {
            return false;
        }
        Long orgId = acct.getDynamicObject("openorg").getLong("id");
        DynamicObject recDec = balanceAcc(orgId);
        // Without an opening record for the organization there is nothing to check the date
        // against, so the result is false.
        if (EmptyUtil.isEmpty(recDec)) {
            return false;
        }
        return RecDecInitHelper.getValidByRecEdc(orgId, recDec, date);
    }
}
