/*
 * Hands out receipt-bill operation services typed as IOpService: save, receive, unaudit, receipt
 * manual booking and exchange manual booking. Each call returns a new instance of one
 * implementation.
 */
package kd.fi.cas.business.opservice.factory;

import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.CasExchangeManualBookImpl;
import kd.fi.cas.business.opservice.impl.CasRecManualBookImpl;
import kd.fi.cas.business.opservice.impl.RecBillRecImpl;
import kd.fi.cas.business.opservice.impl.RecBillSaveImpl;
import kd.fi.cas.business.opservice.impl.RecUnAuditImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款单操作服务工厂
 */
public class RecBillFactory {

	@SdkDeprecated
	public static IOpService getSaveService() throws KDException {
		return new RecBillSaveImpl();
	}

	@SdkDeprecated
	public static IOpService getRecService() throws KDException {
		return new RecBillRecImpl();
	}

	/**
	 * Unlike its neighbours this method has no get prefix, so callers reach it as
	 * unAuditRecService.
	 */
	public static IOpService unAuditRecService() throws KDException {
		return new RecUnAuditImpl();
	}

	public static IOpService getManualBookService() throws KDException {
		return new CasRecManualBookImpl();
	}

    public static IOpService getExchangeManualBookService() throws KDException {
        return new CasExchangeManualBookImpl();
    }
}
