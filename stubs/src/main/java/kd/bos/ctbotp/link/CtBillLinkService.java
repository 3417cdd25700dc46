// Stand-in for the host platform: CtBillLinkService, the cross-tenant link service (not here: no links).
package kd.bos.ctbotp.link;

public class CtBillLinkService {

    /** Cross-tenant links to the given target bills: the cross-tenant link service is not here, so none. */
    public static java.util.List<kd.bos.entity.ctbotp.link.CtBillLk> getCtDirtBillLkUp(kd.bos.entity.ctbotp.link.CtLkUpQueryArgs args) {
        return new java.util.ArrayList<>();
    }
}
