/*
 * Answers close-period check item 4.1 by looking up the item registered under a fixed key in
 * ClosePeriodCheckItemFactory. It then lets that item build its cashier context from the close's
 * CheckContext and returns the item's result for that context.
 */
package kd.fi.cas.business.closeperiod.plugin;

import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.closeperiod.abstracts.ClosePeriodCheckItemFactory;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

/**
 * Plugin for check item 4.1 (reconciliation initialised and balanced), which delegates to the
 * shared check instance obtained from the factory.
 */
public class CheckWithFinishInitPlugin implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        // Stays null when the factory has no item for the key, so execute can return null instead
        // of a CheckResult.
        CheckResult result = null;
        AbstractPreClosePeriodCheck checkItem =
                ClosePeriodCheckItemFactory.getCheckItem("4.1-CheckWithFinishInitChecker");
        if (checkItem != null) {
            CasCheckContext casCheckContext = checkItem.createCasCheckContext(checkContext);
            result = checkItem.getCheckResult(casCheckContext);
        }
        return result;
    }
}
