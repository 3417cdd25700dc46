/*
 * Holds values handed through the kdtx Param interface: a write-or-cancel flag, an id array, a
 * flag exposed as getRec/setRec, and two maps keyed by Long, one to a single name-value map and
 * one to a list of such maps. Its accessors only read and assign fields.
 */
package kd.fi.cas.business.writeback.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.Param;

public class ClaimWriteDetailParam implements Param {

	/**
	 * Fixed version id, so serialized instances stay compatible while the field set is unchanged.
	 */
	private static final long serialVersionUID = 2L;
	private Boolean writeOrCancel;
	
	private Object[] ids;
	
	private HashMap<Long, HashMap<String, Object>> recInfo;
	
	private Boolean isRec;

	private Map<Long,List<Map<String, Object>>> infoMap;

	public Boolean getWriteOrCancel() {
		return writeOrCancel;
	}

	public void setWriteOrCancel(Boolean writeOrCancel) {
		this.writeOrCancel = writeOrCancel;
	}

	public Object[] getIds() {
		return ids;
	}

	public void setIds(Object[] ids) {
		this.ids = ids;
	}

	public HashMap<Long, HashMap<String, Object>> getRecInfo() {
		return recInfo;
	}

	public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
		this.recInfo = recInfo;
	}

	public Boolean getRec() {
		return isRec;
	}

	public void setRec(Boolean rec) {
		isRec = rec;
	}

	public Map<Long, List<Map<String, Object>>> getInfoMap() {
		return infoMap;
	}

	public void setInfoMap(Map<Long, List<Map<String, Object>>> infoMap) {
		this.infoMap = infoMap;
	}
}
