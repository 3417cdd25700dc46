package kd.fi.cas.business.paysche.push;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * Pushes a schedule's source bill to payment bills (cas_paybill) by the conversion rules, so the
 * payment bills are linked to it.
 */
public class BotpLinkCreator {

    private static final BotpLinkCreator INSTANCE = new BotpLinkCreator();

    /**
     * One shared instance with no state of its own.
     */
    public static BotpLinkCreator getInstance() {
        return INSTANCE;
    }

    public List<DynamicObject> push(DynamicObject sourceBill) {
        // Arrays.asList gives a fixed-size list: adding or removing throws
        // UnsupportedOperationException.
        return Arrays.asList(CasBotpHelper.push(sourceBill, "cas_paybill"));
    }
}
