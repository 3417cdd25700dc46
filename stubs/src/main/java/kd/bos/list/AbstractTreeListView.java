// Stand-in for the host platform: AbstractTreeListView, the tree part of a tree list form: its list view, tree control and tree model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListView {
    protected IListView view;
    protected TreeView treeview;
    protected ITreeModel treeModel;

    public void initialize(IListView view, TreeView tv) {
        this.view = view;
        this.treeview = tv;
    }

    public IListView getView() {
        return view;
    }

    public TreeView getTreeView() {
        return treeview;
    }

    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel(view == null ? null : view.getPageId(), null);
        }
        return treeModel;
    }

    /** Rebuilds the tree and the list. */
    public void refresh() {
    }

    /** Rebuilds the tree control's nodes. */
    public void refreshTreeView() {
    }
}
