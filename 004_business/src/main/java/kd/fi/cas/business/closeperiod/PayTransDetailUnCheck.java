/*
 * Runs the close-period check for an org and period by passing both to
 * TransDetailUnCheckHelper.checkTransDetail with the flag set to true, and returns the helper's
 * result unchanged. One lazily created instance is reached through getInstance.
 */
package kd.fi.cas.business.closeperiod;

import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.helper.TransDetailUnCheckHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public class PayTransDetailUnCheck extends AbstractPreClosePeriodCheck {

    private static final String CACHE_PREFIX = "PAY_TRANS_NO_CHECK_";

    static class Singleton{
        private static final PayTransDetailUnCheck instance = new PayTransDetailUnCheck();
    }

    public static AbstractPreClosePeriodCheck getInstance(){
        return PayTransDetailUnCheck.Singleton.instance;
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
        return TransDetailUnCheckHelper.checkTransDetail(context.getOrgId(), context.getPeriodId(), true);
    }


    @Override
    public String getCacheKey(CasCheckContext checkContext) {
        // Prefix, org id and period id, e.g. org 100 and period 7 give PAY_TRANS_NO_CHECK_100_7,
        // so each period gets its own key.
        return CACHE_PREFIX + checkContext.getOrgId() + "_" + checkContext.getPeriodId();

    }
}
