/*
 * Lets one operation plugin reuse several check plugins: a subclass supplies the list, and each
 * event is forwarded to every plugin in order. Before each forwarded call, the plugin receives
 * this plugin's entity type, operation metadata and option. With an empty or null list, both
 * events do nothing.
 */
package kd.fi.cas.opplugin.base;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.util.CollectionUtils;

/**
 * @Description 将字段准备与校验器注册委托给一组检查插件执行
 */
public abstract class BillCheckAbstractOp extends AbstractOperationServicePlugIn {

    /**
     * Called once per event, so it may build a new list each time.
     */
    public abstract List<AbstractOperationServicePlugIn> getCheckOpList();


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<AbstractOperationServicePlugIn> checkOpList = this.getCheckOpList();
        if (CollectionUtils.isNotEmpty(checkOpList)) {
            // When this plugin has no option, a fresh one is created so each delegate still gets a
            // non-null option through setContext.
            OperateOption option = this.getOption();
            if (option == null) {
                option = OperateOption.create();
            }
            for (AbstractOperationServicePlugIn checkOp : checkOpList) {
                // The context must be set before the delegated event, because the delegate's
                // handlers may read its entity type, metadata or option.
                checkOp.setContext(this.billEntityType, this.operateMeta, option);
                checkOp.onPreparePropertys(e);
            }
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        List<AbstractOperationServicePlugIn> checkOpList = this.getCheckOpList();
        if (CollectionUtils.isNotEmpty(checkOpList)) {
            OperateOption option = this.getOption();
            if (option == null) {
                option = OperateOption.create();
            }
            for (AbstractOperationServicePlugIn checkOp : checkOpList) {
                checkOp.setContext(this.billEntityType, this.operateMeta, option);
                checkOp.onAddValidators(e);
            }
        }
    }

}
