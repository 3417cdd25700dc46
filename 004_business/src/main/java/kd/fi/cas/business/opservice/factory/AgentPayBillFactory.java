/*
 * Supplies the agent pay bill's save service, a new AgentPaySaveImpl on each call.
 */
package kd.fi.cas.business.opservice.factory;

import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.AgentPaySaveImpl;

/**
 * 代发单操作服务工厂
 */
public class AgentPayBillFactory {

    public static IOpService getSaveService() throws KDException {
        return new AgentPaySaveImpl();
    }
}
