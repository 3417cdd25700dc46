// Stand-in for the host platform: the tmc/psd application (pay schedules), its services answered from the stored rows.
package host;

import kd.bos.orm.query.QFilter;

/**
 * The pay schedule application keeps its schedule bills ("psd_schedulebill"), whose entry rows
 * ("entrys") name the payment bills they pushed ("e_payid", with "e_billtype" "paybill"); the
 * services that the project reads the answers of work on those stored rows. Other services give null.
 */
public final class PsdApp {

    private PsdApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        if ("tmcPayScheService.isSchePayBill".equals(service + "." + method)) {
            return !DataStore.find("psd_schedulebill", new QFilter("entrys.e_payid", "=", params[0]),
                    new QFilter("entrys.e_billtype", "=", "paybill")).isEmpty();
        }
        return null;
    }
}
