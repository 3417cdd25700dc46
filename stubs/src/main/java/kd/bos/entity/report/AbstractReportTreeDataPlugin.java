// Stand-in for the host platform: AbstractReportTreeDataPlugin, base class of a tree report's data plug-in.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {
    /** The tree's nodes for the report's filter, below the node nodeId (the whole tree when it is null). */
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable;
}
