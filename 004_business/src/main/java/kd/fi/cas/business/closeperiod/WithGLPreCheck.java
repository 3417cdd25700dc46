/*
 * Runs the pre-close check that compares the cashier's figures with the general ledger for one org
 * and period. createCasCheckContext copies the org and period ids from the close's CheckContext
 * onto the cashier context. check and getCacheKey both read those two ids, so the context must
 * come from createCasCheckContext before either is called. A single shared instance sits in a
 * nested holder class, which the JVM initialises on the first call to getInstance.
 */
package kd.fi.cas.business.closeperiod;

import java.util.List;

import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

/**
 * Pre-close check that the cashier's balances agree with the general ledger for the org's period.
 */
public class WithGLPreCheck extends AbstractPreClosePeriodCheck {

    /**
     * Starts every key built by getCacheKey.
     */
    private static final String CACHE_PREFIX = "cp_with_gl_";

    static class Singleton {
        private static final WithGLPreCheck instance = new WithGLPreCheck();
    }

    public static AbstractPreClosePeriodCheck getInstance() {
        return WithGLPreCheck.Singleton.instance;
    }

    @Override
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {
        CasCheckContext casCheckContext = super.createCasCheckContext(checkContext);
        casCheckContext.setOrgId(checkContext.getOrgId());
        casCheckContext.setPeriodId(checkContext.getPeriodId());
        return casCheckContext;
    }

    @Override
    public CheckResult check(CasCheckContext casCheckContext) {
        CheckResult checkResult = new CheckResult();
        // Each returned string is one message, and the list alone decides the outcome.
        List<String> messages = GLBusinessHelper.getCheckWithGL(casCheckContext.getOrgId(),
                casCheckContext.getPeriodId(), false);
        // Success holds exactly when the list is empty, so a passing result never has messages
        // set.
        checkResult.setIsSuccess(messages.isEmpty());
        if (!messages.isEmpty()) {
            checkResult.setMessages(messages);
        }
        return checkResult;
    }

    @Override
    public String getCacheKey(CasCheckContext casCheckContext) {
        // Example: org 100 and period 7 give cp_with_gl_100_7, and a null id shows up as the text
        // null.
        return CACHE_PREFIX + casCheckContext.getOrgId() + "_" + casCheckContext.getPeriodId();
    }
}
