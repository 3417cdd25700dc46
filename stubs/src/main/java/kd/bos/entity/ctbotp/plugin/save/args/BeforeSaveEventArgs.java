// Stand-in for the host platform: BeforeSaveEventArgs, the bills a cross-tenant conversion is about to save.
package kd.bos.entity.ctbotp.plugin.save.args;

public class BeforeSaveEventArgs {

    /** The target bills a cross-tenant conversion is about to save. */
    private final java.util.List<kd.bos.dataentity.entity.DynamicObject> dynamicObjects;

    public BeforeSaveEventArgs(java.util.List<kd.bos.dataentity.entity.DynamicObject> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }
}
