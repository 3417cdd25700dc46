/*
 * Mutable pair of a source-id set and a target-id set. Equality and hash compare both sets by
 * content.
 */
package kd.fi.cas.compare.result;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 比对单元结果：srcIdSet中每个源行与tarIdSet中每个目标行在该单元的规则下匹配
 */
public class CompareUnitResult {
    /**
     * Starts empty so that a result made with the no-arg constructor can be filled through the
     * getters, as CompareUnit does when grouping.
     */
    private Set<Object> srcIdSet = new HashSet<>();
    private Set<Object> tarIdSet = new HashSet<>();

    public CompareUnitResult() {
    }

    /**
     * Stores the given sets without copying them, so later changes to those sets show in this
     * result.
     */
    public CompareUnitResult(Set<Object> srcIdSet, Set<Object> tarIdSet) {
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompareUnitResult)) {
            return false;
        }
        CompareUnitResult that = (CompareUnitResult) o;
        return Objects.equals(srcIdSet, that.srcIdSet) && Objects.equals(tarIdSet, that.tarIdSet);
    }

    @Override
    public int hashCode() {
        // The hash follows the current set contents, so a result changed while inside a hash set
        // is no longer found there.
        return Objects.hash(srcIdSet, tarIdSet);
    }

    @Override
    public String toString() {
        return "CompareUnitResult{srcIdSet=" + srcIdSet + ", tarIdSet=" + tarIdSet + '}';
    }
}
