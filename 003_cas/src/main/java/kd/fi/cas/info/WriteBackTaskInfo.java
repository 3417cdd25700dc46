/*
 * Plain data holder for a write-back task: it carries a bill id, two entity names, a parameter map
 * and four payment-plan settings kept as strings. Setters store each value by reference as given,
 * with no parsing, validation or copying, so the map passed to setParam stays shared with the
 * caller.
 */
package kd.fi.cas.info;

import java.util.Map;

public class WriteBackTaskInfo {

	/**
	 * Boxed Long, so it stays null until setBillId is called.
	 */
	private Long billId;
	private String dataEntity;
	/**
	 * Kept separately from dataEntity; nothing in this class relates the two names to each other.
	 */
	private String sourceEntity;
	/**
	 * Open key-value bag for extra settings; getParam returns the same map instance that was set,
	 * or null if none was set.
	 */
	private Map<String, Object> param;
	private String isPayScheBack;//付款计划是否回写
	private String payScheRelease;//付款计划释放
	private String payScheOPType;//付款计划操作类型
	private String delPayApplyBillIds;//需要废弃付款申请单的id
	
	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(String dataEntity) {
		this.dataEntity = dataEntity;
	}

	public String getSourceEntity() {
		return sourceEntity;
	}

	public void setSourceEntity(String sourceEntity) {
		this.sourceEntity = sourceEntity;
	}

	public String getIsPayScheBack() {
		return isPayScheBack;
	}

	public void setIsPayScheBack(String isPayScheBack) {
		this.isPayScheBack = isPayScheBack;
	}

	public String getPayScheRelease() {
		return payScheRelease;
	}

	public void setPayScheRelease(String payScheRelease) {
		this.payScheRelease = payScheRelease;
	}

	public String getPayScheOPType() {
		return payScheOPType;
	}

	public void setPayScheOPType(String payScheOPType) {
		this.payScheOPType = payScheOPType;
	}

	public String getDelPayApplyBillIds() {
		return delPayApplyBillIds;
	}

	public void setDelPayApplyBillIds(String delPayApplyBillIds) {
		this.delPayApplyBillIds = delPayApplyBillIds;
	}

}
