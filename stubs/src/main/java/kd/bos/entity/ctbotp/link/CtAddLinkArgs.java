// Stand-in for the host platform: CtAddLinkArgs (class).
package kd.bos.entity.ctbotp.link;

public class CtAddLinkArgs {
}
