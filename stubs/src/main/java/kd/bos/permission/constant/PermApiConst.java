// Stand-in for the host platform: PermApiConst (class).
package kd.bos.permission.constant;

public class PermApiConst {
}
