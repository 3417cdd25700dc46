/*
 * Hands out payment-bill operation services typed as IOpService: submit, unsubmit, audit, unaudit,
 * pay and manual booking. Each method builds a new instance of one implementation, so no instance
 * or its prepared state is shared between calls.
 */
package kd.fi.cas.business.opservice.factory;

import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.CasPaymentManualBookImpl;
import kd.fi.cas.business.opservice.impl.PaymentAuditImpl;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.business.opservice.impl.PaymentSubmitImpl;
import kd.fi.cas.business.opservice.impl.PaymentUnAuditImpl;
import kd.fi.cas.business.opservice.impl.PaymentUnSubmitImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款单操作服务工厂
 */
public class PaymentBillFactory {

	/**
	 * Declares KDException but only runs a constructor, so any failure can come only from the
	 * implementation's own construction.
	 */
	@SdkDeprecated
    public static IOpService getSubmitService() throws KDException {
        return new PaymentSubmitImpl();
    }

    public static IOpService getUnSubmitService() throws KDException {
        return new PaymentUnSubmitImpl();
    }

    public static IOpService  getAuditService() throws KDException {
        return new PaymentAuditImpl();
    }

    public static IOpService  getUnAuditService() throws KDException {
        return new PaymentUnAuditImpl();
    }

    public static IOpService  getPayService() throws KDException {
        return new PaymentPayImpl();
    }

    public static IOpService  getManualBookService() throws KDException {
        return new CasPaymentManualBookImpl();
    }


}
