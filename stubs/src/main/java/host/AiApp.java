// Stand-in for the host platform: the fi/ai application (accounting platform), its services answered from the stored rows.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.query.QFilter;

/**
 * The accounting platform keeps the links between bills and the vouchers built from them
 * ("ai_daptracker": "billtype", "sourcebillid", "voucherid"); the services that the project reads the
 * answers of work on those stored rows. Other services give null.
 */
public final class AiApp {

    private AiApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        switch (service + "." + method) {
            case "DapQueryDataService.getBillToVchReDtoByBillTypeAndIds":
                BillToVchRelationDto relations = new BillToVchRelationDto();
                for (DynamicObject link : links((String) params[0], (Collection<?>) params[1])) {
                    relations.add(link.getLong("sourcebillid"), link.getLong("voucherid"));
                }
                return relations;
            case "DapQueryDataService.getVoucherInfofromBill":
                Map<Long, Set<Long>> vouchers = new HashMap<>();
                for (DynamicObject link : links((String) params[0], (Collection<?>) params[1])) {
                    vouchers.computeIfAbsent(link.getLong("sourcebillid"), id -> new HashSet<>()).add(link.getLong("voucherid"));
                }
                return vouchers;
            default:
                return null;
        }
    }

    /** The stored voucher links of the bills of an entity. */
    private static Iterable<DynamicObject> links(String billType, Collection<?> billIds) {
        return DataStore.find("ai_daptracker", new QFilter("billtype", "=", billType), new QFilter("sourcebillid", "in", new ArrayList<>(billIds)));
    }
}
