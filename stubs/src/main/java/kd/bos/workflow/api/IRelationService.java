// Stand-in for the host platform: IRelationService, a service the workflow asks for the bills related to a bill.
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRelationService {
    /** The source bills of the target bills, by entity; none unless a service gives them. */
    default Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> targetPks,
            Map<String, Object> extraParams) {
        return new HashMap<>();
    }
}
