// Stand-in for the host platform: TreeListModel, the tree model of a tree list form.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;

public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final MainEntityType entityType;
    private TreeNode root;
    private Object currentNodeId;
    private IPageCache cache;
    private ListViewPluginProxy pluginProxy;

    public TreeListModel(String pageId, MainEntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    public String getPageId() {
        return pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    public void setPluginProxy(ListViewPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }
}
