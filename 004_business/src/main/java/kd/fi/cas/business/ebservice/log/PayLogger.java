/*
 * Records pay trace log entries. Each entry is stamped with a class, method and line taken from
 * the current call stack, serialized to JSON with fastjson, and sent to the tmc/fcs
 * payTraceLogService through DispatchServiceHelper. create binds the class whose stack frame is
 * treated as the caller. log sends one entry and logBatch sends a whole list in one call.
 * Exceptions in either path are logged locally and not rethrown.
 */
package kd.fi.cas.business.ebservice.log;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 支付日志记录器
 */
public class PayLogger {
	/**
	 * Class whose frame on the stack is recorded as the caller. If it is null, getStackNum fails
	 * inside its try and falls back to frame 1.
	 */
	private Class<?> clz;
	private static Log logger = LogFactory.getLog(PayLogger.class);

	/**
	 * 创建支付日志记录器
	 * @param clz 输出日志的类
	 */
	public static PayLogger create(Class<?> clz) {
		PayLogger logger = new PayLogger();
		logger.clz = clz;
		return logger;
	}

	/**
	 * 记录clz日志
	 * @param logInfo 日志体
	 */
	public void log(PayLog logInfo) {
		if(logInfo == null) {
			return;
		}
		try {
			fillCallerInfo(logInfo);
			String logJson = JSON.toJSONString(logInfo);
			logger.info("记录ELK日志:{}", ToStringBuilder.reflectionToString(logInfo, ToStringStyle.SHORT_PREFIX_STYLE));
			// The entry's own log type picks the bucket on the remote service, and the JSON is
			// passed alongside it.
			DispatchServiceHelper.invokeBizService("tmc", "fcs", "payTraceLogService", "log", new Object[]{logInfo.getLogType(), logJson});
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public void logBatch(List<? extends PayLog> logInfoList) {
		try {
			if (CollectionUtils.isEmpty(logInfoList)) {
				return;
			}
			fillCallerInfo(logInfoList);
			List<String> logInfoStrList = new ArrayList<>(logInfoList.size());
			for (PayLog payTraceLogInfo : logInfoList) {
				logInfoStrList.add(JSON.toJSONString(payTraceLogInfo));
			}
			// The log type comes from the first entry only, so the whole batch is filed under that
			// one type.
			DispatchServiceHelper.invokeBizService("tmc", "fcs", "payTraceLogService", "logBatch", new Object[]{logInfoList.get(0).getLogType(), logInfoStrList});
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void fillCallerInfo(PayLog logInfo) {
		fillCallerInfo(Collections.singletonList(logInfo));
	}

	private void fillCallerInfo(List<? extends PayLog> logInfoList) {
		String className = null;
		String method = null;
		int line = 0;
		try {
			Throwable throwable = new Throwable();
			// Frame 0 is this method. For example, with clz = Foo the stack can be
			// [fillCallerInfo(list), fillCallerInfo(single), log, Foo.bar, ...], and index 3
			// yields Foo.bar and its line. Any failure here leaves the fields null or 0.
			StackTraceElement callerStack = throwable.getStackTrace()[getStackNum(throwable)];
			className = callerStack.getClassName();
			method = callerStack.getMethodName();
			line = callerStack.getLineNumber();
		}catch (Exception ignored) {}

		// Fields are only overwritten when a value was found, so values the caller already set
		// survive a failed lookup.
		for (PayLog payTraceLogInfo : logInfoList) {
			if (className != null) {
				payTraceLogInfo.setClassName(className);
			}
			if (method != null) {
				payTraceLogInfo.setMethod(method);
			}
			if (line != 0) {
				payTraceLogInfo.setLine(line);
			}
		}
	}

	/**
	 * Scans every frame and keeps the last index whose class equals clz, which is the outermost
	 * call from that class. With no match it returns 1, which is a frame inside this logger.
	 */
	private int getStackNum(Throwable t) {
		int num = 1;

		try {
			for(int i = 0; i < t.getStackTrace().length; ++i) {
				StackTraceElement stackTrace = t.getStackTrace()[i];
				String clzName = stackTrace.getClassName();
				if (clz.getName().equals(clzName)) {
					num = i;
				}
			}
		} catch (Exception ignored) {
		}

		return num;
	}
}
