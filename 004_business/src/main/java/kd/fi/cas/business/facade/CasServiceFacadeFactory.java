/*
 * Supplies an ICasServiceFacade by constructing CasServiceFacadeImpl directly, and rethrows any
 * exception from construction as a KDBizException that keeps only the original message.
 */
package kd.fi.cas.business.facade;

import kd.bos.exception.KDBizException;
import kd.fi.cas.business.facade.impl.CasServiceFacadeImpl;
import kd.sdk.annotation.SdkDeprecated;

public class CasServiceFacadeFactory {
	//@deprecated
    @SdkDeprecated
    public static ICasServiceFacade getBankService(){
        ICasServiceFacade facade = null;
		try {
			facade = new CasServiceFacadeImpl();
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return facade;
	}
}
