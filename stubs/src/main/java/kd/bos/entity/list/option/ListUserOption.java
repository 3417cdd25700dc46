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

    public ListUserOption() {
    }

    /** The options stored for a user (key "mergeRow"). */
    public ListUserOption(java.util.Map<String, Object> options) {
        if (options != null && options.get("mergeRow") != null) {
            this.mergeRow = Boolean.parseBoolean(String.valueOf(options.get("mergeRow")));
        }
    }
}
