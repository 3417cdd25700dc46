package kd.fi.cas.business.journal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Works on one batch of vouchers read for booking or cancelling.
 */
@FunctionalInterface
public interface VoucherProcessService {

    /**
     * One call per batch. A lambda can serve as the step.
     */
    void process(DynamicObjectCollection vouchers);
}
