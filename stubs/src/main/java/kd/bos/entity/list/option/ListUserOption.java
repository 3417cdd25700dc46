// Stand-in for the host platform: ListUserOption, a user's options for a list (merged rows ...).
package kd.bos.entity.list.option;

public class ListUserOption {

    private boolean mergeRow;

    public boolean isMergeRow() {
        return mergeRow;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
