/*
 * Runs the payment-transaction-detail check, code 1.6, for the close-period framework. The factory
 * supplies the check, and the platform CheckContext is converted into a CasCheckContext before the
 * check computes the result returned to the caller.
 */
package kd.fi.cas.business.closeperiod.plugin;

import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.closeperiod.abstracts.ClosePeriodCheckItemFactory;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

public class PayTransDetailUnCheckPlugin implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        CheckResult result = null;
        // A mismatch with the factory's label would silently produce no check here, not an
        // exception.
        AbstractPreClosePeriodCheck checkItemDto = ClosePeriodCheckItemFactory.getCheckItem("1.6-PayTransDetailUnCheck");
        if (checkItemDto != null) {
            // Conversion comes before evaluation, because the check works only on the CAS context.
            CasCheckContext casCheckContext = checkItemDto.createCasCheckContext(checkContext);
            result = checkItemDto.getCheckResult(casCheckContext);
        }
        // This is null if the lookup above failed.
        return result;
    }

}
