// Stand-in for the host platform: TreeNode (class).
package kd.bos.entity.tree;

public class TreeNode {
}
