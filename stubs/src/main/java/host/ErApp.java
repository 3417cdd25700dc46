// Stand-in for the host platform: the fi/er application (expense reimbursement), its services answered from the stored rows.
package host;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The expense application keeps its expense bills ("er_..." entities), whose "recentry" rows name
 * the receipts drawn into them ("recbillid"); the services that the project reads the answers of
 * work on those stored rows. Other services give null.
 */
public final class ErApp {

    private ErApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        if ("CasListFilterServiceImpl.getUpDrawCasBillFilter".equals(service + "." + method)) {
            return getUpDrawCasBillFilter((Map<?, ?>) params[0]);
        }
        return null;
    }

    /** The receipts that may still be drawn: not those of the drawing bill ("selectedEntryIDs") nor those of a stored expense bill. */
    private static QFilter getUpDrawCasBillFilter(Map<?, ?> params) {
        Set<Object> drawn = new LinkedHashSet<>();
        if (params.get("selectedEntryIDs") instanceof Iterable) {
            ((Iterable<?>) params.get("selectedEntryIDs")).forEach(drawn::add);
        }
        for (String entity : DataStore.entities()) {
            if (entity.startsWith("er_")) {
                for (DynamicObject bill : DataStore.rows(entity)) {
                    drawn.addAll(Filters.values(bill, "recentry.recbillid"));
                }
            }
        }
        drawn.remove(null);
        drawn.remove(0L);
        return new QFilter("id", "not in", drawn);
    }
}
