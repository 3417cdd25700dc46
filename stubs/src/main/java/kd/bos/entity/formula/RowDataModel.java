// Stand-in for the host platform: RowDataModel, the data model that a formula reads one row of an entity from.
package kd.bos.entity.formula;

import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final String entityKey;
    private final MainEntityType entityType;

    public RowDataModel(String entityKey, MainEntityType entityType) {
        this.entityKey = entityKey;
        this.entityType = entityType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
