/*
 * Builds the action chain for a push that needs no source bills: a status conversion step creates
 * payment bills directly from the pay info held in the shared context. The common info, schedule
 * link, entry fill and recalculation steps then run in the same order as in the other executors.
 * Per the class comment, the bill is already in the pending payment state.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.List;

import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillAction;
import kd.fi.cas.business.paysche.push.action.FillSchePayInfoAction;
import kd.fi.cas.business.paysche.push.action.InitPayBillInfoAction;
import kd.fi.cas.business.paysche.push.action.LinkScheInfoAction;
import kd.fi.cas.business.paysche.push.action.ReBuildPayBillAction;
import kd.fi.cas.business.paysche.push.action.StatusConvertAction;

/**
 * 单源单据生成付款，单据肯定是待支付状态
 */
public class SinglePushConvertPayBillExecutor extends AbstractPushPayBillExecutor {

    /**
     * Takes only pay info; unlike the other executors there is no source bill list to map.
     */
    public SinglePushConvertPayBillExecutor(List<PaySchePayInfo> payInfoList){
        super(payInfoList);
    }

    @Override
    protected IPushPayBillAction buildActionChain() {

        // 状态转换，直接生成付款单
        StatusConvertAction statusConvertAction = new StatusConvertAction(context);
        // This action and the fill action both read the common resource at build time and get the
        // same instance, or null if it was not set before push.
        statusConvertAction.setCommonResource(super.getCommonResource());

        // 付款单公共信息
        InitPayBillInfoAction initPayBillInfoAction = new InitPayBillInfoAction(context);

        // 增加排程单关联信息
        LinkScheInfoAction linkScheInfoAction = new LinkScheInfoAction(context);

        // 补充付款单分录信息
        FillSchePayInfoAction fillSchePayInfoAction = new FillSchePayInfoAction(context);
        fillSchePayInfoAction.setCommonResource(super.getCommonResource());

        // 重新计算（表头信息和分录信息）
        ReBuildPayBillAction reBuildPayBillAction = new ReBuildPayBillAction(context);

        // 设置下一个执行器
        statusConvertAction.setAction(initPayBillInfoAction);
        initPayBillInfoAction.setAction(linkScheInfoAction);
        linkScheInfoAction.setAction(fillSchePayInfoAction);
        fillSchePayInfoAction.setAction(reBuildPayBillAction);

        // The conversion step is the head, so it runs first and the later steps work on the bills
        // it creates.
        return statusConvertAction;
    }
}
