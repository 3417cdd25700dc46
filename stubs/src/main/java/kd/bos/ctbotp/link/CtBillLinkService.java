// Stand-in for the host platform: CtBillLinkService (class).
package kd.bos.ctbotp.link;

public class CtBillLinkService {
}
