package kd.fi.cas.mutex;

import java.util.List;
import java.util.Map;

/**
 * 数据互斥锁
 */
public interface Locker {

    /**
     * 锁定一个数据，成功返回true
     */
    boolean lock(String pk);

    /**
     * 释放一个数据的锁
     */
    void unlock(String pk);

    /**
     * 批量锁定，返回每个数据的加锁结果
     */
    Map<String, Boolean> batchLock(List<String> idList);

    /**
     * 批量释放
     */
    void batchUnlock(List<String> pks);
}
