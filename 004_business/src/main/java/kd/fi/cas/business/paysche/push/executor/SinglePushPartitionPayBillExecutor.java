/*
 * Builds the action chain for a split push: a single-push action maps the source bills into
 * payment bills, then common bill info, schedule link info, entry fill and recalculation run in
 * that order. Every action is given the executor's one context, so each step reads what the step
 * before it wrote. The source bills are kept as given and are read only when push builds the
 * chain.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillAction;
import kd.fi.cas.business.paysche.push.action.FillSchePayInfoAction;
import kd.fi.cas.business.paysche.push.action.InitPayBillInfoAction;
import kd.fi.cas.business.paysche.push.action.LinkScheInfoAction;
import kd.fi.cas.business.paysche.push.action.ReBuildPayBillAction;
import kd.fi.cas.business.paysche.push.action.SinglePushAction;

/**
 * 分单单据生成付款
 */
public class SinglePushPartitionPayBillExecutor extends AbstractPushPayBillExecutor {

    /**
     * 源头单据集合
     */
    private List<DynamicObject> sourceBills;

    /**
     * The source list is stored by reference, not copied, and is read only once the chain is
     * built.
     */
    public SinglePushPartitionPayBillExecutor(List<DynamicObject> sourceBills, List<PaySchePayInfo> payInfoList){
        super(payInfoList);
        this.sourceBills = sourceBills;
    }

    @Override
    protected IPushPayBillAction buildActionChain() {
        // 源头单据映射付款单
        SinglePushAction singlePushAction = new SinglePushAction(context, sourceBills);

        // 付款单公共信息
        InitPayBillInfoAction initPayBillInfoAction = new InitPayBillInfoAction(context);

        // 增加排程单关联信息
        LinkScheInfoAction linkScheInfoAction = new LinkScheInfoAction(context);

        // 补充付款单分录信息
        FillSchePayInfoAction fillSchePayInfoAction = new FillSchePayInfoAction(context);
        // Reads the common resource when the chain is built, so it must be set on the executor
        // before push or this action is given null.
        fillSchePayInfoAction.setCommonResource(super.getCommonResource());

        // 重新计算（表头信息和分录信息）
        ReBuildPayBillAction reBuildPayBillAction = new ReBuildPayBillAction(context);

        // 设置下一个执行器
        singlePushAction.setAction(initPayBillInfoAction);
        initPayBillInfoAction.setAction(linkScheInfoAction);
        linkScheInfoAction.setAction(fillSchePayInfoAction);
        fillSchePayInfoAction.setAction(reBuildPayBillAction);

        return singlePushAction;
    }

}
