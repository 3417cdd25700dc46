/*
 * Wraps a DataLocker for one entity and operation pair under a random batch id made at
 * construction, offering single and batch lock and unlock. As an AutoCloseable it fits
 * try-with-resources, and close calls doRelease(null) on the locker.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.mutex.impl.DataLocker;

/**
 * 分布式锁工具类
 *
 */
public class MutexLockerHelper implements AutoCloseable {
	
	private static final Log logger = LogFactory.getLog(MutexLockerHelper.class);
	
	/**
	 * locker
	 */
	private DataLocker iLocker;
	
	/**
	 * 批次号
	 */
	private String batchID;
	
	public MutexLockerHelper(String entityKey,String operationKey) {
		// Each instance gets its own batch id here; calling getBatchID later returns a new UUID,
		// not this instance's id.
		this.batchID = getBatchID();
		iLocker = new DataLocker(batchID,entityKey,operationKey);
	}
    
    public String getBatchID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 申请锁定Key的使用权
     * 
     * @param idList 待加锁的Key列表
     * @return Map{ pk : 加锁是否成功} 
     */
    public Map<String, Boolean> batchRequire(List<String> idList) {
        // The returned map reports success per key, so callers must check each key rather than
        // assume all were locked.
        return iLocker.batchLock(idList);
    }

    /**
     * 以一种批量的方式，释放锁定Key
     * 
     * @param idList
     */
    public void batchRelease(List<String> idList) {
        iLocker.batchUnlock(idList);
    }
    
    /**
     * 申请锁定Key的使用权
     * 
     * @param pk
     * @return 加锁是否成功
     */
    public boolean require(String pk) {
        return iLocker.lock(pk);
    }

    /**
     * 释放锁定Key
     * 
     * @param pk
     */
    public void release(String pk) {
    	iLocker.unlock(pk);
    }

	@Override
	public void close()  {
		if(this.iLocker != null) {
			// Runs on close even after explicit release calls.
			this.iLocker.doRelease(null);
		}
	}

}
