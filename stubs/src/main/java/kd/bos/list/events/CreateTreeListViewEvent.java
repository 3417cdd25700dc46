// Stand-in for the host platform: CreateTreeListViewEvent, a tree list form lets its plug-in supply the tree view.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.AbstractTreeListView;

public class CreateTreeListViewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private AbstractTreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public AbstractTreeListView getView() {
        return view;
    }

    public void setView(AbstractTreeListView view) {
        this.view = view;
    }
}
