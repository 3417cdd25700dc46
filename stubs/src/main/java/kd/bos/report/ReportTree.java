// Stand-in for the host platform: ReportTree, the tree control of a report form.
package kd.bos.report;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class ReportTree extends TreeView {

    /** The node the tree shows with that id, else null. */
    public TreeNode getTreeNode(String nodeId) {
        return getNodes().get(nodeId);
    }
}
