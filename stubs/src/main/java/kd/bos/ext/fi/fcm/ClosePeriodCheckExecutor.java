// Stand-in for the host platform: ClosePeriodCheckExecutor, runs the close-period check items of the finance close module; that module's check items are not here, so none is set up and none runs.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;

public class ClosePeriodCheckExecutor {

    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    /** The check items of the application for the org (only effective ones when asked): none. */
    public static List<CheckItemDetail> queryCheckItemList(String appId, String bookType, Long orgId, Boolean isEffective) {
        return new ArrayList<>();
    }

    /** Runs the given items: none is known, so the result holds no item results. */
    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        return new CheckExecutionResult();
    }
}
