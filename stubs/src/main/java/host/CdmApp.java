// Stand-in for the host platform: the tmc/cdm application (commercial drafts), its services answered from the stored rows.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The draft application keeps the drafts issued for payment bills ("cdm_payablebill") and the draft
 * trades ("cdm_drafttradebill"), each naming its payment bill in "sourcebillid"; the services that
 * the project reads the answers of work on those stored rows. Other services give null.
 */
public final class CdmApp {

    private static final String[] DRAFT_ENTITIES = {"cdm_payablebill", "cdm_drafttradebill"};

    /** The draft locks the lock service keeps: "draft", "sourcebillid" (the bill holding it), "amount". */
    private static final String LOCK_LOG = "cdm_draftlocklog";

    private CdmApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        if ("syncDraftBillStatusService.getTradeSuccessBillIds".equals(service + "." + method)) {
            return getTradeSuccessBillIds((Collection<?>) params[0]);
        }
        if ("LockDraftService.lockOrReleaseBill".equals(service + "." + method)) {
            return lockOrReleaseBill(String.valueOf(params[0]));
        }
        // Any other service gives null here, while the platform dispatches the call to the named
        // application service and returns that service's answer.
        return null;
    }

    /** The stored drafts of the payment bills, by draft entity; an entity with none is left out. */
    private static Map<String, List<DynamicObject>> getTradeSuccessBillIds(Collection<?> payBillIds) {
        Map<String, List<DynamicObject>> drafts = new HashMap<>();
        for (String entity : DRAFT_ENTITIES) {
            List<DynamicObject> rows = DataStore.find(entity, new QFilter("sourcebillid", "in", new ArrayList<>(payBillIds)));
            if (!rows.isEmpty()) {
                drafts.put(entity, rows);
            }
        }
        return drafts;
    }

    /**
     * Locks and releases drafts ("cdm_draftbillf7") for bills, as the lock infos of the JSON text ask:
     * a lock (no operate type) takes its amount off the draft's "availableamount" (less what the
     * bill's lock log, "cdm_draftlocklog", already holds) and keeps the log; a "delete" puts the amount
     * back (its log's, else the one given) and drops the log; "complete" and "cancelcomplete" change
     * no amount; each draft of "releaseBillIdList" gets back what the bill's logs on it hold. Each bill
     * is answered as succeeded, with its drafts' logs and the amounts taken off.
     */
    private static List<Map<String, Object>> lockOrReleaseBill(String lockInfos) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object item : JSON.parseArray(lockInfos)) {
            JSONObject info = (JSONObject) item;
            Long billId = info.getLong("sourceBillId");
            Map<Long, Long> logIds = new LinkedHashMap<>();
            Map<Long, BigDecimal> diffs = new LinkedHashMap<>();
            for (Object sub : info.getJSONArray("lockSubInfoList") == null ? new ArrayList<>() : info.getJSONArray("lockSubInfoList")) {
                JSONObject lock = (JSONObject) sub;
                Long draftId = lock.getLong("billId");
                Long logId = lock.getLong("billLogId") == null || lock.getLong("billLogId") == 0L ? null : lock.getLong("billLogId");
                DynamicObject log = logId == null ? null : DataStore.byId(LOCK_LOG, logId);
                BigDecimal amount = lock.getBigDecimal("dealAmount") == null ? BigDecimal.ZERO : lock.getBigDecimal("dealAmount");
                String type = lock.getString("operateType");
                if ("delete".equals(type)) {
                    addAvailable(draftId, log == null ? amount : log.getBigDecimal("amount"));
                    if (log != null) {
                        DataStore.deleteById(LOCK_LOG, logId);
                    }
                } else if (type == null || type.isEmpty()) {
                    BigDecimal diff = log == null ? amount : amount.subtract(log.getBigDecimal("amount"));
                    addAvailable(draftId, diff.negate());
                    if (log == null) {
                        log = new DynamicObject(DataStore.type(LOCK_LOG));
                        log.set("id", DataStore.newId());
                        log.set("draft", draftId);
                        log.set("sourcebillid", billId);
                    }
                    log.set("amount", amount);
                    DataStore.put(LOCK_LOG, log);
                    diffs.put(draftId, diff);
                }
                if (log != null || logId != null) {
                    logIds.put(draftId, log == null ? logId : (Long) log.getPkValue());
                }
            }
            for (Object draftId : info.getJSONArray("releaseBillIdList") == null ? new ArrayList<>() : info.getJSONArray("releaseBillIdList")) {
                for (DynamicObject log : DataStore.find(LOCK_LOG, new QFilter("draft", "=", ((Number) draftId).longValue()), new QFilter("sourcebillid", "=", billId))) {
                    addAvailable(((Number) draftId).longValue(), log.getBigDecimal("amount"));
                    DataStore.deleteById(LOCK_LOG, log.getPkValue());
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("sourceBillId", billId);
            result.put("success", true);
            result.put("billIdDiffAmountMap", diffs);
            result.put("billIdLogIdMap", logIds);
            results.add(result);
        }
        return results;
    }

    /** Adds an amount to a stored draft's available amount (in the drafts' selection views "cdm_draftbillf7" and "cdm_payandrecdraft_f7"). */
    private static void addAvailable(Long draftId, BigDecimal amount) {
        for (String entity : new String[]{"cdm_draftbillf7", "cdm_payandrecdraft_f7"}) {
            DynamicObject draft = DataStore.byId(entity, draftId);
            if (draft != null && amount != null && amount.signum() != 0) {
                draft.set("availableamount", draft.getBigDecimal("availableamount").add(amount));
                DataStore.put(entity, draft);
            }
        }
    }
}
