// Stand-in for the host platform: DataEntityState (whether a data entity came from the database, and its change flags).
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {

    private boolean fromDatabase;
    private boolean bizChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
