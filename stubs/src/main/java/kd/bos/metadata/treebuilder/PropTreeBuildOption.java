// Stand-in for the host platform: PropTreeBuildOption, which properties a property tree shows.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PropTreeBuildOption {
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private Collection<String> entityKeys;
    private boolean includeBDPropPK = true;
    private boolean includeBDRefProp = true;
    private boolean includeChildEntity = true;
    private boolean includePKField = true;
    private boolean onlyPhysicsField = true;
    private boolean specialTreatmentMulBDProp;

    public PropTreeBuildOption() {
    }

    /** entityKeys: the entities whose properties are shown, null for all. */
    public PropTreeBuildOption(Collection<String> entityKeys, Class<?>... matchedClassTypes) {
        this.entityKeys = entityKeys;
        for (Class<?> type : matchedClassTypes) {
            this.matchedClassTypes.add(type);
        }
    }

    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public Collection<String> getEntityKeys() {
        return entityKeys;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isSpecialTreatmentMulBDProp() {
        return specialTreatmentMulBDProp;
    }

    public void setSpecialTreatmentMulBDProp(boolean specialTreatmentMulBDProp) {
        this.specialTreatmentMulBDProp = specialTreatmentMulBDProp;
    }
}
