// Stand-in for the host platform: TableDefine, the link table of an entity.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    /** The link table of an entity (or entry): entity number, entity key and table id. */
    private String entityNumber;
    private String entityKey;
    private Long tableId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }
}
