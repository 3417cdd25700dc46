/*
 * Contract that SignHandler drives. prepareSignData supplies the ids to sign, and doSignOperation
 * runs the operation with the given options. doSignOperateSuccess receives the ids that succeeded,
 * doSignOperateFailed receives any exception, and getErrorMessage is read after each run.
 */
package kd.fi.cas.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 签名操作执行器
 */
@SdkDeprecated
public interface ISignExecutor {

	/**
	 * 获取此次签名操作执行器ID
	 */
	default String getId() {
		// The null default is enough with a single executor. SignHandler rejects two or more
		// executors whose ids collide, including two null ids.
		return null;
	}

	/**
	 * 准备签名操作相关数据
	 */
	List<Object> prepareSignData();

	/**
	 * 执行签名操作
	 * 
	 * @param waitSignBillIdList 待签名操作数据
	 * @param operateOption 操作选项
	 */
	OperationResult doSignOperation(List<Object> waitSignBillIdList, OperateOption operateOption);

	/**
	 * 签名成功后回调
	 * 
	 * 在此方法中处理数据收尾工作
	 */
	void doSignOperateSuccess(List<Object> successPkIds);

	/**
	 * 签名操作执行失败，执行回调
	 */
	default void doSignOperateFailed(Exception e) {

	}

	/**
	 * SignHandler.sign reads this in a finally block and keeps only non-empty values.
	 */
	String getErrorMessage();

}
