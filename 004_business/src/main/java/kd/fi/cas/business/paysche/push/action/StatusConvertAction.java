/*
 * Turns existing payment bills that are waiting for scheduling back into saved bills and adds them
 * to the context's fund and bill lists. Each schedule record finds its bill in the common
 * resource's payment bill map, using the first ID in its payment ID list.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 更新待排程付款单状态
 */
public class StatusConvertAction extends AbstractActionChain {
    private PushContext context;
    /**
     * The constructor does not set this field; setCommonResource must be called before doExecute,
     * which reads its payment bill map.
     */
    private ExecutorCommonResource executorCommonResource;

    public StatusConvertAction(PushContext context) {
        this.context = context;
    }

    @Override
    public void doExecute() {
        List<PaySchePayInfo> payScheInfoList = context.getPayInfoList();

        for (PaySchePayInfo payScheInfo : payScheInfoList) {
            // Only the first payment ID is used, so each record maps to one bill.
            Long payId = payScheInfo.getPayIdList().get(0);

            DynamicObject waitSchePayBill = executorCommonResource.getCasPayBills().get(payId);

            waitSchePayBill.set("iswaitsche", "0");//排程付款清除排程标识
            waitSchePayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            waitSchePayBill.set("isbilldibs", payScheInfo.getIsbilldibs());
            waitSchePayBill.set("receiveid", payScheInfo.getReceiveId());

            // A record with both amounts adds the same bill object to both lists.
            if (payScheInfo.hasFundAmt()) {
                context.getFundPayBillList().add(waitSchePayBill);
            }

            if (payScheInfo.hasBillAmt()) {
                context.getBillPayBillList().add(waitSchePayBill);
            }

        }
    }

    public ExecutorCommonResource getCommonResource() {
        return executorCommonResource;
    }

    public void setCommonResource(ExecutorCommonResource executorCommonResource) {
        this.executorCommonResource = executorCommonResource;
    }
}
