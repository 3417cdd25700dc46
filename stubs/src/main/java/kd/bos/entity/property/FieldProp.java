// Stand-in for the host platform: FieldProp (a field of a form's entity: a simple property with a caption and a must-input flag).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name) {
        setName(name);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
