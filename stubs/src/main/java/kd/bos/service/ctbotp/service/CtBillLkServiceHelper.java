// Stand-in for the host platform: CtBillLkServiceHelper, the cross-tenant link service (the links the cross-tenant push keeps).
package kd.bos.service.ctbotp.service;

public class CtBillLkServiceHelper {

    /**
     * The links that the cross-tenant push kept (host.Convert's links to targets stored with their
     * tenant, "tenantid", and account, "accountid") from the given bills. Added links are not kept.
     */
    public static java.util.List<kd.bos.entity.ctbotp.apiresponse.CtBillLkRes> getDirtBillLkDown(kd.bos.entity.ctbotp.link.CtLkDownQueryArgs args) {
        java.util.List<kd.bos.entity.ctbotp.apiresponse.CtBillLkRes> found = new java.util.ArrayList<>();
        Long[] billIds = args.getsBillIds() == null ? new Long[0] : args.getsBillIds().toArray(new Long[0]);
        for (long[] link : host.Convert.links(args.getsEntityKey(), billIds, true)) {
            kd.bos.entity.botp.runtime.TableDefine table = kd.bos.entity.EntityMetadataCache.loadTableDefine(link[1]);
            kd.bos.dataentity.entity.DynamicObject target = table == null ? null : host.DataStore.byId(table.getEntityNumber(), link[2]);
            if (target != null && target.getString("tenantid") != null) {
                found.add(new kd.bos.entity.ctbotp.apiresponse.CtBillLkRes(link[0], link[2], target.getString("tenantid"),
                        target.getString("accountid")));
            }
        }
        return found;
    }

    public static void addCtBillLinks(kd.bos.entity.ctbotp.link.CtAddLinkArgs args) {
    }
}
