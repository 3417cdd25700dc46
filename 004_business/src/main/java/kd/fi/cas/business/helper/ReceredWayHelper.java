package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records how a bank transaction detail was turned into a bill (its "recered way": by rule, by
 * hand ...).
 */
public class ReceredWayHelper {

    /**
     * The entity that both the way and the source ids of the bills refer to.
     */
    private static final String TRANS_DETAIL = "bei_transdetail_cas";

    /**
     * Registers the bill made from a transaction detail: the detail (the bill's source bill) gets
     * the way, the rule name, the operation number and the bill in recInfo, and its id is added to
     * detailIds, which is returned.
     */
    public static List<String> writeInfoBeiRecInfoBei(String ruleWay, String ruleName, DynamicObject bill,
            HashMap<Long, HashMap<String, Object>> recInfo, List<String> detailIds, String opNumber, String type) {
        long detailId = bill.getLong("sourcebillid");
        // A bill with no source bill (id 0) records nothing and returns detailIds unchanged.
        if (detailId == 0L) {
            return detailIds;
        }
        HashMap<String, Object> info = new HashMap<>(8);
        info.put("ruleWay", ruleWay);
        info.put("ruleName", ruleName);
        info.put("opnumber", opNumber);
        info.put("type", type);
        info.put("recedbillid", bill.getPkValue());
        info.put("recedbillnumber", bill.getString("billno"));
        info.put("recedbilltype", bill.getDataEntityType().getName());
        // Info is keyed by detail id, so a later bill from the same detail replaces the earlier
        // info, while its id is added to detailIds again.
        recInfo.put(detailId, info);
        detailIds.add(String.valueOf(detailId));
        // This is the list passed in, with one more id, not a copy.
        return detailIds;
    }

    /**
     * Sets the way on the transaction details.
     */
    public static void setReceredWay(Object[] detailIds, String receredWay) {
        // A null or empty id array returns before anything is loaded or saved.
        if (detailIds == null || detailIds.length == 0) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(TRANS_DETAIL, "id,receredway",
                new QFilter[]{new QFilter("id", "in", detailIds)});
        // Ids that match no detail are skipped.
        for (DynamicObject detail : details) {
            detail.set("receredway", receredWay);
        }
        SaveServiceHelper.save(details);
    }
}
