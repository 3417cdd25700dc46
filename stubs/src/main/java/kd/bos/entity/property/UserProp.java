// Stand-in for the host platform: UserProp (class).
package kd.bos.entity.property;

public class UserProp {
}
