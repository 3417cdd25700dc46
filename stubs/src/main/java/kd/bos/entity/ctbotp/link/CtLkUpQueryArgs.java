// Stand-in for the host platform: CtLkUpQueryArgs (class).
package kd.bos.entity.ctbotp.link;

public class CtLkUpQueryArgs {
}
