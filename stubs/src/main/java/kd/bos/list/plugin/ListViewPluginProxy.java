// Stand-in for the host platform: ListViewPluginProxy, the plug-ins of a list view, and its tree list view.
package kd.bos.list.plugin;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;

public class ListViewPluginProxy extends FormViewPluginProxy {
    private AbstractTreeListView treeListView;

    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(AbstractTreeListView treeListView) {
        this.treeListView = treeListView;
    }
}
