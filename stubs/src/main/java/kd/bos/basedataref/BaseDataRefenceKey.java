// Stand-in for the host platform: BaseDataRefenceKey, the entity and column that reference a base data row.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refCol;

    public BaseDataRefenceKey(String refEntityKey, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefCol() {
        return refCol;
    }
}
