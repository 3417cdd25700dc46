/*
 * Assembles a flat list of field tree nodes into one tree. Each node is linked under the node
 * whose id equals its parent id, and nodes with no such parent are attached to the root.
 */
package kd.fi.cas.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 实体树相关工具方法
 *
 */

public class EntityTreeUtil {

    /**
     * 获取实体的节点
     * 
     * @param option
     * @return
     */
    @SdkDeprecated
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        // Node collection is left entirely to an EntityFieldNodeHandle built from the option.
        EntityFieldNodeHandle handle = new EntityFieldNodeHandle(option);
        return handle.getNodes();
    }

    /**
     * 构建实体树
     * 
     * @param fieldNodes
     */
    @SdkDeprecated
    public static TreeNode buildBillTree(List<TreeNode> fieldNodes) {

        TreeNode root = null;

        Map<String, TreeNode> nodeMap = new HashMap<>();
        for (TreeNode node : fieldNodes) {
            // If several nodes have a blank parent id, the last one becomes the root.
            if (StringUtils.isBlank(node.getParentid())) {
                root = node;
                // 这里不会有多棵实体的树嵌套的场景，目前认为只有一棵树，如果不是这样的设计，这里需要注意调整
            }

            // 增加ID不为空校验
            if (StringUtils.isNotBlank(node.getId())) {
                // Duplicate ids keep the last node seen.
                nodeMap.put(node.getId(), node);
            }
        }

        if (root == null) {
            // A placeholder root is created when no node has a blank parent id, so orphan nodes
            // still have somewhere to go.
            root = new TreeNode("", "0",
                    ResManager.loadKDString("单据字段列表", "EntityTreeUtil_0", "fi-ai-common", new Object[0]));
        }

        // 这里按层次填充实体树
        for (TreeNode node : fieldNodes) {
            TreeNode parentNode = root;
            // Nodes with a blank or unknown parent id go under the root.
            if (StringUtils.isNotBlank(node.getParentid()) && nodeMap.containsKey(node.getParentid())) {
                parentNode = nodeMap.get(node.getParentid());
            }
            // id相同时不填充，如：billhead和billhead.billhead是同一节点
            if (!Objects.equals(node.getId(), parentNode.getId())) {
                parentNode.addChild(node);
            }
        }
        root.setIsOpened(true);
        return root;
    }
}
