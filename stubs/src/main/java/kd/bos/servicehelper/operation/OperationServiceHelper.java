// Stand-in for the host platform: OperationServiceHelper, runs a bill operation by key: a push operation converts by its stored rule (host.Convert), else the project's plug-ins for it (host.OperationPlugins) through host.Lifecycle, else its own effect on the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import host.DataStore;
import host.Lifecycle;
import host.OperationPlugins;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {

    /** The operations with an effect of their own when no project plug-in serves them (and those whose key starts with "delete"). */
    private static final Set<String> PLAIN_EFFECTS = new java.util.HashSet<>(java.util.Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit"));

    /**
     * Runs the operation on the bills (DynamicObjects, or pks of bills in the store): with the project's
     * plug-ins that {@link OperationPlugins} lists for it, through {@link Lifecycle#runOperation}; else
     * only its effect on the store, see {@link #applyEffect} (an operation that does not save, move a
     * status or delete stores only the bills not yet stored), giving a successful result with the bills' pks.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] billsOrPks,
            OperateOption option) {
        DynamicObject[] bills = toBills(entity, billsOrPks);
        if (host.Declarations.signed(entity, operationKey) && (option == null || !option.containsVariable("signResult"))) {
            // an operation that needs the user's signature does not run unsigned: it answers that it needs one
            OperationResult unsigned = new OperationResult();
            unsigned.setSuccess(false);
            unsigned.setNeedSign(true);
            for (DynamicObject bill : bills) {
                unsigned.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
            }
            unsigned.setBillCount(bills.length);
            return unsigned;
        }
        OperationResult pushed = host.Convert.pushOperation(entity, operationKey, bills, option);
        if (pushed != null) {
            return pushed;
        }
        List<AbstractOperationServicePlugIn> plugins = OperationPlugins.of(entity, operationKey);
        if (!plugins.isEmpty()) {
            return Lifecycle.runOperation(plugins, entity, operationKey, bills, option);
        }
        // Without project plug-ins the result always succeeds in this stub: no operation
        // validators run, so a failure the platform would report never appears here.
        OperationResult result = new OperationResult();
        // one that neither saves, moves a status nor deletes (synctrigger, syncpay ...) stores only the bills not yet
        // stored: it does not write back the values of stored bills that were loaded before an update
        boolean plain = PLAIN_EFFECTS.contains(operationKey) || operationKey != null && operationKey.startsWith("delete");
        applyEffect(operationKey, entity, java.util.Arrays.stream(bills).filter(bill -> plain || DataStore.stored(bill) == null)
                .toArray(DynamicObject[]::new), Collections.<String>emptySet());
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        result.setBillCount(bills.length);
        return result;
    }

    /** Whether the operation saves, moves a status or deletes (else it stores only what it changed of stored bills). */
    public static boolean storesBills(String operationKey) {
        return PLAIN_EFFECTS.contains(operationKey) || operationKey != null && operationKey.startsWith("delete");
    }

    /**
     * The operation's own effect: an operation whose key starts with "delete" ("delete",
     * "deletenotvalidate") removes the bills from the store; submit, unsubmit, audit and unaudit move
     * a bill's billstatus (saved A, submitted B, audited C: submit to B, audit to C, unsubmit and
     * unaudit back to A); save, submit and the others store the bills as they are, except those that
     * touched names (rows the plug-ins saved or deleted themselves, as {@link DataStore#key}): those
     * are left as the plug-ins did, only their status moves.
     */
    public static void applyEffect(String operationKey, String entity, DynamicObject[] bills, Set<String> touched) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
                : "unsubmit".equals(operationKey) || "unaudit".equals(operationKey) ? "A" : null;
        for (DynamicObject bill : bills) {
            boolean moves = status != null && bill.containsProperty("billstatus");
            if (moves) {
                bill.set("billstatus", status);
            }
            if (operationKey != null && operationKey.startsWith("delete")) {
                DataStore.deleteById(entity, bill.getPkValue());
            } else if (!touched.contains(DataStore.key(entity, bill.getPkValue()))) {
                DataStore.put(entity, bill);
            } else if (moves && DataStore.stored(bill) != null) {
                DataStore.stored(bill).set("billstatus", status);
            }
        }
    }

    private static DynamicObject[] toBills(String entity, Object[] billsOrPks) {
        DynamicObject[] bills = new DynamicObject[billsOrPks.length];
        for (int i = 0; i < billsOrPks.length; i++) {
            Object item = billsOrPks[i];
            bills[i] = item instanceof DynamicObject ? (DynamicObject) item : DataStore.byId(entity, item);
            if (bills[i] == null) {
                throw new KDBizException("no " + entity + " with pk " + item);
            }
        }
        return bills;
    }
}
