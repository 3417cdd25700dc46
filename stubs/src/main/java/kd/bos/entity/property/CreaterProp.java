// Stand-in for the host platform: CreaterProp (the creator field).
package kd.bos.entity.property;

public class CreaterProp extends UserProp {

    public CreaterProp() {
    }

    public CreaterProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
