// Stand-in for the host platform: ModifierProp (the last modifier field).
package kd.bos.entity.property;

public class ModifierProp extends UserProp {

    public ModifierProp() {
    }

    public ModifierProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
