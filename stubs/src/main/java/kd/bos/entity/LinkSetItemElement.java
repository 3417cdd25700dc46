// Stand-in for the host platform: LinkSetItemElement, one link entry of an entity (the entry it belongs to and its table).
package kd.bos.entity;

public class LinkSetItemElement {

    private String parentEntityKey;
    private String tableName;

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public void setParentEntityKey(String parentEntityKey) {
        this.parentEntityKey = parentEntityKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
