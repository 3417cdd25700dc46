/*
 * Records the downstream bills pushed from one source bill: the source is named by entity and id,
 * the results by a single target entity and a set of ids. Because targetIds is a Set, the same
 * target id added twice is kept once.
 */
package kd.fi.cas.pojo;

import java.util.Set;

/**
 * 源单下推生成的下游单据
 */
public class BotpBackValue {
    /** 源单实体 */
    private String srcEntity;
    /** 源单id */
    private Long srcId;
    /** 下游单据实体 */
    private String targetEntity;
    /** 下游单据id */
    private Set<Long> targetIds;

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Set<Long> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(Set<Long> targetIds) {
        this.targetIds = targetIds;
    }
}
