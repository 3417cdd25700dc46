// Stand-in for the host platform: AbstractOperate, an operation that a form or list runs (its key, option and view).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;

public abstract class AbstractOperate implements IEntityOperate {
    private final String operateKey;
    private OperateOption option;
    private final IFormView view;

    protected AbstractOperate(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return view == null ? null : view.getEntityId();
    }

    private boolean cancelRefresh;

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }
}
