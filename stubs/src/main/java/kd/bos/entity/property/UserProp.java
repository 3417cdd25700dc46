// Stand-in for the host platform: UserProp (a reference to a user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    public UserProp() {
    }

    public UserProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
