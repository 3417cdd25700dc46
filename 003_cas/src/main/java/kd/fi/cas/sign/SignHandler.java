/*
 * Runs a signed operation across a two-step round trip. On the first request, sign() asks each
 * executor for its data and runs the operation. If the result needs a signature, it starts client
 * signing with a callback id: JSON holding the executor id and the data list. On the later
 * request, signCallback decodes that id, picks the executor, and reruns the operation with the
 * signature in the options. Error messages are kept in the page cache, so a handler built later
 * with isInit false sees them.
 */
package kd.fi.cas.sign;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 签名操作处理器
 * 
 * 构造SignHandler对象传入单个或多个具有不同ID的签名执行器ISignExecutor
 * 
 * 如果有单个ISignExecutor，ISignExecutor的getId()方法可以不实现
 * 
 * 调用sign()执行签名，需要签名时返回true
 * 
 * 签名结果回调时调用signCallback
 * 
 * 签名流程完成后调用getErrorMessage()获取错误信息
 */
public class SignHandler {
	private static Log logger = LogFactory.getLog(SignHandler.class);
	/**
	 * KEY_DATALIST and KEY_EXECUTORID are the entries of the callback-id map. KEY_ERR_MSG is the
	 * page-cache key for the JSON array of error messages.
	 */
	public static final String KEY_DATALIST = "KEY_DATALIST";
	public static final String KEY_ERR_MSG = "_SignHandler_KEY_ERR_MSG";
	public static final String KEY_EXECUTORID = "KEY_EXECUTORID";

	/**
	 * 签名控件所在视图对象
	 */
	private IFormView view;
	/**
	 * 签名操作执行器调用处，用于签名操作调用
	 */
	private ISignInvoker invoker;

	@SuppressWarnings("deprecation")
	private ISignExecutor[] executors;

	/**
	 * Written to the page cache as a whole in sign(), and restored from there by the constructor
	 * when isInit is false.
	 */
	private List<String> errMsgList = new ArrayList<String>();

	/**
	 * 构造一个签名操作处理器
	 * 
	 * @param view      视图对象
	 * @param invoker   签名操作调用处
	 * @param isInit    是否执行初始化清理缓存
	 * @param executors 执行器
	 */
	public SignHandler(IFormView view, ISignInvoker invoker, boolean isInit,
			@SuppressWarnings("deprecation") ISignExecutor... executors) {
		if (executors == null || executors.length == 0) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("请传入签名执行器", "SignHandler_0", "fi-cas-common", new Object[0]));
		}

		// Ids are collected into a set, so duplicates shrink it. Two executors both using the
		// default null id give {null}, size 1, not 2, and are rejected. A lone executor with a
		// null id passes.
		Set<String> idSet = Arrays.stream(executors).map(e -> e.getId()).collect(Collectors.toSet());
		if (idSet.size() != executors.length) {
			throw new IllegalArgumentException(ResManager.loadKDString("多执行器下, 请为每个执行器赋值不同的ID", "SignHandler_1",
					"fi-cas-common", new Object[0]));
		}

		this.executors = executors;
		this.view = view;
		this.invoker = invoker;

		// isInit false restores messages saved by an earlier request on the same page; a parse
		// failure is only logged. isInit true clears them.
		if (isInit == false) {
			try {
				String errMsg = view.getPageCache().get(KEY_ERR_MSG);
				if (errMsg != null) {
					@SuppressWarnings("unchecked")
					List<String> cachedErrMsgList = JSON.parseArray(errMsg, String.class);
					this.errMsgList.addAll(cachedErrMsgList);
				}
			} catch (Exception e) {
				logger.error(e);
			}
		} else {
			view.getPageCache().remove(KEY_ERR_MSG);
		}
	}

	/**
	 * 执行签名(调用点1)
	 * 
	 * @return true 需要签名操作，false 不需要签名操作
	 */
	public boolean sign() {
		// Every executor is run, even after one has needed a signature. The result is true if any
		// of them needed client signing.
		boolean needSign = false;
		try {
			for (@SuppressWarnings("deprecation")
			ISignExecutor executor : executors) {
				if (doSign(null, executor.getId())) {
					needSign = true;
				}
			}
		} catch (Exception e) {
			// Every executor is notified before the exception is rethrown, not only the one that
			// failed.
			for (@SuppressWarnings("deprecation")
			ISignExecutor executor : executors) {
				executor.doSignOperateFailed(e);
			}
			throw e;
		} finally {
			// Runs on success and on failure alike. Non-empty executor messages are appended to
			// the list, and the whole list, including any restored earlier messages, is rewritten
			// to the cache.
			for (@SuppressWarnings("deprecation")
			ISignExecutor executor : executors) {
				String errMsg = executor.getErrorMessage();
				if (EmptyUtil.isNotEmpty(errMsg)) {
					errMsgList.add(errMsg);
				}
			}
			view.getPageCache().put(KEY_ERR_MSG, JSON.toJSONString(errMsgList));
		}

		return needSign;
	}

	/**
	 * 获取签名操作中的错误信息
	 */
	public String getErrorMessage() {
		// Each message is followed by a newline. For example, ["a","b"] gives "a\nb\n" and an
		// empty list gives null.
		StringBuilder sb = new StringBuilder();

		for (String errMsg : this.errMsgList) {
			sb.append(errMsg).append('\n');
		}

		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * 执行签名
	 * 
	 * @param evt 签名回调事件
	 */
	@SuppressWarnings("unchecked")
	private boolean doSign(SignCallbackEvent evt, String executorId) {
		boolean needSign = false;
		List<Object> waitSignBillIdList;
		@SuppressWarnings("deprecation")
		ISignExecutor executor;
		// evt is null on the first pass from sign(). signCallback supplies evt with a null
		// executorId.
		String callbackId = evt != null ? evt.getCallbackId() : null;
		if (callbackId != null) {
			Map<String, Object> callbackMap = (Map<String, Object>) SerializationUtils.fromJsonString(callbackId,
					Map.class);
			// When an executor id is given, a callback recorded for a different executor is
			// skipped with false. In signCallback the id is null, so nothing is filtered.
			if (executorId != null && !executorId.equals(callbackMap.get(KEY_EXECUTORID))) {
				return false;
			}
			waitSignBillIdList = (List<Object>) callbackMap.get(KEY_DATALIST);
			// The executor is chosen from the id stored in the callback, not the argument.
			executor = getExecutor((String) callbackMap.get(KEY_EXECUTORID));
		} else {
			// 如果是第一次操作，准备数据
			executor = getExecutor(executorId);
			waitSignBillIdList = executor.prepareSignData();

			// An empty list means nothing to sign, so doSignOperation is not called.
			if (waitSignBillIdList.size() == 0) {
				return false;
			}

			// Packs the executor id and data into the callback id. The client returns it
			// unchanged, which lets the second pass find both again.
			Map<String, Object> callbackMap = new HashMap<>();
			callbackMap.put(KEY_EXECUTORID, executorId);
			callbackMap.put(KEY_DATALIST, waitSignBillIdList);
			callbackId = SerializationUtils.toJsonString(callbackMap);
		}

		// 创建执行参数
		OperateOption operateOption = OperateOption.create();
		// Only on the callback pass: the options mark it as a callback and carry the serialized
		// client result and the event's clear text to the operation.
		if (evt != null) {
			ClientMethodResult ret = evt.getResult();
			operateOption.setVariableValue("signCallbackFlag", "true");
			operateOption.setVariableValue("signFirstSave", "false");
			operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(ret.getResult()));
			operateOption.setVariableValue("clearResult", evt.getClearText());
		}

		// 执行签名操作
		OperationResult signResult = executor.doSignOperation(waitSignBillIdList, operateOption);

		// 处理签名结果
		boolean isSuccess = signResult.isSuccess();
		// Three outcomes. A failure that needs a signature starts client signing and returns true.
		// Any other failure throws the decoded message. Success passes any success ids to
		// doSignOperateSuccess.
		if (isSuccess == false && signResult.isNeedSign()) {
			needSign = true;
			SignOperateCallback signOperate = new SignOperateCallback(view, invoker, operateOption,
					ClientCallback.SignClientType.Secondry, callbackId);

			// A failed result that is flagged to show its message becomes a "签名失败: ..." exception.
			// Otherwise the method just reports that signing is needed.
			signResult = signOperate.sign(signResult);

			if (signResult.isSuccess() == false && signResult.isShowMessage()) {
				throw new KDBizException(String.format(ResManager.loadKDString("签名失败: %s", "SignHandler_2",
						"fi-cas-common", new Object[0]), OperateServiceHelper.decodeErrorMsg(signResult)));
			}
		} else if (isSuccess == false) {
			throw new KDBizException(OperateServiceHelper.decodeErrorMsg(signResult));
		} else {
			List<Object> successPkIds = signResult.getSuccessPkIds();
			if (!CollectionUtils.isEmpty(successPkIds)) {
				executor.doSignOperateSuccess(successPkIds);
			}
		}

		return needSign;
	}

	@SuppressWarnings("deprecation")
	private ISignExecutor getExecutor(String customCallBackId) {
		// A single executor is returned whatever id is passed. With several, a null or unmatched
		// id falls through to the exception.
		if (executors.length == 1) {
			// 仅一个执行器
			return executors[0];
		} else {
			// 多个执行器，需要通过id判断
			for (@SuppressWarnings("deprecation")
			ISignExecutor executor : executors) {
				if (customCallBackId != null && customCallBackId.equals(executor.getId())) {
					return executor;
				}
			}
		}

		throw new KDBizException(ResManager.loadKDString("签名失败", "SignHandler_3", "fi-cas-common", new Object[0]));
	}

	/**
	 * 签名客户端回调(调用点2)
	 * 
	 * @param evt 签名回调事件
	 */
	public void signCallback(SignCallbackEvent evt) {
		if (evt == null) {
			throw new KDBizException(ResManager.loadKDString("签名异常", "SignHandler_4", "fi-cas-common", new Object[0]));
		}

		ClientMethodResult ret = evt.getResult();
		// If the client reports failure, every executor gets doSignOperateFailed, then an
		// exception is thrown, so doSign is never reached.
		if (ret.getSuccess()) {
			try {
				// The executor id is null so doSign takes it from the callback. The boolean result
				// is discarded.
				doSign(evt, null);
			} catch (Exception e) {
				for (@SuppressWarnings("deprecation")
				ISignExecutor executor : executors) {
					executor.doSignOperateFailed(e);
				}
				throw e;
			}
		} else {
			for (@SuppressWarnings("deprecation")
			ISignExecutor executor : executors) {
				executor.doSignOperateFailed(
						new KDBizException(ResManager.loadKDString("签名失败", "SignHandler_3", "fi-cas-common", new Object[0])));
			}
			throw new KDBizException(
					ResManager.loadKDString("客户端签名失败", "SignHandler_5", "fi-cas-common", new Object[0]));
		}
	}
}
