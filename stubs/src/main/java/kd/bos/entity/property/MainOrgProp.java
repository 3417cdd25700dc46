// Stand-in for the host platform: MainOrgProp (the main organisation field).
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {

    public MainOrgProp() {
    }

    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
