// Stand-in for the host platform: CtBillLk (class).
package kd.bos.entity.ctbotp.link;

public class CtBillLk {
}
