/*
 * Drives a bill list shown beside a country tree. It hands the framework one shared tree view, so
 * every later call reaches the tree the user sees. On each list query, the focused country node
 * becomes a `country` filter. Bills open in a modal window. The tree is rebuilt after a successful
 * delete, enable or disable, and after a refresh.
 */
package kd.fi.cas.formplugin.basedata.paypurpose;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class PayPurposeTreeListPlugin extends AbstractTreeListPlugin {

    /**
     * The same instance is returned from createTreeListView and used by every handler here, so
     * refreshes and searches act on the tree the framework displays.
     */
    private final PayPurposeTreeListView treeListView = new PayPurposeTreeListView();

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE,"flexpanelap1");
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        e.setView(treeListView);
    }

    /**
     * 刷新节点
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // getTreeData re-queries the countries and rewrites the page cache that search and node
        // deletion read. The root is then updated so the client redraws its new children.
        e.setChildNodes(treeListView.getTreeData());
        treeListView.getTreeView().updateNode(treeListView.getTreeModel().getRoot());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Before the tree view exists, no condition is added and the list shows rows of every
        // country.
        if (treeListView.getTreeView() != null) {
            TreeView.TreeState treeState = treeListView.getTreeView().getTreeState();
            String nodeId = treeState.getFocusNodeId();
            Map<String, Object> map = treeState.getFocusNode();
            // The root node means "all", so it adds no filter. Country node ids are the decimal
            // text of a country id. For example, focus on node "1001" adds country = 1001L.
            if (map != null && StringUtils.isNotEmpty(nodeId) && !nodeId.equals(treeListView.getTreeModel().getRoot().getId())) {
                e.getQFilters().add(new QFilter("country", "=", Long.valueOf(nodeId)));
            }
        }
    }

    /**
     * 单据界面的打开方式，为模态窗口打开
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        OpenStyle style = new OpenStyle();
        // The bill opens in a modal window instead of the default style.
        style.setShowType(ShowType.Modal);
        billShowParameter.setOpenStyle(style);
    }

    /**
     * Combines conditions with AND. A null accumulator simply takes the new filter, so the first
     * call needs no seed.
     */
    private QFilter addFilter(QFilter resultFilter, QFilter filter) {
        if (resultFilter == null)
            resultFilter = filter;
        else {
            resultFilter = resultFilter.and(filter);
        }
        return resultFilter;
    }

    /**
     * 搜索树
     */
    @Override
    public void search(SearchEnterEvent evt) {
        treeListView.search(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Operation keys other than these four leave the tree and list untouched.
        switch (operateKey) {
            case "delete":
            case "enable":
            case "disable":
                // The tree is rebuilt only when a result exists and reports success. A failed
                // operation keeps the current nodes and focus.
                if (operationResult != null && operationResult.isSuccess()) {
                    treeListView.refreshTreeView();
                }
                break;
            case "refresh":
                BillList billList = this.getView().getControl("billlistap");
                // The selection is cleared before reloading so stale row selections don't survive.
                // The tree is then rebuilt so new or removed countries show up.
                billList.clearSelection();
                billList.refresh();
                treeListView.refreshTreeView();
                break;
        }
    }

}
