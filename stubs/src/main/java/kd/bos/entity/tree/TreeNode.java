// Stand-in for the host platform: TreeNode, a node of a tree control: id, parent id, text and children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private boolean leaf;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The children, null while the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** This node or the descendant with that id, looked for down to maxLevel levels; else null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || maxLevel <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds to result this node and the descendants, down to maxLevel levels, whose text contains text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String text, int maxLevel) {
        if (this.text != null && text != null && this.text.contains(text)) {
            result.add(this);
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(result, text, maxLevel - 1);
            }
        }
        return result;
    }
}
