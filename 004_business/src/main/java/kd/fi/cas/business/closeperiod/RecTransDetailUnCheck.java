/*
 * Runs the close-period check for an org and period by passing both to
 * TransDetailUnCheckHelper.checkTransDetail with the flag set to false, and returns the helper's
 * result unchanged. It differs from the pay variant only in that flag and its cache prefix.
 */
package kd.fi.cas.business.closeperiod;

import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.helper.TransDetailUnCheckHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public class RecTransDetailUnCheck extends AbstractPreClosePeriodCheck {

    private static final String CACHE_PREFIX = "REC_TRANS_NO_CHECK_";

    static class Singleton{
        private static final RecTransDetailUnCheck instance = new RecTransDetailUnCheck();
    }

    public static AbstractPreClosePeriodCheck getInstance(){
        return RecTransDetailUnCheck.Singleton.instance;
    }

    @Override
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {

        CasCheckContext casCheckContext = super.createCasCheckContext(checkContext);
        casCheckContext.setOrgId(checkContext.getOrgId());
        // The period id is set here because both check and the cache key read it.
        casCheckContext.setPeriodId(checkContext.getPeriodId());
        return casCheckContext;
    }

    @Override
    public CheckResult check(CasCheckContext context) {
        return TransDetailUnCheckHelper.checkTransDetail(context.getOrgId(), context.getPeriodId(), false);
    }


    @Override
    public String getCacheKey(CasCheckContext checkContext) {
        // Prefix, org id and period id, e.g. org 100 and period 7 give REC_TRANS_NO_CHECK_100_7,
        // kept apart from the pay keys by the prefix.
        return CACHE_PREFIX + checkContext.getOrgId() + "_" + checkContext.getPeriodId();

    }
}
