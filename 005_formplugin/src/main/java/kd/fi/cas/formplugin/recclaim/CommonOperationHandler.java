/*
 * Static entry points for claim bill actions. Each of the eleven methods passes its arguments
 * unchanged to the same-named method of CommonOperationHandler2 and returns that InvokeResult, so
 * all checks and work happen there. Six of them are marked SdkDeprecated. The others,
 * doCancelMerge, beforeChangeClaimBill, transpond, beforeAccount and beforeAdjust, are not.
 */
package kd.fi.cas.formplugin.recclaim;

import java.util.Collection;
import java.util.Map;

import kd.fi.cas.business.service.CommonOperationHandler2;
import kd.fi.cas.result.InvokeResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 认领单单据操作处理类
 *
 */
public class CommonOperationHandler{

	/**
	 * 认领合并
	 * @param ids
	 * @param isNotComfirm
	 */
	@SdkDeprecated
	public static InvokeResult mergeClaimAnnounceBill(Object[] ids, boolean isNotComfirm) {
		// Callers get back whatever InvokeResult the delegate builds; nothing is checked or
		// changed on this side.
		return CommonOperationHandler2.mergeClaimAnnounceBill(ids, isNotComfirm);
	}

	/**
	 * 取消合并前校验
	 * 
	 * @param primaryKeyValue
	 */
	@SdkDeprecated
	public static InvokeResult beforeCancleMerge(Object primaryKeyValue) {
		return CommonOperationHandler2.beforeCancleMerge(primaryKeyValue);
	}
	
	/**
	 * 取消认领合并业务
	 * @param selectPKs
	 * @param selectId
	 */
	public static InvokeResult doCancelMerge(Collection selectPKs, Object selectId) {
		// The raw Collection is forwarded as is, so its element type is decided by
		// CommonOperationHandler2.
		return CommonOperationHandler2.doCancelMerge(selectPKs, selectId);
	}

	/**
	 * Forwards the claimNoticePk to the pre-claim check in CommonOperationHandler2.
	 */
	@SdkDeprecated
	public static InvokeResult beforeClaim(Object claimNoticePk) {
		return CommonOperationHandler2.beforeClaim(claimNoticePk);
	}

	/**
	 * Forwards the claimNoticePk to the pre-appeal check in CommonOperationHandler2.
	 */
	@SdkDeprecated
	public static InvokeResult beforeAppeal(Object claimNoticePk) {
		return CommonOperationHandler2.beforeAppeal(claimNoticePk);
	}

	/**
	 * 已生效的认领单，执行变更
	 * @param claimBillPk
	 */
	public static InvokeResult beforeChangeClaimBill(Object claimBillPk) {
		return CommonOperationHandler2.beforeChangeClaimBill(claimBillPk);
	}

	/**
	 * 认领单支持转发
	 * @param userIdNames
	 * @param selectids
	 */
	public static InvokeResult transpond(Map<Object, String> userIdNames, Object[] selectids) {
		return CommonOperationHandler2.transpond(userIdNames, selectids);
	}

	/**
	 * 生效前校验
	 * @param primaryKeyValue
	 */
	public static InvokeResult beforeAccount(Object primaryKeyValue) {
		return CommonOperationHandler2.beforeAccount(primaryKeyValue);
	}

	/**
	 * 驳回认领校验
	 * @param billNo
	 */
	@SdkDeprecated
	public static InvokeResult beforeRejectClaim(String billNo) {
		return CommonOperationHandler2.beforeRejectClaim(billNo);
	}

	/**
	 * 驳回认领
	 * @param returnDataMap
	 * @param pkValue
	 */
	@SdkDeprecated
	public static InvokeResult rejectClaim(Map returnDataMap, Object pkValue) {
		// The untyped returnDataMap is passed through without being read here.
		return CommonOperationHandler2.rejectClaim(returnDataMap, pkValue);
	}

	/**
	 * @Description 收款调整金额前置条件判断
	 * @param claimBillId
	 */
	public static InvokeResult beforeAdjust(Object claimBillId) {
		return CommonOperationHandler2.beforeAdjust(claimBillId);
	}
}
