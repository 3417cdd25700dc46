/*
 * Upgrade step that moves each automatic-match rule's header organization into its organization
 * entry. It loads every cas_smartmatch rule, adds one entry row for rules whose entry is empty,
 * and saves only the rules it changed in one batch.
 */
package kd.fi.cas.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.SmartMatchConst;

/**
 * 自动匹配规则升级：表头组织(已废弃)迁移到组织分录，每个组织一行
 */
public class SmartchRuleSynDataHelper {

    /**
     * 表头有组织而组织分录为空的规则，在组织分录新增一行该组织；已有组织分录的规则不变，可重复执行
     */
    public static void syncMatchingRule() {
        // An empty filter array loads every rule, and only the id, the header organization and the
        // entry organization are read.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_smartmatch",
                String.join(",", SmartMatchConst.ID, SmartMatchConst.HEAD_ORG,
                        SmartMatchConst.ORG_ENTRY + "." + SmartMatchConst.U_ORG), new QFilter[0]);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject rule : rules) {
            DynamicObject org = rule.getDynamicObject(SmartMatchConst.HEAD_ORG);
            DynamicObjectCollection orgEntry = rule.getDynamicObjectCollection(SmartMatchConst.ORG_ENTRY);
            // Rules with no header organization, or with entry rows already, are skipped, so
            // running this again changes nothing.
            if (org == null || !orgEntry.isEmpty()) {
                continue;
            }
            // addNew appends the row to the rule's entry collection, and the header organization
            // is copied into it.
            orgEntry.addNew().set(SmartMatchConst.U_ORG, org);
            changed.add(rule);
        }
        // If nothing changed the save call is skipped entirely.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
