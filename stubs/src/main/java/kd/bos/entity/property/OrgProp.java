// Stand-in for the host platform: OrgProp (class).
package kd.bos.entity.property;

public class OrgProp {
}
