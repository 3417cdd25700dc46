// Stand-in for the host platform: CtBillLk, one cross-tenant conversion link (source and target bill).
package kd.bos.entity.ctbotp.link;

public class CtBillLk {

    /** One cross-tenant link: source bill and target bill. */
    private Long sBillId;
    private Long tBillId;

    public Long getSBillId() {
        return sBillId;
    }

    public Long getTBillId() {
        return tBillId;
    }
}
