// Stand-in for the host platform: the tmc/bei application (bank-enterprise interface), its services answered from the stored rows.
package host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;

/**
 * The bank-enterprise interface keeps the bank's transaction details ("bei_transdetail") and
 * electronic receipts ("bei_elecreceipt"); the services that the project reads the answers of work on
 * those stored rows. Other services of the application give null. "bei_transdetail_cas", the
 * cash-management view of the transaction details, and "bei_intelrec", their receipt claim view, name
 * the same rows: the store keeps them once, under "bei_transdetail" (see {@link #storedAs}), so a row
 * put, queried, loaded, saved or deleted under any of these names, or reached through the raw-SQL table, is the same row.
 */
public final class BeiApp {

    private BeiApp() {
    }

    /** The application's views of another entity's rows: the cash-management view of the transaction details and the receipt claim details. */
    static final Map<String, String> VIEWS = new HashMap<>();

    static {
        VIEWS.put("bei_transdetail_cas", "bei_transdetail");
        VIEWS.put("bei_intelrec", "bei_transdetail");
    }

    /** The entity whose stored rows an entity name stands for. */
    static String storedAs(String entity) {
        return VIEWS.getOrDefault(entity, entity);
    }

    public static Object invoke(String service, String method, Object... params) {
        switch (service + "." + method) {
            case "WriteOffService.doWriteOff":
                return doWriteOff((Collection<?>) params[2]);
            case "viewreceipt.findReceiptIdByids":
            case "viewreceipt.getReceiptIdByIds":
                return findReceiptIdByids((String) params[0], (Collection<?>) params[1]);
            case "ClaimService.writeBackTransDetail":
                writeBackTransDetail((Map<?, ?>) params[0]);
                return null;
            default:
                return null;
        }
    }

    /**
     * Writes off the transaction details of the params against their business bills: it succeeds when
     * every detail is stored and not yet written off (write-off status empty or "A"); otherwise the
     * message names the details refused.
     */
    private static GenericServiceResult<Map<String, Object>> doWriteOff(Collection<?> params) {
        List<String> refused = new ArrayList<>();
        for (Object param : params) {
            if (!"bei_transdetail_cas".equals(get(param, "getBillType"))) {
                continue;
            }
            DynamicObject detail = DataStore.byId("bei_transdetail_cas", get(param, "getBillId"));
            String status = detail == null ? null : detail.getString("writeoffstatus");
            if (detail == null || (status != null && !status.isEmpty() && !"A".equals(status))) {
                refused.add(detail == null ? String.valueOf(get(param, "getBillNo")) : detail.getString("billno"));
            }
        }
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>();
        result.setSuccess(refused.isEmpty());
        result.setData(new HashMap<>());
        if (!refused.isEmpty()) {
            result.setMessage("transaction details not stored or already written off: " + String.join(",", refused));
        }
        return result;
    }

    /**
     * The receipts of each bill: the stored receipts whose bank check flag is one of the bill's (its
     * "bankcheckentity" rows' "ebankcheckflag", a transfer bill's "entrys" rows' "bankcheckflag").
     */
    private static Map<Long, Set<Long>> findReceiptIdByids(String entity, Collection<?> billIds) {
        Map<Long, Set<Long>> receipts = new HashMap<>();
        for (Object billId : billIds) {
            DynamicObject bill = DataStore.byId(entity, billId);
            Set<Object> flags = new HashSet<>();
            if (bill != null) {
                flags.addAll(Filters.values(bill, "bankcheckentity.ebankcheckflag"));
                flags.addAll(Filters.values(bill, "entrys.bankcheckflag"));
            }
            flags.remove(null);
            flags.remove("");
            Set<Long> ids = new HashSet<>();
            if (!flags.isEmpty()) {
                for (DynamicObject receipt : DataStore.find("bei_elecreceipt", new QFilter("bankcheckflag", "in", flags))) {
                    ids.add(receipt.getLong("id"));
                }
            }
            receipts.put(((Number) billId).longValue(), ids);
        }
        return receipts;
    }

    /**
     * Marks each named stored transaction detail as received by its bills (infoMap: detail id to the
     * bills' "recedbilltype" and "recedbillnumber"; several bills' numbers are joined by commas).
     */
    private static void writeBackTransDetail(Map<?, ?> infoMap) {
        for (Map.Entry<?, ?> info : infoMap.entrySet()) {
            DynamicObject detail = DataStore.byId("bei_transdetail", info.getKey());
            List<String> numbers = new ArrayList<>();
            for (Object bill : detail == null ? new ArrayList<>() : (Collection<?>) info.getValue()) {
                detail.set("recedbilltype", ((Map<?, ?>) bill).get("recedbilltype"));
                numbers.add(String.valueOf(((Map<?, ?>) bill).get("recedbillnumber")));
            }
            if (!numbers.isEmpty()) {
                detail.set("recedbillnumber", String.join(",", numbers));
                DataStore.put("bei_transdetail", detail);
            }
        }
    }

    /** A property of a parameter object of the calling application, read through its getter. */
    private static Object get(Object bean, String getter) {
        try {
            Method method = bean.getClass().getMethod(getter);
            return method.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(bean.getClass().getName() + " has no " + getter, e);
        }
    }
}
