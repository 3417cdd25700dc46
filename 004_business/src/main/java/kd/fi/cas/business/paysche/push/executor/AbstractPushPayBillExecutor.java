/*
 * Runs a push of payment schedule pay info into payment bills through a chain of actions that each
 * subclass builds, all sharing one PushContext seeded with the pay info list. push builds the
 * chain, runs it from its first action, and returns the bills collected in the context. On failure
 * it clears the collected link info, rolls the chain back and rethrows. setCommonResource must be
 * called before push, because subclasses read the resource while building the chain.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillAction;
import kd.fi.cas.business.paysche.push.IPushPayBillExecutor;
import kd.fi.cas.business.paysche.push.PushContext;

public abstract class AbstractPushPayBillExecutor implements IPushPayBillExecutor {

    private static Log logger = LogFactory.getLog(AbstractPushPayBillExecutor.class);

    /**
     * One context per executor; each action is given this same object, so what one action writes
     * the next can read.
     */
    protected PushContext context = new PushContext();

    private ExecutorCommonResource executorCommonResource;

    public AbstractPushPayBillExecutor(List<PaySchePayInfo> payScheInfoList){
        this.context.setPayInfoList(payScheInfoList);
    }

    @Override
    public List<DynamicObject> push() {

        IPushPayBillAction pushPayBillAction = buildActionChain();


        try {
            pushPayBillAction.execute();
        } catch (Exception e) {
            // 回滚
            logger.error(e);
            try {
                // Cleared before rollback so that getPayScheLink returns no links for a failed
                // push.
                this.context.getLinkInfoList().clear();
                pushPayBillAction.rollback();
            } catch (Exception e1) {
                logger.error(e1);
                // If rollback fails, its exception is thrown instead and the original one is only
                // logged.
                throw e1;
            }
            throw e;
        }

        return context.getPayBillList();
    }

    @Override
    public List<PushLinkInfo> getPayScheLink() {
        return context.getLinkInfoList();
    }

    @Override
    public void setCommonResource(ExecutorCommonResource executorCommonResource){
        this.executorCommonResource = executorCommonResource;
    }

    public ExecutorCommonResource getCommonResource(){
        return this.executorCommonResource;
    }
    /**
     * 构建下推执行器的Action链
     *
     * @return 责任链第一个Action
     */
    protected abstract IPushPayBillAction buildActionChain();

}
