/*
 * Holds the map passed through the distributed transaction. recInfo is null until setRecInfo is
 * called, and the getter returns that same map rather than a copy.
 */
package kd.fi.cas.business.writeback.task;

import java.util.HashMap;

import kd.bos.kdtx.common.Param;

/**
 * 收付款单保存后异步回写交易明细的分布式事务参数：key为交易明细id，value为要回写的信息
 */
public class WriteDetailParam implements Param {

	private static final long serialVersionUID = 1L;

	private HashMap<Long, HashMap<String, Object>> recInfo;

	public HashMap<Long, HashMap<String, Object>> getRecInfo() {
		return recInfo;
	}

	public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
		this.recInfo = recInfo;
	}
}
