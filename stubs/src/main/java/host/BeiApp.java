// Stand-in for the host platform: the tmc/bei application (bank-enterprise interface), its services answered from the stored rows.
package host;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;

/**
 * The bank-enterprise interface keeps the bank's transaction details ("bei_transdetail") and
 * electronic receipts ("bei_elecreceipt"); the services that the project reads the answers of work on
 * those stored rows. Other services of the application give null. "bei_transdetail_cas", the
 * cash-management view of the transaction details, and "bei_intelrec" and "bei_intelpay", their receipt
 * and payment views, name the same rows: the store keeps them once, under "bei_transdetail" (see {@link #storedAs}), so a row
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
        VIEWS.put("bei_intelpay", "bei_transdetail");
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
            case "ClaimService.writeBackBatch":
                writeBackBatch((Map<?, ?>) params[0]);
                return null;
            case "AutoMatchHelper.autoMatchByBizType":
                return autoMatchByBizType((Collection<?>) params[0], (Collection<?>) params[1], (String) params[2], (String) params[3]);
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

    /** Marks each named stored transaction detail as received by its one bill, as writeBackTransDetail does (recInfo: detail id to the bill's map). */
    private static void writeBackBatch(Map<?, ?> recInfo) {
        Map<Object, Object> infoMap = new HashMap<>();
        recInfo.forEach((detailId, bill) -> infoMap.put(detailId, java.util.Collections.singletonList(bill)));
        writeBackTransDetail(infoMap);
    }

    /** By business type: the record code of the result, the bill, its org field and its unmatched amount fields (receipt, payment). */
    private static final Map<String, String[]> MATCH_BILLS = new HashMap<>();

    static {
        MATCH_BILLS.put("rec", new String[]{"1", "cas_recbill", "org", "unmatchamountrec", "unmatchamountpay"});
        MATCH_BILLS.put("pay", new String[]{"2", "cas_paybill", "org", "unmatchamountrec", "unmatchamountpay"});
        MATCH_BILLS.put("agentpay", new String[]{"3", "cas_agentpaybill", "org", "unmatchamount", "unmatchamount"});
        MATCH_BILLS.put("transup", new String[]{"4", "fca_transupbill", "company", "unmatchamount", "unmatchamount"});
        MATCH_BILLS.put("transdown", new String[]{"5", "fca_transdownbill", "company", "unmatchamount", "unmatchamount"});
        MATCH_BILLS.put("transhandle", new String[]{"6", "ifm_transhandlebill", "org", "unmatchamountpay", "unmatchamountpay"});
        MATCH_BILLS.put("exchange", new String[]{"7", "cas_exchangebill", "org", "buyunmatchamount", "sellunmatchamount"});
    }

    /**
     * The automatic match by business type: for each selected stored transaction detail and each type in
     * turn, the enabled auto match rule of the type and direction (a stored "cas_smartmatch" row for the
     * detail's company, or for no org) pairs it with the first bill of that type and company, not paired
     * yet, whose unmatched amount of the direction equals the detail's amount; each pair is saved as a
     * "cas_autocalresult" row numbered opnumber (the detail, record "0", then the bill). True when a pair is found.
     */
    private static boolean autoMatchByBizType(Collection<?> rows, Collection<?> bizTypes, String opnumber, String direction) {
        boolean rec = "rec".equals(direction);
        Set<String> paired = new HashSet<>();
        boolean found = false;
        for (Object row : rows) {
            DynamicObject detail = DataStore.byId("bei_transdetail", ((ListSelectedRow) row).getPrimaryKeyValue());
            Object org = detail == null ? null : Filters.first(detail, "company.id");
            BigDecimal amount = detail == null ? null : detail.getBigDecimal(rec ? "creditamount" : "debitamount");
            for (Object bizType : detail == null ? new ArrayList<>() : bizTypes) {
                String[] bill = MATCH_BILLS.get(String.valueOf(bizType));
                List<DynamicObject> rules = bill == null ? new ArrayList<>() : DataStore.find("cas_smartmatch",
                        new QFilter("biztype", "=", bizType).and(new QFilter("enable", "=", "1"))
                                .and(new QFilter("direction", "=", direction)));
                rules.removeIf(rule -> {
                    List<Object> orgs = Filters.values(rule, "org_entry.u_org.id");
                    orgs.remove(null);
                    return !orgs.isEmpty() && orgs.stream().noneMatch(o -> String.valueOf(o).equals(String.valueOf(org)));
                });
                DynamicObject match = null;
                for (DynamicObject candidate : rules.isEmpty() ? new ArrayList<DynamicObject>()
                        : DataStore.find(bill[1], new QFilter(bill[2] + ".id", "=", org))) {
                    BigDecimal unmatched = candidate.getBigDecimal(rec ? bill[3] : bill[4]);
                    if (unmatched != null && amount != null && unmatched.compareTo(amount) == 0
                            && !paired.contains(bill[1] + candidate.getPkValue())) {
                        match = candidate;
                        break;
                    }
                }
                if (match == null) {
                    continue;
                }
                paired.add(bill[1] + match.getPkValue());
                DynamicObject result = new DynamicObject(DataStore.type("cas_autocalresult"));
                result.set("number", opnumber);
                result.set("matchstatus", "0");
                result.set("smartmatch", rules.get(0));
                result.set("createtime", new Date());
                DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
                String[][] lines = {{"0", String.valueOf(detail.getPkValue())}, {bill[0], String.valueOf(match.getPkValue())}};
                for (String[] line : lines) {
                    DynamicObject entry = entries.addNew();
                    entry.set("seq", entries.size());
                    entry.set("record", line[0]);
                    entry.set("billid", line[1]);
                }
                DataStore.put("cas_autocalresult", result);
                found = true;
                break;
            }
        }
        return found;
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
