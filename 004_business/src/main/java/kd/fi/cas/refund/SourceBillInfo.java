/*
 * Names one source bill of a payment entry: the entity it belongs to, its key and the keys of its
 * entries.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.Set;

/**
 * 退款/退票回写：付款分录的来源单据
 */
public class SourceBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceEntity;
    private Long sourcePk;
    /**
     * A Set, so each entry key counts once however often it is added; null until set, and the
     * getter returns the stored set itself.
     */
    private Set<Long> sourceEntryPks;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public Set<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(Set<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}
