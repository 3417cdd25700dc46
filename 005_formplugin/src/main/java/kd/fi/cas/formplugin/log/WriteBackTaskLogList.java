/*
 * List plugin that intercepts the "queryoldtask" operation and opens the cas_writebacktask list as
 * a non-lookup list in a new main tab. All other operations pass through unchanged.
 */
package kd.fi.cas.formplugin.log;

import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 回填任务日志列表，可打开旧回填任务列表
 */
public class WriteBackTaskLogList extends AbstractListPlugin {
    private static final String BTN_QUERY_OLD_TASK = "queryoldtask";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case BTN_QUERY_OLD_TASK:
                ListShowParameter sp = ShowFormHelper.createShowListForm("cas_writebacktask", false);
                sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Clears any inline style so the list opens in the new tab with default styling.
                sp.getOpenStyle().setInlineStyleCss(null);
                sp.setFormId("bos_list");
                sp.setLookUp(false);
                getView().showForm(sp);
                break;
            default:
                break;
        }
    }
}
