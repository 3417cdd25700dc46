// Stand-in for the host platform: CtBillLkRes (class).
package kd.bos.entity.ctbotp.apiresponse;

public class CtBillLkRes {
}
