// Stand-in for the host platform: BFTrackerServiceHelper, the links between source and target bills, read from the links that conversions keep (host.Convert).
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
    // The links between source and target bills are those that a push-and-save keeps (host.Convert,
    // rows of the tracker table that the project's own code writes too), at bill level.

    /** Target bills of the given bills, by target entity. */
    public static java.util.Map<String, java.util.HashSet<Long>> findTargetBills(String entityKey, Long[] billIds) {
        return host.Convert.linked(entityKey, billIds, true);
    }

    /** Link rows from the given target bill entries back to their source entries. */
    public static java.util.List<kd.bos.entity.botp.runtime.BFRow> loadSourceRowIds(String entityKey, String entryKey,
            Long[] billIds, Long[] entryIds, Object option) {
        // An empty list whatever entries are given in this stub, while the platform returns the
        // link rows of those entries.
        return new java.util.ArrayList<>();
    }

    /** Source bills of the given bills, by source entity. */
    public static java.util.Map<String, java.util.HashSet<Long>> findSourceBills(String entityKey, Long[] billIds) {
        return host.Convert.linked(entityKey, billIds, false);
    }

    /** The trees of bills generated from the given bills, by bill id (only the direct targets when onlyDirt). */
    public static java.util.Map<Long, kd.bos.entity.botp.runtime.BFRowLinkDownNode> loadBillLinkDownNodes(String entityKey, Long[] billIds, boolean onlyDirt) {
        java.util.Map<Long, kd.bos.entity.botp.runtime.BFRowLinkDownNode> nodes = new java.util.HashMap<>();
        for (Long billId : billIds) {
            kd.bos.entity.botp.runtime.BFRowLinkDownNode node = new kd.bos.entity.botp.runtime.BFRowLinkDownNode(rowId(billId,
                    kd.bos.entity.EntityMetadataCache.loadTableDefine(entityKey, entityKey).getTableId()));
            addChildren(node, entityKey, onlyDirt, new java.util.HashSet<>());
            nodes.put(billId, node);
        }
        return nodes;
    }

    private static void addChildren(kd.bos.entity.botp.runtime.BFRowLinkDownNode node, String entityKey, boolean onlyDirt, java.util.Set<String> seen) {
        for (long[] link : host.Convert.links(entityKey, new Long[] {node.getRowId().getBillId()}, true)) {
            kd.bos.entity.botp.runtime.TableDefine table = kd.bos.entity.EntityMetadataCache.loadTableDefine(link[1]);
            if (table != null && seen.add(link[1] + "/" + link[2])) {
                kd.bos.entity.botp.runtime.BFRowLinkDownNode child = new kd.bos.entity.botp.runtime.BFRowLinkDownNode(rowId(link[2], link[1]));
                node.getChildren().add(child);
                if (!onlyDirt) {
                    addChildren(child, table.getEntityNumber(), false, seen);
                }
            }
        }
    }

    private static kd.bos.entity.botp.runtime.BFRowId rowId(Long billId, Long tableId) {
        kd.bos.entity.botp.runtime.BFRowId rowId = new kd.bos.entity.botp.runtime.BFRowId(billId, null);
        rowId.setMainTableId(tableId);
        return rowId;
    }

    /** The links of the given bills as rows by given bill id: getId() is the linked bill's, getSId() the given bill's. */
    private static java.util.Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> dirt(String entityKey, Long[] billIds, boolean down) {
        java.util.Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> rows = new java.util.HashMap<>();
        Long table = kd.bos.entity.EntityMetadataCache.loadTableDefine(entityKey, entityKey).getTableId();
        for (long[] link : host.Convert.links(entityKey, billIds, down)) {
            rows.computeIfAbsent(link[0], k -> new java.util.ArrayList<>())
                    .add(new kd.bos.entity.botp.runtime.BFRow(rowId(link[2], link[1]), rowId(link[0], table)));
        }
        return rows;
    }

    /** The rows generated downstream from the given entry rows: none here. */
    public static java.util.List<Object> loadLinkDownNodes(String entityKey, String entryKey, Long[] entryIds) {
        return new java.util.ArrayList<>();
    }

    /** The source rows upstream of the given entry rows: none here. */
    public static java.util.List<Object> loadLinkUpNodes(String entityKey, String entryKey, Long[] entryIds) {
        return new java.util.ArrayList<>();
    }

    /** The direct source bills of each given bill. */
    public static java.util.Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> findDirtSourceBills(String entityKey, Long[] billIds) {
        return dirt(entityKey, billIds, false);
    }

    /** The direct target bills of each given bill. */
    public static java.util.Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> findDirtTargetBills(String entityKey, Long[] billIds) {
        return dirt(entityKey, billIds, true);
    }
}
