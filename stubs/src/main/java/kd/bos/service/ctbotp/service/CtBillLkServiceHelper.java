// Stand-in for the host platform: CtBillLkServiceHelper, the cross-tenant link service (not here: no links).
package kd.bos.service.ctbotp.service;

public class CtBillLkServiceHelper {

    // The cross-tenant link service is not here: no bill has cross-tenant links, and added links
    // are not kept.
    public static java.util.List<kd.bos.entity.ctbotp.apiresponse.CtBillLkRes> getDirtBillLkDown(kd.bos.entity.ctbotp.link.CtLkDownQueryArgs args) {
        return new java.util.ArrayList<>();
    }

    public static void addCtBillLinks(kd.bos.entity.ctbotp.link.CtAddLinkArgs args) {
    }
}
