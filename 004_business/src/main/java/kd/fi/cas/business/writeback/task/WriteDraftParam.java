/*
 * Carries a single map from string keys to values through the kdtx Param interface, set and read
 * by plain accessors.
 */
package kd.fi.cas.business.writeback.task;

import java.util.Map;

import kd.bos.kdtx.common.Param;

public class WriteDraftParam implements Param {

    private static final long serialVersionUID = 1L;

	private Map<String, Object> tradeSuccessIdMap;

	public Map<String, Object> getTradeSuccessIdMap() {
		return tradeSuccessIdMap;
	}

	public void setTradeSuccessIdMap(Map<String, Object> tradeSuccessIdMap) {
		this.tradeSuccessIdMap = tradeSuccessIdMap;
	}

}
