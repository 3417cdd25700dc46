// Stand-in for the host platform: OrgProp (a reference to an organisation).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp() {
    }

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
