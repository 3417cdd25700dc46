package kd.fi.cas.business.service.bean.loanser;

import java.util.List;
import java.util.Map;

import kd.fi.cas.business.paysche.bean.RpcStatus;

/**
 * The result of a loan bill push: the status and the errors by source bill.
 */
public class PushResult {
    private RpcStatus status;
    /**
     * Source bill id to its error messages. It stays null when the result is built from a status
     * alone.
     */
    private Map<Object, List<String>> errorInfoMap;

    public PushResult(RpcStatus status) {
        this.status = status;
    }

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public Map<Object, List<String>> getErrorInfoMap() {
        return errorInfoMap;
    }

    public void setErrorInfoMap(Map<Object, List<String>> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }
}
