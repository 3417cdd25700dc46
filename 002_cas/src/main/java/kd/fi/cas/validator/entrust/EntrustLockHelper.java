/*
 * Takes and releases entrust locks on a set of bills through the mutex helper, all or nothing. The
 * constructor fixes the bill ids, lock must run before unlock, and lockedIds holds only what this
 * instance acquired, so unlock releases just those.
 */
package kd.fi.cas.validator.entrust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.MutexServiceHelper;

/**
 * 委托业务的单据锁：委托相关操作执行期间锁定单据，防止同一单据被并发处理。
 */
public class EntrustLockHelper {

    private static final String LOCK_OP = "entrust";

    private final String entityKey;
    private final List<String> ids;
    private final List<String> lockedIds = new ArrayList<>();

    public EntrustLockHelper(String entityKey, DynamicObject[] entities) {
        this.entityKey = entityKey;
        // Ids are kept as the string form of each pk, matching the keys of the lock result map.
        this.ids = Arrays.stream(entities).map(d -> String.valueOf(d.getPkValue())).collect(Collectors.toList());
    }

    /**
     * Locks every bill; when any one is already locked, the locks just taken are released and
     * false is returned.
     */
    public boolean lock() {
        Map<String, Boolean> result = MutexServiceHelper.batchRequest(ids, entityKey, LOCK_OP);
        boolean allLocked = true;
        for (String id : ids) {
            // A missing entry in the result counts as not locked.
            if (Boolean.TRUE.equals(result.get(id))) {
                lockedIds.add(id);
            } else {
                allLocked = false;
            }
        }
        if (!allLocked) {
            // Releases only the bills locked in this call; the ones held elsewhere are left alone.
            unlock();
        }
        return allLocked;
    }

    /**
     * 释放本次加的锁
     */
    public void unlock() {
        if (!lockedIds.isEmpty()) {
            // Passes a copy and then clears the list, so a second unlock call does nothing.
            MutexServiceHelper.batchRelease(new ArrayList<>(lockedIds), entityKey, LOCK_OP);
            lockedIds.clear();
        }
    }
}
