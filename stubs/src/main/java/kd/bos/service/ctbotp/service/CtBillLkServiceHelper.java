// Stand-in for the host platform: CtBillLkServiceHelper (class).
package kd.bos.service.ctbotp.service;

public class CtBillLkServiceHelper {
}
