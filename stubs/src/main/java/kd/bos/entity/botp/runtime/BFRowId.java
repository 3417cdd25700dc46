// Stand-in for the host platform: BFRowId, a bill and entry id of a conversion link row.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private Long billId;
    private Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    private Long mainTableId;

    /** The id of the bill's main table (see EntityMetadataCache.loadTableDefine). */
    public Long getMainTableId() {
        return mainTableId;
    }

    public void setMainTableId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }
}
