/*
 * Hands out the bank-enterprise service facade, creating a new EBServiceFacadeImpl on every call.
 */
package kd.fi.cas.business.ebservice.api;

/**
 * EB接口门面工厂
 */
public class EBServiceFacadeFactory {

    public static IEBServiceFacade getBankService() {
        return new EBServiceFacadeImpl();
    }
}
