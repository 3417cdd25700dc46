// Stand-in for the host platform: TreeView, a tree control: the nodes it shows and its focus and selection state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    /** Focus and selection of the tree, as the client reports them. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<String> selectedNodeId = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** Shows a node, and its children below it. */
    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            addNodes(node.getChildren());
        }
    }

    public void addNodes(List<TreeNode> treeNodes) {
        for (TreeNode node : treeNodes) {
            addNode(node);
        }
    }

    public void updateNode(TreeNode node) {
        if (node != null) {
            nodes.put(node.getId(), node);
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        if (nodeIds != null) {
            for (String nodeId : nodeIds) {
                nodes.remove(nodeId);
            }
        }
    }

    /** The nodes the tree shows, by id. */
    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
        treeState.selectedNodeId.clear();
        treeState.selectedNodeId.add(node.getId());
    }

    /** Expands a node: nothing to draw here. */
    public void showNode(String nodeId) {
    }

    /** A click on a node, as the client sends it: tells the click listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : treeNodeClickListeners) {
            listener.treeNodeClick(event);
        }
    }
}
