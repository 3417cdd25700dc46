// Stand-in for the host platform: BFRow, a conversion link row from a target entry to its source entry.
package kd.bos.entity.botp.runtime;

public class BFRow {

    /** This (target) row and the source row it was converted from. */
    private BFRowId id;
    private BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
