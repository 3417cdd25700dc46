// Stand-in for the host platform: EntityEvent, a business event of an operation on an entity's bills.
package kd.bos.bec.model;

public class EntityEvent extends KDBizEvent {

    /** An operation done on bills of an entity: entity number, operation key and the bills' ids. */
    private String entityNumber;
    private String operation;
    private java.util.List<String> businesskeys = new java.util.ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public java.util.List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(java.util.List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
