/*
 * Holds the computed pay status of a payment application, plus three Boolean flags: refund bill,
 * partly paid schedule, and partly paid application. Each is written through its setter and read
 * through a getter.
 */
package kd.fi.cas.result;

import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款申请状态计算结果
 */
public class PayApplyStatusResult {
	/**
	 * 付款申请付款状态
	 */
	private PayApplyPayStatusEnum payStatus;

	/**
	 * 是否退票单
	 */
	private Boolean backBillFlag;

	/**
	 * 计划分期是否部分付款
	 */
	private Boolean partPaySchFlag;

	/**
	 * 申请单是否部分付款
	 */
	private Boolean partPayFlag;

	@SdkDeprecated
	public PayApplyPayStatusEnum getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(PayApplyPayStatusEnum payStatus) {
		this.payStatus = payStatus;
	}

	@SdkDeprecated
	public Boolean getBackBillFlag() {
		return backBillFlag;
	}

	/**
	 * Because the field is a Boolean object, it stays null until set. Unboxing a null result into
	 * boolean throws NullPointerException.
	 */
	public void setBackBillFlag(Boolean backBillFlag) {
		this.backBillFlag = backBillFlag;
	}

	@SdkDeprecated
	public Boolean getPartPaySchFlag() {
		return partPaySchFlag;
	}

	public void setPartPaySchFlag(Boolean partPaySchFlag) {
		this.partPaySchFlag = partPaySchFlag;
	}

	@SdkDeprecated
	public Boolean getPartPayFlag() {
		return partPayFlag;
	}

	public void setPartPayFlag(Boolean partPayFlag) {
		this.partPayFlag = partPayFlag;
	}
}
