/*
 * Builds the action chain for a combined push, where the source bills are mapped and merged into
 * payment bills before the shared steps run. The chain runs merge, common bill info, schedule link
 * info, entry fill and then recalculation, and every action is given the executor's one context.
 * The source bills are kept as given and are read only when push builds the chain.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillAction;
import kd.fi.cas.business.paysche.push.action.FillSchePayInfoAction;
import kd.fi.cas.business.paysche.push.action.InitPayBillInfoAction;
import kd.fi.cas.business.paysche.push.action.LinkScheInfoAction;
import kd.fi.cas.business.paysche.push.action.MultiPushAndCombineAction;
import kd.fi.cas.business.paysche.push.action.ReBuildPayBillAction;

/**
 * 合并下推生成付款
 */
public class CombinePushPayBillExecutor extends AbstractPushPayBillExecutor {

    /**
     * 源头单据集合
     */
    private List<DynamicObject> sourceBillList;

    /**
     * The source list is stored by reference, so changes made to it before push are seen by the
     * merge action.
     */
    public CombinePushPayBillExecutor(List<DynamicObject> sourceBillList, List<PaySchePayInfo> payInfoList){
        super(payInfoList);
        this.sourceBillList = sourceBillList;
    }
    @Override
    protected IPushPayBillAction buildActionChain() {

        // 源头单据映射付款单
        MultiPushAndCombineAction multiPushAndCombineBatchAction = new MultiPushAndCombineAction(context, sourceBillList);

        // 付款单公共信息
        InitPayBillInfoAction initPayBillInfoAction = new InitPayBillInfoAction(context);

        // 增加排程单关联信息
        LinkScheInfoAction linkScheInfoAction = new LinkScheInfoAction(context);

        // 补充付款单分录信息
        FillSchePayInfoAction fillSchePayInfoAction = new FillSchePayInfoAction(context);
        // The resource is read here when the chain is built, so setCommonResource must come before
        // push; otherwise this action is given null.
        fillSchePayInfoAction.setCommonResource(super.getCommonResource());

        // 重新计算（表头信息和分录信息）
        ReBuildPayBillAction reBuildPayBillAction = new ReBuildPayBillAction(context);

        // 设置下一个执行器
        multiPushAndCombineBatchAction.setAction(initPayBillInfoAction);

        initPayBillInfoAction.setAction(linkScheInfoAction);

        linkScheInfoAction.setAction(fillSchePayInfoAction);

        fillSchePayInfoAction.setAction(reBuildPayBillAction);

        // push calls execute only on this head action, so the other actions run only through the
        // setAction links made above.
        return multiPushAndCombineBatchAction;
    }
}
