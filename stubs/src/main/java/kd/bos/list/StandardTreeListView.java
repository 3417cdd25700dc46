// Stand-in for the host platform: StandardTreeListView, the tree of a standard tree list form: a root whose children the form's tree list plug-ins give (refreshNode).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class StandardTreeListView extends AbstractTreeListView {

    /** Rebuilds the tree: the plug-ins give the root's children (refreshNode); the focus goes to the model's current node, the root when it has none. */
    @Override
    public void refresh() {
        refreshTreeView();
    }

    @Override
    public void refreshTreeView() {
        if (getTreeModel().getRoot() == null) {
            TreeNode root = new TreeNode("", "root", "全部");
            root.setIsOpened(true);
            getTreeModel().setRoot(root);
        }
        TreeNode root = getTreeModel().getRoot();
        RefreshNodeEvent event = new RefreshNodeEvent(treeview, root.getId());
        for (IFormPlugin plugin : new ArrayList<>(((host.FormView) view).getPlugins())) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(event);
            }
        }
        root.setChildren(event.getChildNodes() == null ? null : new ArrayList<>(event.getChildNodes()));
        treeview.getNodes().clear();
        add(root);
        Object current = getTreeModel().getCurrentNodeId();
        TreeNode focus = current == null ? null : treeview.getNodes().get(current.toString());
        treeview.focusNode(focus == null ? root : focus);
    }

    private void add(TreeNode node) {
        treeview.addNode(node);
        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children == null ? new ArrayList<TreeNode>() : children) {
            add(child);
        }
    }
}
