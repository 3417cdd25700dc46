/*
 * Decides whether a journal's book date is valid against the "recperiod" of a balance account. The
 * result is false only when the period containing the date comes before that period; otherwise it
 * is true. The entry points look up the balance account, either by a bank account's opening org or
 * by a given org, and then call getValidByRecEdc.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

public class RecDecInitHelper {
    public static void setValid(DynamicObject journal, DynamicObject acct, Long orgId, Date bookDate) {
        // The account must have an opening org; a null "openorg" would throw here.
        DynamicObject accountOrg = acct.getDynamicObject("openorg");
        Long accountOrgId = accountOrg.getLong("id");
        DynamicObject balanceAccount = BalanceAccHelper.balanceAcc(accountOrgId);
        // The balance account comes from the account's opening org, but the period is resolved for
        // the passed orgId. getValid(acct, …) uses the opening org for both.
        Boolean isValid = getValidByRecEdc(orgId, balanceAccount, bookDate);
        journal.set("isvalid",isValid);
    }

    public static Boolean getValid(DynamicObject acct, Date bookDate) {
        DynamicObject accountOrg = acct.getDynamicObject("openorg");
        Long accountOrgId = accountOrg.getLong("id");
        DynamicObject balanceAccount = BalanceAccHelper.balanceAcc(accountOrgId);
        return getValidByRecEdc(accountOrgId, balanceAccount, bookDate);
    }

    public static Boolean getValid(Long orgId, Date bookDate) {
        DynamicObject balanceAccount = BalanceAccHelper.balanceAcc(orgId);
        return getValidByRecEdc(orgId, balanceAccount, bookDate);
    }

    public static Boolean getValidByRecEdc(Long orgId, DynamicObject recDec, Date bookDate){
        // The default is valid. A missing balance account, a missing rec period, or no period
        // found for the date all return TRUE.
        Boolean isValid = Boolean.TRUE;
        DynamicObject recPeriod = null;
        if(EmptyUtil.isNoEmpty(recDec)){
            recPeriod = recDec.getDynamicObject("recperiod");
        }
        if(EmptyUtil.isNoEmpty(recPeriod)){
            DynamicObject periodByDate = PeriodHelper.getPeriodByDate(orgId, bookDate);
            if(EmptyUtil.isNoEmpty(periodByDate) && PeriodHelper.before(periodByDate, recPeriod)){
                isValid = Boolean.FALSE;
            }
        }
        return isValid;
    }
}
