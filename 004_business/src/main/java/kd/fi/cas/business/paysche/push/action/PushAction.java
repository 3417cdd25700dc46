/*
 * Base for push actions: pushes a whole source bill and trims the result down to the single target
 * bill and entry row that belong to one source entry.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.paysche.push.BotpLinkCreator;

public abstract class PushAction extends AbstractActionChain {

    /**
     * Keeps only the rows whose "e_sourcebillentryid" text equals sourceEntryId, then keeps the
     * first row per source entry ID, drops bills left without rows, and requires exactly one bill
     * to remain. For example, if bill A has rows "5", "5" and "6", bill B has row "6", and the
     * request is for "5", then A keeps one "5" row and B is dropped.
     */
    protected DynamicObject doPush(DynamicObject sourceBill, String sourceEntryId) {
        BotpLinkCreator linkCreator = BotpLinkCreator.getInstance();
        List<DynamicObject> targetBillList = linkCreator.push(sourceBill);

        List<DynamicObjectCollection> entryList = targetBillList.stream().map(o -> o.getDynamicObjectCollection("entry")).collect(Collectors.toList());

        for (DynamicObjectCollection entry : entryList) {
            entry.removeIf(o -> !sourceEntryId.equals(o.getString("e_sourcebillentryid")));
            Set<Long> entryIds = new HashSet<>(entry.size());
            Set<DynamicObject> removeEntry = new HashSet<>(entry.size());
            for (DynamicObject ent : entry) {
                if (!entryIds.add(ent.getLong("e_sourcebillentryid"))) {
                    removeEntry.add(ent);
                }
            }
            entry.removeAll(removeEntry);
        }

        targetBillList.removeIf(o -> o.getDynamicObjectCollection("entry").size() == 0);

        // Zero remaining bills, or more than one, throw the generic push-failed error.
        if (targetBillList.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("下推失败", "MultiPushAndCombineAction_01", "fi-cas-business", new Object[0]));
        }

        return targetBillList.get(0);
    }
}
