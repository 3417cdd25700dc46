/*
 * A payment bill is entrusted exactly when its entrustorg field is set.
 */
package kd.fi.cas.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款排程(paysche)相关的判断
 */
public class PsdUtils {

    /**
     * 付款单是否为委托付款：指定了委托付款组织
     */
    public static boolean isEntrust(DynamicObject payBill) {
        return payBill.getDynamicObject("entrustorg") != null;
    }
}
