// Stand-in for the host platform: MainOrgProp (class).
package kd.bos.entity.property;

public class MainOrgProp {
}
