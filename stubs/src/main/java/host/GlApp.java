// Stand-in for the host platform: the fi/gl application (general ledger), its services answered from the stored rows.
package host;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The general ledger keeps its vouchers ("gl_voucher"); a voucher the cashier has checked holds
 * "ischeck" "c". Other services give null.
 */
public final class GlApp {

    private GlApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        if ("VoucherStatusMService.getCheckedVoucherIds".equals(service + "." + method)) {
            return getCheckedVoucherIds((Collection<?>) params[0]);
        }
        return null;
    }

    /** The checked vouchers among those asked. */
    private static Set<Long> getCheckedVoucherIds(Collection<?> voucherIds) {
        Set<Long> checked = new LinkedHashSet<>();
        for (DynamicObject voucher : DataStore.find("gl_voucher", new QFilter("id", "in", voucherIds), new QFilter("ischeck", "=", "c"))) {
            checked.add(voucher.getLong("id"));
        }
        return checked;
    }
}
