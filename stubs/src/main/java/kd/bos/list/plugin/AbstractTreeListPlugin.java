// Stand-in for the host platform: AbstractTreeListPlugin, the base of a tree list form's plug-in: the list events and the tree's own.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.ControlFilters;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    private AbstractTreeListView treeListView;
    private final ControlFilters controlFilters = new ControlFilters();

    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    /** Set by the host once the tree list view is created. */
    public void setTreeListView(AbstractTreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
