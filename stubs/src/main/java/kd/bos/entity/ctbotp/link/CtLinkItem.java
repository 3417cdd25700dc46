// Stand-in for the host platform: CtLinkItem (class).
package kd.bos.entity.ctbotp.link;

public class CtLinkItem {
}
