package kd.fi.cas.business.closeperiod.abstracts;

import kd.fi.cas.business.pojo.CasCheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

/**
 * A cashier check item of the period close: builds its context from the close's check context and
 * checks it.
 */
public abstract class AbstractPreClosePeriodCheck {

    /**
     * The base context takes nothing from checkContext. Checks that need the org or period
     * override this.
     */
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {
        return new CasCheckContext();
    }

    /**
     * The result of the check item for its context.
     */
    public CheckResult getCheckResult(CasCheckContext casCheckContext) {
        // Runs the check directly; getCacheKey plays no part here.
        return check(casCheckContext);
    }

    public abstract CheckResult check(CasCheckContext casCheckContext);

    /**
     * The key of the check's result: what the result depends on.
     */
    public abstract String getCacheKey(CasCheckContext casCheckContext);
}
