// Stand-in for the host platform: CtLkDownQueryArgs (class).
package kd.bos.entity.ctbotp.link;

public class CtLkDownQueryArgs {
}
