// Stand-in for the host platform: ClosePeriodCheckExecutor, the close-period check items of the finance close module: the items set up are stored rows (fcm_checkitem); running them is that module's, which is not here, so none runs.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;

public class ClosePeriodCheckExecutor {

    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    /**
     * The check items of the application for the org (only effective ones, or only others, when
     * asked): the stored fcm_checkitem rows (number, name, iseffective, onlineviewid) whose app is
     * the application's id and whose org is that org, a row without app or org serving all.
     */
    public static List<CheckItemDetail> queryCheckItemList(String appId, String bookType, Long orgId, Boolean isEffective) {
        List<CheckItemDetail> items = new ArrayList<>();
        for (DynamicObject row : DataStore.rows("fcm_checkitem")) {
            String app = row.getString("app");
            DynamicObject org = row.getDynamicObject("org");
            if ((app == null || app.equals(appId)) && (org == null || org.getPkValue().equals(orgId))
                    && (isEffective == null || isEffective == row.getBoolean("iseffective"))) {
                CheckItemDetail item = new CheckItemDetail();
                item.setId(row.getLong("id"));
                item.setNumber(row.getString("number"));
                item.setName(row.getString("name"));
                item.setOnlineViewId(row.getString("onlineviewid"));
                item.setIsEffective(row.getBoolean("iseffective"));
                items.add(item);
            }
        }
        return items;
    }

    /** Runs the given items: none is known, so the result holds no item results. */
    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        return new CheckExecutionResult();
    }
}
