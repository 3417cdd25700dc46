// Stand-in for the host platform: BaseECService, the base of a compensating-transaction step with doExecute.
package kd.bos.kdtx.sdk.ext.provider;

public abstract class BaseECService {

    /** Runs one registered step of a compensating transaction. */
    public kd.bos.kdtx.common.invoke.DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return doExecute(param, lastReturn);
    }

    protected abstract kd.bos.kdtx.common.invoke.DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
