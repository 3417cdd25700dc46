// Stand-in for the host platform: FormTreeBuilder, builds the property tree of an entity for a field picker.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /**
     * A root node for the entity and one child node a property that the option matches (any
     * property when it names no class types); node ids are the property names.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", entityType.getName(), caption(entityType.getDisplayName(), entityType.getName()));
        root.setIsOpened(true);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (!option.isIncludePKField() && prop == entityType.getPrimaryKey()) {
                continue;
            }
            if (!matches(option, prop)) {
                continue;
            }
            TreeNode node = new TreeNode(root.getId(), prop.getName(), caption(prop.getDisplayName(), prop.getName()));
            node.setLeaf(true);
            root.addChild(node);
        }
        return root;
    }

    private static boolean matches(PropTreeBuildOption option, IDataEntityProperty prop) {
        if (option.getMatchedClassTypes().isEmpty()) {
            return true;
        }
        for (Class<?> type : option.getMatchedClassTypes()) {
            if (type.isInstance(prop)) {
                return true;
            }
        }
        return false;
    }

    static String caption(LocaleString displayName, String name) {
        return displayName == null || displayName.toString() == null ? name : displayName.toString();
    }
}
