/*
 * Contract for one executor: push returns the payment bill data packages it builds, getPayScheLink
 * returns link records, and setCommonResource supplies shared preloaded lookups.
 */
package kd.fi.cas.business.paysche.push;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;

public interface IPushPayBillExecutor {
    List<DynamicObject> push();

    List<PushLinkInfo> getPayScheLink();

    void setCommonResource(ExecutorCommonResource executorCommonResource);
}
