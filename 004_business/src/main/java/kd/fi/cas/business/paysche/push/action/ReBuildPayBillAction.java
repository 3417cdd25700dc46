/*
 * Fills properties on the context's payment bills and then recalculates their detail amounts.
 */
package kd.fi.cas.business.paysche.push.action;

import kd.fi.cas.business.helper.PaymentFillPropBatchHelper;
import kd.fi.cas.business.paysche.push.PushContext;

/**
 * 填充付款单、计算明细金额
 */
public class ReBuildPayBillAction extends AbstractActionChain {
    private PushContext context;

    public ReBuildPayBillAction(PushContext context) {
        this.context = context;
    }

    @Override
    public void doExecute() {
        // Both helpers act on the same list from the context, with the fill running before the
        // amount calculation.
        PaymentFillPropBatchHelper.fillProp(context.getPayBillList(), true);
        PaymentFillPropBatchHelper.calculateAmt(context.getPayBillList(), true, true);
    }
}
