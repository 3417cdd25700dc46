// Stand-in for the host platform: the tmc/cdm application (commercial drafts), its services answered from the stored rows.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The draft application keeps the drafts issued for payment bills ("cdm_payablebill") and the draft
 * trades ("cdm_drafttradebill"), each naming its payment bill in "sourcebillid"; the services that
 * the project reads the answers of work on those stored rows. Other services give null.
 */
public final class CdmApp {

    private static final String[] DRAFT_ENTITIES = {"cdm_payablebill", "cdm_drafttradebill"};

    private CdmApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        if ("syncDraftBillStatusService.getTradeSuccessBillIds".equals(service + "." + method)) {
            return getTradeSuccessBillIds((Collection<?>) params[0]);
        }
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
}
