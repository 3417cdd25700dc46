// Stand-in for the host platform: BFTrackerServiceHelper, the links between source and target bills (kept by the conversion service, which is not here: no bill has links).
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
    // The links between source and target bills are kept by the platform's conversion service,
    // which is not here: no bill has linked bills.

    /** Target bills of the given bills, by target entity. */
    public static java.util.Map<String, java.util.HashSet<Long>> findTargetBills(String entityKey, Long[] billIds) {
        return new java.util.HashMap<>();
    }

    /** Link rows from the given target bill entries back to their source entries. */
    public static java.util.List<kd.bos.entity.botp.runtime.BFRow> loadSourceRowIds(String entityKey, String entryKey,
            Long[] billIds, Long[] entryIds, Object option) {
        return new java.util.ArrayList<>();
    }

    /** Source bills of the given bills, by source entity. */
    public static java.util.Map<String, java.util.HashSet<Long>> findSourceBills(String entityKey, Long[] billIds) {
        return new java.util.HashMap<>();
    }

    /** The trees of bills generated from the given bills, by bill id: none here. */
    public static java.util.Map<Long, kd.bos.entity.botp.runtime.BFRowLinkDownNode> loadBillLinkDownNodes(String entityKey, Long[] billIds, boolean onlyDirt) {
        return new java.util.HashMap<>();
    }

    /** The rows generated downstream from the given entry rows: none here. */
    public static java.util.List<Object> loadLinkDownNodes(String entityKey, String entryKey, Long[] entryIds) {
        return new java.util.ArrayList<>();
    }

    /** The source rows upstream of the given entry rows: none here. */
    public static java.util.List<Object> loadLinkUpNodes(String entityKey, String entryKey, Long[] entryIds) {
        return new java.util.ArrayList<>();
    }

    /** The direct source rows of each given bill: none here. */
    public static java.util.Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> findDirtSourceBills(String entityKey, Long[] billIds) {
        return new java.util.HashMap<>();
    }

    /** The direct target rows of each given bill: none here. */
    public static java.util.Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> findDirtTargetBills(String entityKey, Long[] billIds) {
        return new java.util.HashMap<>();
    }
}
