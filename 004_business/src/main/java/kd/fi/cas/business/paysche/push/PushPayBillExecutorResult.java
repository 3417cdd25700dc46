/*
 * Pairs the executors built by the factory with the shared lookup resource loaded for the same pay
 * infos, so both travel back to the caller together; each field stays null until its setter runs.
 */
package kd.fi.cas.business.paysche.push;

import java.util.List;

import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;

public class PushPayBillExecutorResult {


    private List<IPushPayBillExecutor> executorList;

    private ExecutorCommonResource executorCommonResource;

    public List<IPushPayBillExecutor> getExecutorList() {
        return executorList;
    }

    public void setExecutorList(List<IPushPayBillExecutor> executorList) {
        this.executorList = executorList;
    }

    public ExecutorCommonResource getCommonResource() {
        return executorCommonResource;
    }

    public void setCommonResource(ExecutorCommonResource executorCommonResource) {
        this.executorCommonResource = executorCommonResource;
    }
}
