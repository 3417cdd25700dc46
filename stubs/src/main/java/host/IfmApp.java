// Stand-in for the host platform: the tmc/ifm application (internal settlement), its services answered from the stored rows.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Internal settlement takes the payment bills that cash management hands it
 * ("CasToPayTanBotpService.save") and answers the errors by bill: a bill that is not a stored
 * payment bill ("cas_paybill") is refused; an empty map is success. Other services give null.
 */
public final class IfmApp {

    private IfmApp() {
    }

    public static Object invoke(String service, String method, Object... params) {
        if ("CasToPayTanBotpService.save".equals(service + "." + method)) {
            return save((DynamicObject[]) params[0]);
        }
        return null;
    }

    private static Map<Object, String> save(DynamicObject[] payBills) {
        Map<Object, String> errors = new LinkedHashMap<>();
        for (DynamicObject bill : payBills) {
            if (DataStore.byId("cas_paybill", bill.getPkValue()) == null) {
                errors.put(bill.getPkValue(), "payment bill " + bill.getString("billno") + " is not stored");
            }
        }
        return errors;
    }
}
