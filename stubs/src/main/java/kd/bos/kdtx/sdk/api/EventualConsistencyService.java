// Stand-in for the host platform: EventualConsistencyService, the base of a compensating-transaction step.
package kd.bos.kdtx.sdk.api;

public abstract class EventualConsistencyService {

    /** Runs one registered step of a compensating transaction with the parameter it was registered with. */
    public abstract kd.bos.kdtx.common.invoke.DtxResponse execute(Object param, Object extraParam) throws Exception;
}
