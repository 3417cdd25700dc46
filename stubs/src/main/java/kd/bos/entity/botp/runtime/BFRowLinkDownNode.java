// Stand-in for the host platform: BFRowLinkDownNode, a node of the tree of bills generated downstream from a bill row.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkDownNode {

    private final BFRowId rowId;
    private final List<BFRowLinkDownNode> children = new ArrayList<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public List<BFRowLinkDownNode> getChildren() {
        return children;
    }

    /** Every node below this one, children before grandchildren of the next child (depth first). */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> all = new ArrayList<>();
        for (BFRowLinkDownNode child : children) {
            all.add(child);
            all.addAll(child.findAllChildNodes());
        }
        return all;
    }
}
