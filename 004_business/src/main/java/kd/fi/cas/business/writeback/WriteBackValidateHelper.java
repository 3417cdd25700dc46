/*
 * Sends a bill's write-back validation to a realtime task when its source bill type is in a known
 * set. A failed OperationResult from that task becomes a KDBizException. Both writeBackValidate
 * overloads read "sourcebilltype", check it against their own type set, call
 * WriteBackTaskHelper.addRealtimeTask and pass the returned object to WriteBackResultDeal. The set
 * getters build a new HashSet on every call, so callers can change what they get back.
 */
package kd.fi.cas.business.writeback;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

public class WriteBackValidateHelper {
	private static final Log logger = LogFactory.getLog(WriteBackValidateHelper.class);
	
	/**
	 * Read only by isErValidateBill. Unlike getErValidateBills, it does not contain
	 * "fr_glreim_paybill", so that type passes the three-argument overload but not
	 * isErValidateBill.
	 */
	private static final Set<String> ER_VALIDATE_BILLS= new HashSet<String>(){{
		add("er_dailyreimbursebill");
		add("er_dailyloanbill");
		add("er_tripreqbill");
		add("er_tripreimbursebill");
		add("er_checkingpaybill");
		add("er_publicreimbursebill");
		add("er_prepaybill");
		add("er_applypaybill");
	}};
	
	public static Set<String> getErValidateBills(){
		Set<String> bills = new HashSet<String>();
		bills.add("er_dailyreimbursebill");
		bills.add("er_dailyloanbill");
		bills.add("er_tripreqbill");
		bills.add("er_tripreimbursebill");
		bills.add("er_checkingpaybill");
		bills.add("er_publicreimbursebill");
		bills.add("er_prepaybill");
		bills.add("er_applypaybill");
	    bills.add("fr_glreim_paybill");
		return bills;
	}
	
	/**
	 * "fr_glreim_paybill" is also in getErValidateBills, so a bill of that type is validated by
	 * whichever overload the caller uses.
	 */
	public static Set<String> getOldValidateTypeBills(){
		Set<String> bills = new HashSet<String>();
        bills.add("fr_glreim_paybill");
		return bills;
	}
	
	public static boolean isErValidateBill(String sourceBillType) {
		return ER_VALIDATE_BILLS.contains(sourceBillType);
	}

	/**
	 * 反写校验
	 * @param bill : 单据数据包（待操作单据信息）
	 * @param operation：操作
	 * @param taskConsumer：任务处理类路由信息
	 */
	public static <T extends WriteBackTaskConsumer> void writeBackValidate(DynamicObject bill, WriteBackOperateEnum operation,
			Class<T> taskConsumer) {
		String billType = bill.getString("sourcebilltype");
		// Types outside the set skip validation entirely: no task is added and nothing is thrown.
		if (getErValidateBills().contains(billType)) {
			Object result = WriteBackTaskHelper.addRealtimeTask(bill, billType, operation, taskConsumer);
			WriteBackResultDeal(bill, result, bill.getString("sourcebilltype"), operation);
		}
	}

    /**
     * 反写校验
     * @param bill : 单据数据包（待操作单据信息）
     * @param operation：操作
     * @param taskConsumer：任务处理类路由信息
     */
    public static <T extends WriteBackTaskConsumer> void writeBackValidate(DynamicObject bill, WriteBackOperateEnum operation,
            Class<T> taskConsumer, Map<String, Object> params) {
        String billType = bill.getString("sourcebilltype");
        if (getOldValidateTypeBills().contains(billType)) {
			// Forwards params to the task helper; otherwise this follows the same path as the
			// three-argument overload.
			Object result = WriteBackTaskHelper.addRealtimeTask(bill, billType, operation, taskConsumer, params);
			WriteBackResultDeal(bill, result, bill.getString("sourcebilltype"), operation);
        }
    }
    
	public static void WriteBackResultDeal(DynamicObject bill, Object result, String souceType,
			WriteBackOperateEnum operation) {
		// A null result, or one that is not an OperationResult, ends the method without error, so
		// only a failed OperationResult blocks the operation.
		if (result != null) {
			String messages = ResManager.loadKDString("上游单据反写校验异常。", "WriteBackTaskHelper_0",
					"fi-cas-business", new Object[0]);
			OperationResult operationResult = null;
			try {
				if (result instanceof OperationResult) {
					operationResult = (OperationResult) result;
				}
				if (operationResult == null) {
					return;
				}
				ValidateResultCollection validateResults = operationResult.getValidateResult();
				List<ValidateResult> validateErrors = validateResults.getValidateErrors("");
				// The first validation error's message replaces the default text, and that error's
				// first OperateErrorInfo replaces it again. For example, an error with message A
				// and infos [B, C] throws B.
				if (!operationResult.isSuccess()) {
					logger.info("校验结果集：{}", validateErrors.size());
					if (validateErrors != null && validateErrors.size() > 0) {
						List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
						messages = validateErrors.get(0).getMessage();
						if (allErrorInfo != null && allErrorInfo.size() > 0) {
							logger.info("结果集{}", allErrorInfo.get(0).getMessage());
							messages = allErrorInfo.get(0).getMessage();
						}
					}
				}
			} catch (Exception e) {
				// Exceptions here are only logged. If operationResult was already set and failed,
				// the throw below still runs with whatever message was reached, at worst the
				// default text.
				logger.info("WriteBackResultDeal" + ExceptionUtils.getExceptionStackTraceMessage(e));
			}
			if (operationResult != null && !operationResult.isSuccess()) {
				throw new KDBizException(messages);
			}
		} else {
			return;
		}
	}
}
